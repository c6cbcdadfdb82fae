/*
 * Looks up and stores ActivationCode records keyed by their code string, using a private
 * QueryBuilder to filter on account id, remaining uses and last-change time. Both save overrides
 * call changed() on dirty codes before handing them to the base repository, and getChangedIn
 * filters on the lastChange field. Account-based lookups return either one code or a map from
 * account id to code.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.ActivationCode;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.JDOHelper;

public class ActivationCodeGetter extends TypedKeyedRepository<ActivationCode, String> {

	// region member vars

	// endregion


	// region constructors

	public ActivationCodeGetter(DirectoryData data) {
		super(ActivationCode.class, data);
	}

	// endregion


	// region getters

	public ActivationCode find(String activationCode) {
		return super.getById(activationCode);
	}

	/**
	 * A code counts as unused when its existingAccountId is 0 and numberOfUsesLeft is above 0.
	 * VNC.getFirstOrNull picks from all such matches, so when several codes are free the one
	 * returned depends on query order.
	 */
	public ActivationCode findUnused() {
		return VNC.getFirstOrNull(new QueryBuilder().addAccountId(0).addNumberOfUsesLeftGreater(0).selectToList());
	}

	@Override
	public List<ActivationCode> getAll() {
		return super.getAll();
	}

	@Override
	public Collection<ActivationCode> save(Collection<ActivationCode> codes) {
		// Null entries are skipped. JDOHelper.isDirty is false for transient objects, so new codes
		// pass through without changed(), and only modified persistent ones are marked.
		for(ActivationCode code : codes)
		{
			if (code != null)
				if (JDOHelper.isDirty(code))
					code.changed();
		}
		return super.save(codes);
	}

	@Override
	public ActivationCode save(ActivationCode newObj) {
		if (JDOHelper.isDirty(newObj))
			newObj.changed();
		return super.save(newObj);
	}

	// endregion


	// region utilities

	public List<ActivationCode> getChangedIn(Date startTime, Date endTime) {
		VNC.AssertNotNull(startTime, "startTime");
		VNC.AssertNotNull(endTime, "endTime");

		// Both bounds are inclusive. For example, with start 10:00 and end 11:00, codes whose
		// lastChange is exactly 10:00 or exactly 11:00 are both returned.
		return new QueryBuilder().addLastChangeAfterOrAt(startTime).addLastChangeBeforeOrAt(endTime).selectToList();
	}

	public Map<Integer, ActivationCode> getForAccountIds(Collection<Integer> accountIds) {

		List<ActivationCode> codes= new QueryBuilder().addAccountIds(accountIds).selectToList();

		Map<Integer, ActivationCode> ret = new HashMap<>();

		// Keys come from getExistingAccountId. If two codes share an account id, the later one in
		// query order replaces the earlier, and ids that have no code get no entry.
		for (ActivationCode code : codes) {
			ret.put(code.getExistingAccountId(), code);
		}

		return ret;
	}

	public ActivationCode getForAccountId(int accountId) {
		return VNC.getFirstOrNull(new QueryBuilder().addAccountId(accountId).selectToList());
	}

	// endregion


	// region private methods

	// endregion


	// region private classes

	private class QueryBuilder extends TypedRepository<ActivationCode>.BaseQueryBuilder {

		/**
		 * The field names given as strings must match the persistent fields of ActivationCode.
		 * Each add method returns this, so calls chain before selectToList.
		 */
		public QueryBuilder addAccountIds(Collection<Integer> accountIds) {
			addMatchValues("existingAccountId", "==", accountIds.toArray());
			return this;
		}

		public QueryBuilder addAccountId(int accountId) {
			addMatchValue("existingAccountId", "==", accountId);
			return this;
		}

		public QueryBuilder addNumberOfUsesLeftGreater(int numberOfUsesLeft) {
			addMatchValue("numberOfUsesLeft", ">", numberOfUsesLeft);
			return this;
		}

		public QueryBuilder addLastChangeBeforeOrAt(Date time) {
			addMatchValue("lastChange", "<=", time);
			return this;
		}

		public QueryBuilder addLastChangeAfterOrAt(Date time) {
			addMatchValue("lastChange", ">=", time);
			return this;
		}

	}

	// endregion

}
