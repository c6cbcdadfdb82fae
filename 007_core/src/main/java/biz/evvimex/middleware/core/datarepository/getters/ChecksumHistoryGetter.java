/*
 * Persists checksum history records keyed by an Integer id and looks them up by their userId or
 * checksum field. The single-result lookups take the first match and print a warning to standard
 * error when more than one exists. Both save overloads stamp the update link change time with the
 * current time before persisting.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.ChecksumHistory;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public class ChecksumHistoryGetter extends TypedKeyedRepository<ChecksumHistory, Integer> {

    public class QueryBuilder extends TypedRepository<ChecksumHistory>.BaseQueryBuilder {

        /**
         * Each string is matched against the userId field, OR-joined; an empty collection is
         * rejected by addMatchValues.
         */
        public QueryBuilder addUserNames(final Collection<String> userIds) {
            VNC.AssertNotNull(userIds, "userIds");
            addMatchValues("userId", "==", userIds.toArray());
            return this;
        }

    }

    public ChecksumHistoryGetter(DirectoryData parentFacade) {
        super(ChecksumHistory.class, parentFacade);
    }

    public List<ChecksumHistory> getAll() {
        return super.getAll();
    }

    public ChecksumHistory getByUserId(Integer userId) {
        // No builder is used here: the filter and its one parameter, p1 of type Integer, are
        // written out directly.
        List<ChecksumHistory> candidates = super.getWhere("userId == p1", new String[]{"Integer p1"}, new Object[]{userId});
        if (candidates.size() < 1) {
            return null;
        }
        // Duplicates are not an error: the warning is printed and the first candidate in the
        // query's unordered result is returned.
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with userId='" + userId + "' exist");
        }
        return candidates.get(0);
    }

    public ChecksumHistory getByChecksum(String checksum) {
        List<ChecksumHistory> candidates = super.getWhere("checksum == p1", new String[]{"String p1"}, new Object[]{checksum});
        if (candidates.size() < 1) {
            return null;
        }
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple UserAccounts with checksum='" + checksum + "' exist");
        }
        return candidates.get(0);
    }

    public Collection<ChecksumHistory> save(Collection<ChecksumHistory> entries) {
        for (final ChecksumHistory entry : entries) {
            // Each entry gets its own new Date, so times within one batch can differ slightly; a
            // null entry throws here.
            entry.setUpdateLinkChangeTime(new Date());
        }
        return super.save(entries);
    }

    public ChecksumHistory save(final ChecksumHistory entry) {
        entry.setUpdateLinkChangeTime(new Date());
        return super.save(entry);
    }

    /**
     * Public override of the protected delete so callers can remove a single entry.
     */
    public void delete(final ChecksumHistory entry) {
        super.delete(entry);
    }
}
