/*
 * Reads and writes audit log entries. Callers get a public QueryBuilder from newQuery and chain
 * clauses on actor, subject, entry type and time bounds, all ANDed, before calling selectToList or
 * executeDelete. log records a message for the account attached to the current thread, both on the
 * ProductAuditLog logger and as a persisted Normal entry.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.AuditLogEntry;
import biz.evvimex.middleware.core.model.AuditLogEntryTypes;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.UserAccount;

import java.util.Date;
import java.util.List;

public class AuditLogGetter extends TypedRepository<AuditLogEntry> {

    public class QueryBuilder extends TypedRepository<AuditLogEntry>.BaseQueryBuilder {

        public QueryBuilder addActorType(final ObjectTypes type) {
            addEquals("actorType", type);
            return this;
        }

        public QueryBuilder addSubjectType(final ObjectTypes type) {
            addEquals("subjectType", type);
            return this;
        }

        public QueryBuilder addActorId(final int id) {
            addEquals("actorId", id);
            return this;
        }

        public QueryBuilder addSubjectId(final int id) {
            addEquals("subjectId", id);
            return this;
        }

        /**
         * Adds two ANDed clauses, so an entry matches only when both actorId and actorType equal
         * the given object's.
         */
        public QueryBuilder addActor(final AutoIntIdObject actor) {
            VNC.AssertNotNull(actor, "actor");
            addActorId(actor.Id);
            addActorType(actor.getObjectType());
            return this;
        }

        public QueryBuilder addSubject(final AutoIntIdObject subject) {
            VNC.AssertNotNull(subject, "subject");
            addSubjectId(subject.Id);
            addSubjectType(subject.getObjectType());
            return this;
        }

        public QueryBuilder addEntryType(final AuditLogEntryTypes entryTypeType) {
            addEquals("type", entryTypeType);
            return this;
        }

        /**
         * Strict bound; the OrAt variants below also include entries at exactly the given time.
         */
        public QueryBuilder addTimeBefore(final Date time) {
            addMatchValue("time", "<", time);
            return this;
        }

        public QueryBuilder addTimeAfter(final Date time) {
            addMatchValue("time", ">", time);
            return this;
        }

        public QueryBuilder addTimeBeforeOrAt(final Date time) {
            addMatchValue("time", "<=", time);
            return this;
        }

        public QueryBuilder addTimeAfterOrAt(final Date time) {
            addMatchValue("time", ">=", time);
            return this;
        }

    }
    public AuditLogGetter(DirectoryData parentFacade) {
        super(AuditLogEntry.class, parentFacade);
    }

    /**
     * Each call returns a fresh builder; a builder keeps every clause added to it.
     */
    public QueryBuilder newQuery() {
        return new QueryBuilder();
    }

    /**
     * A null thread context account throws at getUserName before anything is written. The line is
     * logged before the entry is saved, so a failed save still leaves the log line.
     */
    public void log(String message) {
        final UserAccount currentAccount = ParentFacade.getThreadContextAccount();
        Log.info("ProductAuditLog",String.format("[%s] %s", currentAccount.getUserName(), message));
        save(new AuditLogEntry(currentAccount, AuditLogEntryTypes.Normal, message));
    }

    /**
     * Public override of the protected inherited getAll, loading every entry.
     */
    public List<AuditLogEntry> getAll() {
        return super.getAll();
    }
}
