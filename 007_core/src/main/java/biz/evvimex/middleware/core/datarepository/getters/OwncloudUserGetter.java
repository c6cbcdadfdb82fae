/*
 * Repository for a type of user record, with lookups by id, by a single user name and by a set of
 * user names, while save, delete and getAll pass straight to the base repository. Single lookups
 * return the first match, null when there is none, and print a warning when several match.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.OwncloudUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OwncloudUserGetter extends TypedKeyedRepository<OwncloudUser, Integer> {
	public OwncloudUserGetter(DirectoryData parentFacade) {
		super(OwncloudUser.class, parentFacade);
	}

	/**
	 * An inner class, so it queries this getter's record type; each name added becomes a value
	 * that the userName field may equal.
	 */
	public class QueryBuilder extends BaseQueryBuilder {

		public QueryBuilder addUserNames(Collection<String> userNames) {
			VNC.AssertNotNull(userNames, "userNames");
			addMatchValues("userName", "==", userNames.toArray());
			return this;
		}
	}


	// Id
	@Override
	public OwncloudUser getById(Integer id) {
		// The id is matched through a filter query rather than a key fetch, so duplicates can be
		// detected and warned about.
		List<OwncloudUser> candidates = super.getWhere("Id == p1", new String[] { "Integer p1" }, id);
		if (candidates.size() < 1)
			return null;

		if (candidates.size() > 1)
			System.err.println(
					"WARNING: multiple UserAccounts with id='" + id + "' exist");

		return candidates.get(0);
	}


	public OwncloudUser getByUserName(String userName) {
		// Delegates with the flag set to true; both overloads resolve through the same query
		// below.
		return getByUserName(userName, true);
	}

	public OwncloudUser getByUserName(String userName, boolean tryCreateFromZimbra) {
		// A null or empty name fails the assertion before any query runs.
		VNC.AssertNotNullOrEmpty(userName, "userName");
		List<OwncloudUser> candidates = super.getWhere("userName == p1",
				new String[] { "String p1" }, userName);

		if (candidates.size() < 1)
			return null;

		if (candidates.size() > 1)
			System.err
					.println("WARNING: multiple UserAccounts with userName='" + userName + "' exist");

		return candidates.get(0);
	}

	// userNames

	public Collection<OwncloudUser> getByUserNames(Collection<String> userNames) {
		VNC.AssertNotNull(userNames, "userNames");
		// The query result is indexed by user name, so records sharing a name leave one map entry,
		// and names with no record are simply absent from the returned values.
		Map<String, OwncloudUser> localOnes = VNC.toMap
				(new QueryBuilder().addUserNames(userNames).selectToList(),
						new VNC.Func1<String, OwncloudUser>() {
							public String method(OwncloudUser user) {
								return user.getUserName();
							}});

		return localOnes.values();
	}


	@Override
	public List<OwncloudUser> getAll() {
		return super.getAll();
	}

	@Override
	public Collection<OwncloudUser> save(Collection<OwncloudUser> accounts) {
		return super.save(accounts);
	}

	@Override
	public OwncloudUser save(OwncloudUser account) {
		return super.save(account);
	}

	@Override
	public void delete(OwncloudUser account) {
		super.delete(account);
	}
}
