/*
 * Stores MigrationHistory records and reads them back by mail address or by migrate flag. It also
 * offers a query builder that filters by a set of user names. Both save overrides set the last
 * state change time to now before the record is passed to the base repository.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.MigrationHistory;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class MigrationHistoryGetter extends TypedKeyedRepository<MigrationHistory, Integer> {
	public class QueryBuilder extends TypedRepository<MigrationHistory>.BaseQueryBuilder {
		public QueryBuilder() {
			super();
			
		}
		/**
		 * Passes every name in the collection as an "==" match value for userName.
		 */
		public MigrationHistoryGetter.QueryBuilder addUserNames(Collection<String> userNames) {
			VNC.AssertNotNull(userNames,"userNames");
			addMatchValues("userName", "==", userNames.toArray());
			return this;
		}
	}

	public MigrationHistoryGetter(DirectoryData parentFacade) {
		super(MigrationHistory.class, parentFacade);
	}

	@Override
	public List<MigrationHistory> getAll() {
		return super.getAll();
	}

	public MigrationHistory getByMail(String mail) {
		// With no match this returns null. With duplicates, only a warning is printed to stderr
		// and the first candidate is returned.
		List<MigrationHistory> candidates = super.getWhere("mail == p1", new String[] {"String p1"}, new Object[] {mail});
		if (candidates.size()<1) { return null; }
		if (candidates.size() > 1) {
			System.err.println("WARNING: multiple UserAccounts with mail='"+mail+"' exist");
		}
		return candidates.get(0);
	}

	public List<MigrationHistory> getByIsMigrate(boolean isMigrated) {
		// The parameter is declared boolean, so isMigrated is boxed to match it.
		List<MigrationHistory> candidates = super.getWhere("migrate == p1", new String[] {"boolean p1"}, new Object[] {isMigrated});
		return candidates;
	}

	@Override
	public Collection<MigrationHistory> save(Collection<MigrationHistory> accounts) {
		// Each record gets its own new Date(), so stamps within one batch can differ slightly.
		for (MigrationHistory a : accounts) {
			a.setLastStateChange(new Date());
		}
		return super.save(accounts);
	}
	
	@Override
	public MigrationHistory save(MigrationHistory account) {
		account.setLastStateChange(new Date());
		return super.save(account);
	}

	@Override
	public void delete(MigrationHistory account) {
		super.delete(account);
	}
}
