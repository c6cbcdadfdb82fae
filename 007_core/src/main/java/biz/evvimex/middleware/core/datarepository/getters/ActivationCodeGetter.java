/*
 * Stores activation codes and looks them up, keyed by their code string, through the inherited JDO
 * repository. Queries use a private QueryBuilder; each of its methods adds one ANDed clause on
 * existingAccountId, numberOfUsesLeft or lastChange. Both save overloads call changed() on codes
 * that JDO reports as dirty before persisting them.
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

    private class QueryBuilder extends TypedRepository<ActivationCode>.BaseQueryBuilder {
        public QueryBuilder addAccountIds(Collection<Integer> accountIds) {
            // An empty collection makes addMatchValues throw IllegalArgumentException.
            addMatchValues("existingAccountId", "==", accountIds.toArray());
            return this;
        }

        public QueryBuilder addAccountId(int accountId) {
            // The int is boxed, so the parameter is declared as java.lang.Integer.
            addMatchValue("existingAccountId", "==", accountId);
            return this;
        }

        public QueryBuilder addNumberOfUsesLeftGreater(int numberOfUsesLeft) {
            addMatchValue("numberOfUsesLeft", ">", numberOfUsesLeft);
            return this;
        }

        public QueryBuilder addLastChangeBeforeOrAt(Date lastChange) {
            addMatchValue("lastChange", "<=", lastChange);
            return this;
        }

        public QueryBuilder addLastChangeAfterOrAt(Date lastChange) {
            addMatchValue("lastChange", ">=", lastChange);
            return this;
        }

    }

    public ActivationCodeGetter(DirectoryData parentFacade) {
        super(ActivationCode.class, parentFacade);
    }

    public ActivationCode find(String code) {
        return super.getById(code);
    }

    /**
     * Matches codes whose existingAccountId is 0 and numberOfUsesLeft is above 0, then hands the
     * list to VNC.getFirstOrNull. No ordering is requested, so which match comes first is not
     * fixed.
     */
    public ActivationCode findUnused() {
        return VNC.getFirstOrNull(new QueryBuilder()
                .addAccountId(0)
                .addNumberOfUsesLeftGreater(0)
                .selectToList()
        );
    }

    /**
     * Overrides only to make the inherited getAll public.
     */
    @Override
    public List<ActivationCode> getAll() {
        return super.getAll();
    }

    @Override
    public Collection<ActivationCode> save(Collection<ActivationCode> codes) {
        for (ActivationCode c : codes) {
            // Null entries and entries without changes are left alone; only dirty ones get
            // changed() before the batch is persisted.
            if ((c != null) && JDOHelper.isDirty(c)) {
                c.changed();
            }
        }
        return super.save(codes);
    }

    @Override
    public ActivationCode save(ActivationCode code) {
        if (JDOHelper.isDirty(code)) {
            code.changed();
        }
        return super.save(code);
    }

    /**
     * Both bounds are inclusive: a code changed exactly at startTime or endTime is returned.
     */
    public List<ActivationCode> getChangedIn(Date startTime, Date endTime) {
        VNC.AssertNotNull(startTime, "startTime");
        VNC.AssertNotNull(endTime, "endTime");
        return new QueryBuilder()
                .addLastChangeAfterOrAt(startTime)
                .addLastChangeBeforeOrAt(endTime)
                .selectToList()
                ;
    }

    /**
     * An empty collection throws, because addMatchValues rejects zero values. If two codes share
     * an account id, the one later in the query result replaces the earlier one in the map.
     */
    public Map<Integer, ActivationCode> getForAccountIds(Collection<Integer> accountIdsInCompany) {
        List<ActivationCode> codes = new QueryBuilder()
                .addAccountIds(accountIdsInCompany)
                .selectToList()
                ;
        Map<Integer, ActivationCode> result = new HashMap<Integer, ActivationCode>();
        for (ActivationCode ac : codes) {
            result.put(ac.getExistingAccountId(), ac);
        }
        return result;
    }

    /**
     * An id of 0 matches the same codes findUnused looks at, whatever their uses left.
     */
    public ActivationCode getForAccountId(int id) {
        return VNC.getFirstOrNull(new QueryBuilder()
                .addAccountId(id)
                .selectToList());
    }
}
