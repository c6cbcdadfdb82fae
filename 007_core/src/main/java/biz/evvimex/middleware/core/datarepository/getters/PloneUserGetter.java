/*
 * Repository for a type of user record, with lookups by id, email, single ploneId and a set of
 * ploneIds, while save, delete and getAll pass straight to the base repository. Each single lookup
 * runs a filter query, returns null when nothing matches, and returns the first result with a
 * stderr warning when several do.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.PloneUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class PloneUserGetter extends TypedKeyedRepository<PloneUser, Integer> {
	public PloneUserGetter(DirectoryData parentFacade) {
		super(PloneUser.class, parentFacade);
	}

	/**
	 * An inner class bound to this getter's record type; each id added becomes a value that the
	 * ploneId field may equal.
	 */
	public class QueryBuilder extends BaseQueryBuilder {

		public QueryBuilder addPloneIds(Collection<String> ploneIds) {
			VNC.AssertNotNull(ploneIds, "ploneIds");
			addMatchValues("ploneId", "==", ploneIds.toArray());
			return this;
		}
	}


	// Id
	@Override
	public PloneUser getById(Integer id) {
		List<PloneUser> candidates = super.getWhere("Id == p1", new String[] { "Integer p1" }, id);
		if (candidates.size() < 1)
			return null;

		if (candidates.size() > 1)
			System.err.println(
					"WARNING: multiple UserAccounts with id='" + id + "' exist");

		return candidates.get(0);
	}

	// mailId
	public PloneUser getByMail(String mailId) {
		// The email field must equal the given value exactly, and a null or empty value fails the
		// assertion.
		VNC.AssertNotNullOrEmpty(mailId, "email");
		List<PloneUser> candidates = super.getWhere("email == p1", new String[] { "String p1" }, mailId);
		if (candidates.size() < 1)
			return null;

		if (candidates.size() > 1)
			System.err.println("WARNING: multiple UserAccounts with email='" + mailId + "' exist");

		return candidates.get(0);
	}

	// ploneId
	public PloneUser getByPloneId(String ploneId) {
		// The same pattern as the email lookup, but against the ploneId field.
		VNC.AssertNotNullOrEmpty(ploneId, "ploneId");
		List<PloneUser> candidates = super.getWhere("ploneId == p1", new String[] { "String p1" }, ploneId);
		if (candidates.size() < 1)
			return null;

		if (candidates.size() > 1)
			System.err.println("WARNING: multiple UserAccounts with ploneId='" + ploneId + "' exist");

		return candidates.get(0);
	}

	// ploneIds
	public Collection<PloneUser> getByPloneIds(Collection<String> ploneIds) {
		VNC.AssertNotNull(ploneIds, "ploneIds");
		// The results are keyed by ploneId, so records sharing an id collapse to one entry, and
		// requested ids with no record are missing from the result.
		Map<String, PloneUser> localOnes = VNC.toMap
				(new QueryBuilder().addPloneIds(ploneIds).selectToList(),
						new VNC.Func1<String, PloneUser>() {
							public String method(PloneUser ploneUser) {
								return ploneUser.getPloneId();
							}});

		return localOnes.values();
	}

	@Override
	public List<PloneUser> getAll() {
		return super.getAll();
	}

	@Override
	public Collection<PloneUser> save(Collection<PloneUser> accounts) {
		return super.save(accounts);
	}

	@Override
	public PloneUser save(PloneUser account) {
		return super.save(account);
	}

	@Override
	public void delete(PloneUser account) {
		super.delete(account);
	}
}
