// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import biz.evvimex.zimbraconnector.zimbra.AccountSelector;
import java.io.Serializable;

public class GetAccountRequest implements Serializable {
	private AccountSelector account;
	public AccountSelector getAccount() { return account; }
	public void setAccount(AccountSelector account) { this.account = account; }
}
