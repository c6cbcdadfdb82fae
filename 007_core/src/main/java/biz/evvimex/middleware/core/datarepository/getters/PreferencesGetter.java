/*
 * Stores named preferences per application, either global with no user account or tied to the
 * account of the calling thread. The query builder lowercases application and preference names
 * before matching and turns a null account into an is-null condition. put looks up a single entry
 * and then updates or creates it, while the delete variants remove either one entry or every entry
 * that matches the application and name.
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
			// The name is lowercased, so lookups find only rows whose stored application name is
			// lowercase.
			addMatchValue("applicationName", "==", appName.toLowerCase());
			return this;
		}

		public QueryBuilder addPrefName(String prefName)
		{
			VNC.AssertNotNull(prefName, "prefName");
			addMatchValue("preferenceName", "==", prefName.toLowerCase());
			return this;
		}

		public QueryBuilder addUserAccount(UserAccount userAccount)
		{
			if(userAccount == null)
			{
				// A null account means a global preference, which is matched as a row whose
				// userAccount is null.
				addMatchNull("userAccount", "==", UserAccount.class);
			}
			else
			{
				addMatchValue("userAccount", "==", userAccount);
			}
      return this;
    }
  }

  public PreferencesGetter(DirectoryData parentFacade) {
    super(Preference.class, parentFacade);
	}

	public List<Preference> get(String appName, String preferenceName, boolean includeGlobal, boolean includeUserSpecific)
  {
    VNC.AssertNotNull(appName, "appName");
    
		// no need to query
		if(!includeGlobal && !includeUserSpecific)
			return new ArrayList<Preference>();
		
		QueryBuilder query = 
				new QueryBuilder()
						.addAppName(appName);

		// A null or empty preference name leaves the name unfiltered, so every preference of the
		// application is returned.
		if(StringUtils.isNotEmpty(preferenceName))
		{
			query.addPrefName(preferenceName);
		}

		// With both flags true, neither branch runs, so no account condition is added and rows of
		// every account, global or not, match.
		if(includeGlobal && !includeUserSpecific)
		{
			query.addUserAccount(null);
		}
		else if(!includeGlobal && includeUserSpecific)
		{
			// For example, includeGlobal false with includeUserSpecific true restricts the results
			// to the thread context account.
			query.addUserAccount(ParentFacade.getThreadContextAccount());
		}

		return query.selectToList();
	}


	private Preference get(String appName, String preferenceName, boolean isUserSpecific)
	{
		VNC.AssertNotNull(appName, "appName");
		VNC.AssertNotNull(preferenceName, "preferenceName");

    QueryBuilder query =
				new QueryBuilder()
						.addAppName(appName)
						.addPrefName(preferenceName);

		// Exactly one account condition is always added here, so a global lookup never matches
		// user rows and a user lookup never matches global rows.
		if(isUserSpecific)
			query.addUserAccount(ParentFacade.getThreadContextAccount());
		else
			query.addUserAccount(null);

		List<Preference> prefs = query.selectToList();

		// Several matches are logged, not rejected; getFirstOrNull returns the first one, or null
		// for an empty list.
		if(prefs.size() > 1)
			Log.warning("PreferencesGetter",  "multiple matches for app='" + appName + "', pref ='" + preferenceName + "', userSpecific='" + isUserSpecific + "'");

		return VNC.getFirstOrNull(prefs);
	}

	public void put(String appName, String preferenceName, boolean isUserSpecific, String content)
	{
		Preference pref = get(appName, preferenceName, isUserSpecific);
		if(pref == null)
		{
			// New entries get the thread context account only when they are user-specific, and
			// null for a global one.
			pref = new Preference(appName, preferenceName, isUserSpecific ? ParentFacade.getThreadContextAccount() : null, content);
			Log.debug("PreferencesController", "creating " + pref);
		}
		else
		{
			pref.setContent(content);
			Log.debug("PreferencesController", "modifying " + pref);
		}
		// Saved in both branches, so an existing entry keeps its identity and only its content
		// changes.
		save(pref);
	}

	public void delete(String appName, String preferenceName, boolean isUserSpecific)
	{
		Preference pref = get(appName, preferenceName, isUserSpecific);
		// A missing entry is silently ignored rather than reported.
		if(pref != null)
			super.delete(pref);
	}

	public void delete(String appName, String preferenceName)
	{
		// delete user specific and general
		List<Preference> prefs = 
				get(appName, preferenceName, true, true);
		
		// Both flags are true, so there is no account filter and matching rows of every account
		// are removed; an empty preferenceName removes all of the application's preferences.
		super.delete(prefs);
	}
}
