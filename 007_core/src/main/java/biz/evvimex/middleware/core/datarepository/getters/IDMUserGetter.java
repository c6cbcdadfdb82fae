/*
 * Looks up identity-management user records by database id, user name, mail address, or one of
 * several external system ids, and stamps every save with the current time. Each single-record
 * lookup runs an equality query through the base repository. It returns null when nothing matches,
 * and the first row after a stderr warning when several rows match. The public QueryBuilder adds a
 * multi-value user-name match, so getByUserNames fetches many users in one query.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.IDMUser;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The getter that deals with "IDMUser" objects.
 *
 */
public class IDMUserGetter extends TypedKeyedRepository<IDMUser, Integer> {
    public class QueryBuilder extends TypedRepository<IDMUser>.BaseQueryBuilder
    {
        /**
         * Asserts the collection is non-null, then passes all its elements as match values for
         * userName with == in one condition.
         */
        public QueryBuilder addUserNames(final Collection<String> userNames) {
            VNC.AssertNotNull(userNames, "userNames");
            addMatchValues("userName", "==", userNames.toArray());
            return this;
        }
    }

    public IDMUserGetter(final DirectoryData parentFacade) {
        super(IDMUser.class, parentFacade);
    }

    @Override
    public IDMUser getById(final Integer id) {
        final List<IDMUser> candidates = super.getWhere(
                "Id == p1",
                new String[] { "Integer p1"},
                new Object[] { id });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with userName='" + id + "' exist");
        }
        return candidates.get(0);
    }

    public IDMUser getByMail(final String mailId) {
        // Rejects a null or empty address before querying. getById and the external-id lookups
        // pass their argument to the query without such a check.
        VNC.AssertNotNullOrEmpty(mailId, "mail");

        final List<IDMUser> candidates = super.getWhere(
                "mail == p1",
                new String[] { "String p1"},
                new Object[] { mailId });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with userName='" + mailId + "' exist");
        }
        return candidates.get(0);
    }

    public IDMUser getByUserName(final String userName) {
        // Shorthand that passes true for the flag.
        return getByUserName(userName, true);
    }

    /**
     * gets an IDMUser by their User Name from the local database.
     * @param userName The name to get the object for
     * @param tryCreateFromZimbra currently not used
     * @return
     */
    public IDMUser getByUserName(final String userName, final boolean tryCreateFromZimbra) {
        VNC.AssertNotNullOrEmpty(userName, "userName");

        final List<IDMUser> candidates = super.getWhere(
                "userName == p1",
                new String[] { "String p1"},
                new Object[] { userName });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with userName='" + userName + "' exist");
        }
        return candidates.get(0);
    }

    /**
     * Fetches all the named users in one query and keys them by user name. Names with no local
     * record do not appear, and the caller receives the map's values.
     */
    public Collection<IDMUser> getByUserNames(final Collection<String> userNames) {
        VNC.AssertNotNull(userNames, "userNames");
        final Map<String, IDMUser> localOnes = VNC.toMap(
                new QueryBuilder().addUserNames(userNames).selectToList(),
                new VNC.Func1<String, IDMUser>() {
                    @Override
                    public String method(final IDMUser account) {
                        return account.getUserName();
                    }
                });
        return localOnes.values();
    }



    /**
     * The external-id lookups differ only in the field queried and the parameter type: vncMailId,
     * vncPortalId and vncSafeId take strings, while vncProjectId and vncErpId take integers.
     */
    public IDMUser getByVNCMailId(final String id) {
        final List<IDMUser> candidates = super.getWhere(
                "vncMailId == p1",
                new String[] { "String p1"},
                new Object[] { id });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with VNCMailId='" + id + "' exist");
        }
        return candidates.get(0);
    }

    public IDMUser getByVNCProjectId(final Integer id) {
        final List<IDMUser> candidates = super.getWhere(
                "vncProjectId == p1",
                new String[] { "Integer p1"},
                new Object[] { id });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with VNCProjectId='" + id + "' exist");
        }
        return candidates.get(0);
    }

    public IDMUser getByVNCerpId(final Integer id) {
        final List<IDMUser> candidates = super.getWhere(
                "vncErpId == p1",
                new String[] { "Integer p1"},
                new Object[] { id });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with VNCerpId='" + id + "' exist");
        }
        return candidates.get(0);
    }

    public IDMUser getByVNCPortalId(final String id) {
        final List<IDMUser> candidates = super.getWhere(
                "vncPortalId == p1",
                new String[] { "String p1"},
                new Object[] { id });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with VNCPortalId='" + id + "' exist");
        }
        return candidates.get(0);
    }

    public IDMUser getByVNCSafeId(final String id) {
        final List<IDMUser> candidates = super.getWhere(
                "vncSafeId == p1",
                new String[] { "String p1"},
                new Object[] { id });

        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with VNCSafeId='" + id + "' exist");
        }
        return candidates.get(0);
    }

    @Override
    public List<IDMUser> getAll() {
        return super.getAll();
    }

    @Override
    public Collection<IDMUser> save(final Collection<IDMUser> accounts) {
        // Each record gets its own new Date before the base save, so timestamps within one batch
        // can differ by the time the loop takes.
        for (final IDMUser a : accounts) {
            a.setLastStateChange(new Date());
        }

        return super.save(accounts);
    }

    @Override
    public IDMUser save(final IDMUser account) {
        // The last state change time is overwritten on every save, even when nothing else in the
        // record changed.
        account.setLastStateChange(new Date());
        return super.save(account);
    }

    @Override
    public void delete(final IDMUser account) {
        super.delete(account);
    }
}
