/*
 * getExo and getInternal take a command and target strings and return null, and put accepts a set
 * of accounts and does nothing.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.model.UserAccount;

import java.util.Set;

/** ATM: Stubs */

public class ShadowManager
{
	public Set<UserAccount> getExo(String command, Set<String> targets )
	{
		return null;
	}

	public Set<UserAccount> getInternal(String command, Set<String> targets )
	{
		return null;
	}

	public void put(Set<UserAccount> accounts)
	{
	}

}
