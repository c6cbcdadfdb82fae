/*
 * Persistent record of one account as read from the mail target system, holding that system's own
 * string identifiers alongside the integer Id inherited from AutoIntIdObject. JDO persists it
 * through the @Persistent getters, as the fields are marked not persistent, and the entity is kept
 * out of the level-2 cache.
 */
package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;

/**
 * A Zimbra account (VNCmail) as read from the target system.
 */
@PersistenceCapable(table = "ZimbraUser", detachable = "true")
@Cacheable("false")
public class ZimbraUser extends AutoIntIdObject {

	@NotPersistent
	private String m_zimbraId;

	@NotPersistent
	private String m_name;

	@NotPersistent
	private String m_mail;

	@NotPersistent
	private String m_displayName;

	@NotPersistent
	private String m_firstName;

	@NotPersistent
	private String m_lastName;

	@NotPersistent
	private String m_uid;

	@NotPersistent
	private String m_accountStatus;

	public ZimbraUser() {
		//required for JDO:
	}

	/**
	 * zimbraId is a string kept apart from the inherited integer Id. Like every String getter
	 * here, returns an empty string when the value was never set.
	 */
	@Persistent
	public String getZimbraId() {
		return StringUtils.defaultString(m_zimbraId);
	}

	public void setZimbraId(String val) {
		m_zimbraId = val;
	}

	@Persistent
	public String getName() {
		return StringUtils.defaultString(m_name);
	}

	public void setName(String val) {
		m_name = val;
	}

	@Persistent
	public String getMail() {
		return StringUtils.defaultString(m_mail);
	}

	public void setMail(String val) {
		m_mail = val;
	}

	@Persistent
	public String getDisplayName() {
		return StringUtils.defaultString(m_displayName);
	}

	public void setDisplayName(String val) {
		m_displayName = val;
	}

	@Persistent
	public String getFirstName() {
		return StringUtils.defaultString(m_firstName);
	}

	public void setFirstName(String val) {
		m_firstName = val;
	}

	@Persistent
	public String getLastName() {
		return StringUtils.defaultString(m_lastName);
	}

	public void setLastName(String val) {
		m_lastName = val;
	}

	@Persistent
	public String getUid() {
		return StringUtils.defaultString(m_uid);
	}

	public void setUid(String val) {
		m_uid = val;
	}

	/**
	 * The account status is held as a raw string, with no mapping to an enum and no check of
	 * allowed values.
	 */
	@Persistent
	public String getAccountStatus() {
		return StringUtils.defaultString(m_accountStatus);
	}

	public void setAccountStatus(String val) {
		m_accountStatus = val;
	}
}
