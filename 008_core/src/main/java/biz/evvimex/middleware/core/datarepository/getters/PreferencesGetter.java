/*
 * Stores and looks up preferences keyed by application name, preference name and an optional
 * owning account, where a null account marks a global preference. The private QueryBuilder adds
 * one match condition per key and serves both getAll and get. put and delete both go through get
 * first, so they act on exactly the row get would return. User-specific lookups and new
 * user-specific rows take their account from ParentFacade.getThreadContextAccount(), so these
 * calls depend on the calling thread's context.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.Preference;
import biz.evvimex.middleware.core.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PreferencesGetter extends TypedKeyedRepository<Preference, Integer>
{

private class QueryBuilder extends BaseQueryBuilder
{
	public QueryBuilder addAppName(String appName)
	{
		VNC.AssertNotNull(appName, "appName");
		// Only the lookup value is lowercased, so a stored applicationName is found only if it was
		// kept in lowercase.
		this.addMatchValue("applicationName", "==", appName.toLowerCase());
		return this;
	}
	
	public QueryBuilder addPrefName(String prefName)
	{
		VNC.AssertNotNull(prefName, "prefName");
		this.addMatchValue("preferenceName", "==", prefName.toLowerCase());
		return this;
	}	
	
	public QueryBuilder addUserAccount(UserAccount account)
	{
		// A null account does not skip the filter; it selects rows whose userAccount is null,
		// which are the global preferences.
		if (account == null)//global
		{
			this.addMatchNull("userAccount", "==", UserAccount.class);
		}
		else //user-specific
		{
			this.addMatchValue("userAccount", "==", account);
		}
	
		return this;
	}

}

public PreferencesGetter(DirectoryData dataContext)
{
	super(Preference.class, dataContext);
}

public List<Preference> getAll(String appName, String prefName, boolean includeGlobal, boolean includeUser)
{
	VNC.AssertNotNull(appName, "appName");
	// Asking for neither kind returns an empty list without running a query.
	if (!includeGlobal && !includeUser)
		return new ArrayList<>();
	
	QueryBuilder queryBuilder = new QueryBuilder().addAppName(appName);
	
	// A null or empty prefName leaves the name unfiltered, so every preference of the application
	// is returned.
	if (StringUtils.isNotEmpty(prefName))
		queryBuilder.addPrefName(prefName);

	// When both flags are true no account condition is added, so the result holds the global rows
	// and the rows of every user, not only those of the current thread's account.
	if (includeGlobal && !includeUser)
	{//global
		queryBuilder.addUserAccount(null);
	}
	else if (!includeGlobal && includeUser)
	{// user-specific
		queryBuilder.addUserAccount(ParentFacade.getThreadContextAccount());
	}
	
	return queryBuilder.selectToList();
}

public Preference get(String appName, String prefName, boolean userSpecific)
{
	VNC.AssertNotNull(appName, "appName");
	VNC.AssertNotNull(prefName, "preferenceName");
	
	QueryBuilder queryBuilder = new QueryBuilder().addAppName(appName).addPrefName(prefName);

	if (!userSpecific)
	{//global
		queryBuilder.addUserAccount(null);
	}
	else
	{// user-specific
		queryBuilder.addUserAccount(ParentFacade.getThreadContextAccount());
	}
	
	List<Preference> matches = queryBuilder.selectToList();
	// Several matches are only logged; the first row of the query result is used.
	if (matches.size() > 1)
		Log.warning("PreferencesGetter", "multiple matches for app='" + appName + "', pref ='" + prefName + "', userSpecific='" + userSpecific + "'");
	
	return VNC.getFirstOrNull(matches);
}

public void put(String appName, String preferenceName, boolean userSpecific, String value)
{
	Preference pref = this.get(appName, preferenceName, userSpecific);
	
	// The found row is updated in place or a new one is built, and either way save is called
	// exactly once.
	if (pref == null)
	{
		pref = new Preference(appName, preferenceName, userSpecific ? ParentFacade.getThreadContextAccount() : null, value);
		Log.debug("PreferencesController", "creating " + pref);
	}
	else
	{
		pref.setContent(value);
		Log.debug("PreferencesController", "modifying " + pref);
	}
	
	this.save(pref);
}

public void delete(String appName, String preferenceName, boolean userSpecific)
{
	Preference pref = this.get(appName, preferenceName, userSpecific);
	if (pref != null)
		super.delete(pref);
}

public void delete(String appName, String preferenceName)
{
	// With both flags true, every preference with this name in the application is deleted, global
	// and for all users; a null or empty preferenceName widens this to the whole application.
	super.delete(this.getAll(appName, preferenceName, true, true));
}

}
