/*
 * Holds an identity record: names, contact data, account state, per-system ids and per-system
 * flags. It is persisted through the annotated getters into the IDMUser table and kept out of the
 * second-level cache. Every String getter except getPassword turns null into an empty string,
 * while the Integer, Boolean and Date getters return null when unset, so null checks differ by
 * property. clone builds a plain new instance through these getters.
 */
package biz.evvimex.middleware.core.model;

import java.util.Date;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;

/**
 * A user managed via OpenIDM, with its ids and group memberships on the target systems.
 */
@PersistenceCapable(table = "IDMUser", detachable = "true")
@Cacheable("false")
public class IDMUser extends AutoIntIdObject {

	@NotPersistent
	private String m_userName;

	@NotPersistent
	private String m_uid;

	@NotPersistent
	private String m_givenName;

	@NotPersistent
	private String m_sn;

	@NotPersistent
	private String m_displayName;

	@NotPersistent
	private String m_mail;

	@NotPersistent
	private String m_alternateMail;

	@NotPersistent
	private String m_password;

	@NotPersistent
	private String m_telephoneNumber;

	@NotPersistent
	private String m_accountState;

	@NotPersistent
	private String m_vncMailId;

	@NotPersistent
	private String m_vncPortalId;

	@NotPersistent
	private String m_vncSafeId;

	@NotPersistent
	private Integer m_vncProjectId;

	@NotPersistent
	private Integer m_vncErpId;

	@NotPersistent
	private Boolean m_vncMail;

	@NotPersistent
	private Boolean m_vncProject;

	@NotPersistent
	private Boolean m_vncPortal;

	@NotPersistent
	private Boolean m_vncSafe;

	@NotPersistent
	private Boolean m_vncTalk;

	@NotPersistent
	private Boolean m_vncErp;

	@NotPersistent
	private Date m_lastStateChange;

	public IDMUser() {
		//required for JDO:
	}

	@Persistent
	public String getUserName() {
		// defaultString maps a null field to "", so callers never see null here even though the
		// field may hold it.
		return StringUtils.defaultString(m_userName);
	}

	public void setUserName(String val) {
		m_userName = val;
	}

	@Persistent
	public String getUid() {
		return StringUtils.defaultString(m_uid);
	}

	public void setUid(String val) {
		m_uid = val;
	}

	@Persistent
	public String getGivenName() {
		return StringUtils.defaultString(m_givenName);
	}

	public void setGivenName(String val) {
		m_givenName = val;
	}

	@Persistent
	public String getSn() {
		return StringUtils.defaultString(m_sn);
	}

	public void setSn(String val) {
		m_sn = val;
	}

	@Persistent
	public String getDisplayName() {
		return StringUtils.defaultString(m_displayName);
	}

	public void setDisplayName(String val) {
		m_displayName = val;
	}

	@Persistent
	public String getMail() {
		return StringUtils.defaultString(m_mail);
	}

	public void setMail(String val) {
		m_mail = val;
	}

	@Persistent
	public String getAlternateMail() {
		return StringUtils.defaultString(m_alternateMail);
	}

	public void setAlternateMail(String val) {
		m_alternateMail = val;
	}

	@Persistent
	public String getPassword() {
		// Unlike the other text getters, the password is returned as stored and may be null.
		return m_password;
	}

	public void setPassword(String val) {
		m_password = val;
	}

	@Persistent
	public String getTelephoneNumber() {
		return StringUtils.defaultString(m_telephoneNumber);
	}

	public void setTelephoneNumber(String val) {
		m_telephoneNumber = val;
	}

	@Persistent
	public String getAccountState() {
		return StringUtils.defaultString(m_accountState);
	}

	public void setAccountState(String val) {
		m_accountState = val;
	}

	@Persistent
	public String getVncMailId() {
		return StringUtils.defaultString(m_vncMailId);
	}

	public void setVncMailId(String val) {
		m_vncMailId = val;
	}

	@Persistent
	public String getVncPortalId() {
		return StringUtils.defaultString(m_vncPortalId);
	}

	public void setVncPortalId(String val) {
		m_vncPortalId = val;
	}

	@Persistent
	public String getVncSafeId() {
		return StringUtils.defaultString(m_vncSafeId);
	}

	public void setVncSafeId(String val) {
		m_vncSafeId = val;
	}

	@Persistent
	public Integer getVncProjectId() {
		// Integer ids stay null when unset; no default is applied.
		return m_vncProjectId;
	}

	public void setVncProjectId(Integer val) {
		m_vncProjectId = val;
	}

	@Persistent
	public Integer getVncErpId() {
		return m_vncErpId;
	}

	public void setVncErpId(Integer val) {
		m_vncErpId = val;
	}

	@Persistent
	public Boolean isVncMail() {
		// Boolean flags have three states, with null meaning unset; unboxing a null result into a
		// boolean throws NullPointerException.
		return m_vncMail;
	}

	public void setVncMail(Boolean val) {
		m_vncMail = val;
	}

	@Persistent
	public Boolean isVncProject() {
		return m_vncProject;
	}

	public void setVncProject(Boolean val) {
		m_vncProject = val;
	}

	@Persistent
	public Boolean isVncPortal() {
		return m_vncPortal;
	}

	public void setVncPortal(Boolean val) {
		m_vncPortal = val;
	}

	@Persistent
	public Boolean isVncSafe() {
		return m_vncSafe;
	}

	public void setVncSafe(Boolean val) {
		m_vncSafe = val;
	}

	@Persistent
	public Boolean isVncTalk() {
		return m_vncTalk;
	}

	public void setVncTalk(Boolean val) {
		m_vncTalk = val;
	}

	@Persistent
	public Boolean isVncErp() {
		return m_vncErp;
	}

	public void setVncErp(Boolean val) {
		m_vncErp = val;
	}

	@Persistent
	public Date getLastStateChange() {
		return m_lastStateChange;
	}

	public void setLastStateChange(Date val) {
		m_lastStateChange = val;
	}

	/**
	 * @return an unmanaged copy of the current values
	 */
	@Override
	public IDMUser clone() {
		// The copy is created with new, so it is not attached to any persistence manager.
		IDMUser copy = new IDMUser();
		// The Id is copied, so the copy carries the original's key.
		copy.Id = Id;
		// Copying through the getters turns null text fields into "" in the copy, the password
		// excepted. A clone of a user without mail therefore holds "" in its mail field, not null.
		copy.setUserName(getUserName());
		copy.setUid(getUid());
		copy.setGivenName(getGivenName());
		copy.setSn(getSn());
		copy.setDisplayName(getDisplayName());
		copy.setMail(getMail());
		copy.setAlternateMail(getAlternateMail());
		copy.setPassword(getPassword());
		copy.setTelephoneNumber(getTelephoneNumber());
		copy.setAccountState(getAccountState());
		copy.setVncMailId(getVncMailId());
		copy.setVncPortalId(getVncPortalId());
		copy.setVncSafeId(getVncSafeId());
		copy.setVncProjectId(getVncProjectId());
		copy.setVncErpId(getVncErpId());
		copy.setVncMail(isVncMail());
		copy.setVncProject(isVncProject());
		copy.setVncPortal(isVncPortal());
		copy.setVncSafe(isVncSafe());
		copy.setVncTalk(isVncTalk());
		copy.setVncErp(isVncErp());
		// The Date object is shared, not duplicated, so changing it through setTime affects both
		// the original and the copy.
		copy.setLastStateChange(getLastStateChange());
		return copy;
	}
}
