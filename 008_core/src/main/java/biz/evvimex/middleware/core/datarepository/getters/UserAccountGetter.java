/*
 * Looks up, creates and saves user accounts. Name lookups can fall back to tryCreateFromZimbra,
 * which creates a local account through ParentFacade.serviceOps only when ParentFacade reports
 * Zimbra present and the Zimbra admin call says the account exists. Every save overload stamps the
 * last state change time. RootUser builds on getByUserName to return or create the root account.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountState;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UserAccountGetter extends TypedKeyedRepository<UserAccount, Integer>
{

public class QueryBuilder extends BaseQueryBuilder
{
	public QueryBuilder()
	{
	}
	
	public QueryBuilder addUserNames(Collection<String> userNames)
	{
		VNC.AssertNotNull(userNames, "userNames");
		this.addMatchValues("userName", "==", userNames.toArray());
		return this;
	}
}

public UserAccountGetter(DirectoryData dataContext)
{
	super(UserAccount.class, dataContext);
}

private UserAccount tryCreateFromZimbra(String userName)
{
	// Both conditions must hold; otherwise nothing is created and null is returned.
	if (ParentFacade.HasZimbra && ParentFacade.getZimbra().admin_accountExists(userName))
		return ParentFacade.serviceOps.userAccount_createLocal(userName);

	return null;
}

public UserAccount getByUserName(String userName)
{
	// The single-argument form enables the Zimbra fallback, so a plain lookup can create a local
	// account.
	return this.getByUserName(userName, true);
}

public UserAccount getByUserName(String userName, boolean createFromExistingZimbra)
{
	VNC.AssertNotNullOrEmpty(userName, "userName");
	List<UserAccount> results = super.getWhere("userName == p1", new String[] { "String p1" }, new Object[] { userName });
	if (results.size() < 1)
	{
		if (createFromExistingZimbra)
			return this.tryCreateFromZimbra(userName);
		else
			return null;
	}
	
	// Duplicates are only written to standard error; the first row is returned.
	if (results.size() > 1)
		System.err.println("WARNING: multiple UserAccounts with userName='" + userName + "' exist");

	return results.get(0);
}

public Collection<UserAccount> getByUserNames(Collection<String> userNames)
{
	VNC.AssertNotNull(userNames, "userNames");
	
	// Rows are keyed by user name, and a Map keeps one account per name.
	Map<String, UserAccount> byUserName = VNC.toMap(new QueryBuilder().addUserNames(userNames).selectToList(), new VNC.Func1<String, UserAccount>()
	{
		@Override
		public String method(UserAccount arg)
		{
			return arg.getUserName();
		}
	});
	
	//for user names not in DB, try to create from existing Zimbra accounts
	for (String userName : userNames)
	{
		// Names already found, in the database or on an earlier pass, are skipped. Names found in
		// neither place are simply missing from the result.
		if (!byUserName.containsKey(userName))
		{
			UserAccount ua = tryCreateFromZimbra(userName);
			if (ua != null)
				byUserName.put(userName, ua);
		}
	}
	
	return byUserName.values();
}

public UserAccount getByRecoveryCookie(String recoveryCookie)
{
	// Unlike the user-name lookup, this has no Zimbra fallback; no match returns null.
	List<UserAccount> results = super.getWhere("recoveryCookie == p1", new String[] { "String p1" }, new Object[] { recoveryCookie });
	if (results.size() < 1)
		return null;
	
	if (results.size() > 1)
		System.err.println("WARNING: multiple UserAccounts with recoveryCookie='" + recoveryCookie + "' exist");

	return results.get(0);
}

/**
 * Synchronized on the getter, so concurrent RootUser calls run their lookup and creation one at a
 * time.
 */
public synchronized UserAccount RootUser()
{
	// Credentials come from the Zimbra site configuration; without one, the fixed name "root" and
	// a fixed password are used.
	ZimbraInstance.AccessConfig zConfig = SiteConfig.Zimbra.getConfig();
	String userName = "root";
	String password = "thisisneverused";
	if (zConfig != null)
	{
		userName = zConfig.getUsername();
		password = zConfig.getPassword();
	}
	
	// This lookup may itself create the account from Zimbra before the save below is reached.
	UserAccount root = this.getByUserName(userName);
	if (root == null)
		root = this.save(new UserAccount(userName, password, "user", "admin", AccountState.Active));
	
	return root;
}

@Override
public List<UserAccount> getAll()
{
	return super.getAll();
}

@Override
public Collection<UserAccount> save(Collection<UserAccount> userAccounts)
{
	// Each account gets the current time, even when nothing about its state changed.
	for (UserAccount ua : userAccounts)
		ua.setLastStateChange(new Date());
	return super.save(userAccounts);
}

@Override
public UserAccount save(UserAccount userAccount)
{
	userAccount.setLastStateChange(new Date());
	return super.save(userAccount);
}

@Override
public void delete(UserAccount userAccount)
{
	this.info("Removing account '" + userAccount + "'");
	super.delete(userAccount);
}

}
