/*
 * Links one UserAccount to one Event with a participation type, an optional participation status,
 * and creation and change timestamps. The annotated getters are mapped for persistence while the
 * backing fields are marked not persistent, so stored values pass through the getter and setter
 * pairs. The constructor checks its required arguments and stamps both timestamps with one
 * instant.
 */
package biz.evvimex.middleware.core.model;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.model.ParticipationStatus;
import biz.evvimex.middleware.model.ParticipationType;

import java.util.Date;

import javax.jdo.annotations.Column;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;

@PersistenceCapable(detachable = "true")
public class EventToUser extends AutoIntIdObject {

	/**
	 * Maps a null stored status to an empty string, so callers never receive null.
	 */
	@Persistent
	public String getState() {
		return StringUtils.defaultString(m_state);
	}

	public void setState(String state) {
		m_state = state;
	}

	@NotPersistent
	private String m_state;

	/**
	 * Same null-to-empty mapping as getState.
	 */
	@Persistent
	public String getType() {
		return StringUtils.defaultString(m_type);
	}

	public void setType(String type) {
		m_type = type;
	}

	@NotPersistent
	private String m_type;

	/**
	 * Stored as a SQL timestamp column; the setter is private, so within this class only the
	 * constructor sets it.
	 */
	@Persistent
	@Column(sqlType = "timestamp")
	public Date getCreated() {
		return m_created;
	}

	private void setCreated(Date created) {
		m_created = created;
	}

	@NotPersistent
	private Date m_created;

	@Persistent
	@Column(sqlType = "timestamp")
	public Date getChanged() {
		return m_changed;
	}

	private void setChanged(Date changed) {
		m_changed = changed;
	}

	@NotPersistent
	private Date m_changed;

	/**
	 * Loaded in the default fetch group; dependent false means deleting this link does not also
	 * delete the account.
	 */
	@Persistent(dependent = "false", defaultFetchGroup = "true")
	public UserAccount getUserAccount() {
		return m_userAccount;
	}

	public void setUserAccount(UserAccount userAccount) {
		m_userAccount = userAccount;
	}

	@NotPersistent
	private UserAccount m_userAccount;

	@Persistent(dependent = "false", defaultFetchGroup = "true")
	public Event getEvent() {
		return m_event;
	}

	public void setEvent(Event event) {
		m_event = event;
	}

	@NotPersistent
	private Event m_event;

	/**
	 * event, user and participationType must be non-null. A null participationStatus leaves the
	 * state unset, which getState reports as an empty string. Created and changed receive the same
	 * Date object, so both start equal.
	 */
	public EventToUser(final Event event, final UserAccount user, final ParticipationType participationType,
			final ParticipationStatus participationStatus) {
		VNC.AssertNotNull(event, "event");
		VNC.AssertNotNull(user, "user");
		VNC.AssertNotNull(participationType, "participationType");
		setEvent(event);
		setUserAccount(user);
		setType(participationType.value);
		if (participationStatus != null) {
			setState(participationStatus.value);
		}
		final Date creationDate = new Date();
		setCreated(creationDate);
		setChanged(creationDate);
	}
}
