/*
 * Records and queries audit log entries. log() stamps a message with the account bound to the
 * current thread, writes it to the ProductAuditLog logger and persists an AuditLogEntry of type
 * Normal. newQuery() hands out a QueryBuilder whose chained add methods filter by actor, subject,
 * entry type and time.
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

/**
 * Provides access to the audit log entries.
 */
public class AuditLogGetter extends	TypedRepository<AuditLogEntry> {

	// region member vars

	// endregion


	// region constructors

	public AuditLogGetter(DirectoryData data) {
		super(AuditLogEntry.class, data);
	}

	// endregion


	// region getters

	public QueryBuilder newQuery() {
		return new QueryBuilder();
	}

	public void log(String message) {
		// The thread-context account must be set before log is called. A null account fails at
		// getUserName, before anything is logged or saved.
		UserAccount currentUser = ParentFacade.getThreadContextAccount();
		Log.info("ProductAuditLog", String.format("[%s] %s", currentUser.getUserName(), message));
		this.save(new AuditLogEntry(currentUser, AuditLogEntryTypes.Normal, message));
	}

	@Override
	public List<AuditLogEntry> getAll() {
		return super.getAll();
	}

	// endregion


	// region utilities

	// endregion


	// region private methods

	// endregion


	// region private classes

	/**
	 * Query builder for audit log entries.
	 */
	public class QueryBuilder extends BaseQueryBuilder {

		public QueryBuilder() {
			super();
		}

		/**
		 * Each add method records one condition on a named AuditLogEntry field and returns this,
		 * so calls can be chained.
		 */
		public QueryBuilder addActorType(ObjectTypes type) {
			this.addEquals("actorType", type);
			return this;
		}

		public QueryBuilder addSubjectType(ObjectTypes type) {
			this.addEquals("subjectType", type);
			return this;
		}

		public QueryBuilder addActorId(int value) {
			this.addEquals("actorId", value);
			return this;
		}

		public QueryBuilder addSubjectId(int value) {
			this.addEquals("subjectId", value);
			return this;
		}

		public QueryBuilder addActor(AutoIntIdObject actor) {
			VNC.AssertNotNull(actor, "actor");
			// Sets the id and the object type together, so the filter names one kind of object
			// rather than any object whose Id happens to match.
			return this.addActorId(actor.Id).addActorType(actor.getObjectType());
		}

		public QueryBuilder addSubject(AutoIntIdObject subject) {
			VNC.AssertNotNull(subject, "subject");
			return this.addSubjectId(subject.Id).addSubjectType(subject.getObjectType());
		}

		public QueryBuilder addEntryType(AuditLogEntryTypes entryType) {
			this.addEquals("type", entryType);
			return this;
		}

		/**
		 * The Before/After methods use strict comparisons, and the OrAt variants use inclusive
		 * ones. For example, addTimeAfter(t) excludes an entry logged exactly at t, while
		 * addTimeAfterOrAt(t) keeps it.
		 */
		public QueryBuilder addTimeBefore(Date matchValue) {
			this.addMatchValue("time", "<", matchValue);
			return this;
		}

		public QueryBuilder addTimeAfter(Date matchValue) {
			this.addMatchValue("time", ">", matchValue);
			return this;
		}
		
		public QueryBuilder addTimeBeforeOrAt(Date matchValue) {
			this.addMatchValue("time", "<=", matchValue);
			return this;
		}

		public QueryBuilder addTimeAfterOrAt(Date matchValue) {
			this.addMatchValue("time", ">=", matchValue);
			return this;
		}
	
	}

	// endregion

}
