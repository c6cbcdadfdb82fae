/*
 * Persists audit records through JDO property access: the fields are marked not persistent, and
 * the annotated getters define the stored values. With NONDURABLE identity, entries have no
 * datastore identity to look them up by. All setters are private, so the public constructor fixes
 * time, type, actor type, actor id and message. New entries leave subject type null and subject id
 * 0, because the constructor does not set them.
 */
package biz.evvimex.middleware.core.model;

import java.util.Date;

import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * An entry of the audit log: what an actor did (optionally to a subject), and when.
 */
@PersistenceCapable(identityType = IdentityType.NONDURABLE, detachable = "true")
public class AuditLogEntry extends BaseObject {

	@NotPersistent
	private Date m_time;

	@NotPersistent
	private AuditLogEntryTypes m_type;

	@NotPersistent
	private ObjectTypes m_actorType;

	@NotPersistent
	private int m_actorId;

	@NotPersistent
	private ObjectTypes m_subjectType;

	@NotPersistent
	private int m_subjectId;

	@NotPersistent
	private String m_message;

	/**
	 * actor must not be null; its object type and Id are copied. The time is taken when the entry
	 * is constructed.
	 */
	public AuditLogEntry(AutoIntIdObject actor, AuditLogEntryTypes type, String message) {
		setTime(new Date());
		setType(type);
		setActorType(actor.getObjectType());
		setActorId(actor.Id);
		setMessage(message);
	}

	protected AuditLogEntry() {
		//required for JDO
	}

	@Persistent
	public Date getTime() {
		return m_time;
	}

	private void setTime(Date val) {
		m_time = val;
	}

	@Persistent
	public AuditLogEntryTypes getType() {
		return m_type;
	}

	private void setType(AuditLogEntryTypes val) {
		m_type = val;
	}

	@Persistent
	public ObjectTypes getActorType() {
		return m_actorType;
	}

	private void setActorType(ObjectTypes val) {
		m_actorType = val;
	}

	@Persistent
	public int getActorId() {
		return m_actorId;
	}

	private void setActorId(int val) {
		m_actorId = val;
	}

	@Persistent
	public ObjectTypes getSubjectType() {
		return m_subjectType;
	}

	private void setSubjectType(ObjectTypes val) {
		m_subjectType = val;
	}

	@Persistent
	public int getSubjectId() {
		return m_subjectId;
	}

	private void setSubjectId(int val) {
		m_subjectId = val;
	}

	@Persistent
	public String getMessage() {
		return m_message;
	}

	private void setMessage(String val) {
		m_message = val;
	}
}
