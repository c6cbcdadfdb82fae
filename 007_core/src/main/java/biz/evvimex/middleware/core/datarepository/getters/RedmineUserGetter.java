/*
 * Repository for RedmineUser records keyed by Integer. It adds lookups by Redmine id and by login
 * on top of the inherited query methods, and its getAll, save and delete overrides only delegate
 * to the base class.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.RedmineUser;

import java.util.List;

public class RedmineUserGetter extends TypedKeyedRepository<RedmineUser, Integer> {

    public RedmineUserGetter(DirectoryData parentFacade) {
        super(RedmineUser.class, parentFacade);
    }

    public RedmineUser getByRedmineId(String redmineId) {
        VNC.AssertNotNullOrEmpty(redmineId, "redmineId");
        // Filters with a query string whose parameter p1 is declared as String and bound to
        // redmineId. A null or empty id is rejected by the assertion before any query runs.
        List<RedmineUser> candidates = super.getWhere("redmineId == p1", new String[] {"String p1" }, new Object[] { redmineId });
        // No match gives null; several matches print a warning, and the first element returned by
        // getWhere wins.
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with redmineId='" + redmineId + "' exist");
        }
        return candidates.get(0);
    }

    public RedmineUser getByLogin(String login) {
        VNC.AssertNotNullOrEmpty(login, "login");
        // Same pattern keyed on login: null when absent, and the first candidate plus a warning
        // when there are duplicates.
        List<RedmineUser> candidates = super.getWhere("login == p1", new String[] {"String p1" }, new Object[] { login });
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with login='" + login + "' exist");
        }
        return candidates.get(0);
    }

    @Override
    public List<RedmineUser> getAll() {
        return super.getAll();
    }

    @Override
    public RedmineUser save(RedmineUser account) {
        return super.save(account);
    }

    @Override
    public void delete(RedmineUser account) {
        super.delete(account);
    }

}
