/*
 * Repository for OdooUser records, with lookups by numeric Id, email, login and the string odooId.
 * Each single lookup runs a parameterized filter through getWhere. It returns null when nothing
 * matches; when several match, it prints a warning to standard error and returns the first.
 * getByOdooIds fetches many users in one query through the QueryBuilder.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.OdooUser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class OdooUserGetter extends TypedKeyedRepository<OdooUser, Integer> {

    public class QueryBuilder extends TypedRepository<OdooUser>.BaseQueryBuilder {

        public QueryBuilder() {
            super();
        }

        /**
         * Turns the collection into an array and passes it with the == operator to addMatchValues,
         * so one query covers all the given ids.
         */
        public QueryBuilder addOdooIds(Collection<String> odooIds) {
            VNC.AssertNotNull(odooIds, "odooIds");
            addMatchValues("odooId", "==", odooIds.toArray());
            return this;
        }

    }

    public OdooUserGetter(DirectoryData parentFacade) {
        super(OdooUser.class, parentFacade);
    }

    /**
     * The filter names parameter p1, the declaration array gives its type and the value array
     * supplies the id. The three must stay aligned in order and length, and the other lookups use
     * the same pattern.
     */
    @Override
    public OdooUser getById(Integer id) {
        List<OdooUser> candidates = super.getWhere("Id == p1", new String[] {"Integer p1" }, new Object[] { id });
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with id='" + id + "' exist");
        }
        return candidates.get(0);
    }

    public OdooUser getByMail(String mailId) {
        VNC.AssertNotNullOrEmpty(mailId, "email");
        List<OdooUser> candidates = super.getWhere("email == p1", new String[] {"String p1" }, new Object[] { mailId });
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with email='" + mailId + "' exist");
        }
        return candidates.get(0);
    }

    public OdooUser getByOdooId(String odooId) {
        VNC.AssertNotNullOrEmpty(odooId, "odooId");
        List<OdooUser> candidates = super.getWhere("odooId == p1", new String[] {"String p1" }, new Object[] { odooId });
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with odooId='" + odooId + "' exist");
        }
        return candidates.get(0);
    }

    /**
     * Delegates with the flag set to true.
     */
    public OdooUser getByLogin(String login) {
        return getByLogin(login, true);
    }

    /**
     * Matches the login exactly. With several matches, it warns and returns the first.
     */
    public OdooUser getByLogin(String login, boolean tryCreateFromZimbra) {
        VNC.AssertNotNullOrEmpty(login, "login");
        List<OdooUser> candidates = super.getWhere("login == p1", new String[] {"String p1" }, new Object[] { login });
        if (candidates.size() < 1) return null;
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with login='" + login + "' exist");
        }
        return candidates.get(0);
    }

    /**
     * Collects the matching users into a map keyed by their odooId and returns the map's values. A
     * given id with no stored user adds nothing to the result.
     */
    public Collection<OdooUser> getByOdooIds(Collection<String> odooIds) {
        VNC.AssertNotNull(odooIds, "odooIds");
        Map<String, OdooUser> localOnes = VNC.toMap(
                new QueryBuilder().addOdooIds(odooIds).selectToList(),
                new VNC.Func1<String, OdooUser>() {
                    @Override
                    public String method(OdooUser user) {
                        return user.getOdooId();
                    }
                });
        return localOnes.values();
    }

    @Override
    public List<OdooUser> getAll() {
        return super.getAll();
    }

    @Override
    public Collection<OdooUser> save(Collection<OdooUser> accounts) {
        return super.save(accounts);
    }

    @Override
    public OdooUser save(OdooUser account) {
        return super.save(account);
    }

    @Override
    public void delete(OdooUser account) {
        super.delete(account);
    }

}
