/*
 * Persistent record linking one user's enrolment data to that user's accounts on five target
 * systems, held as ZimbraUser, RedmineUser, PloneUser, OdooUser and OwncloudUser links. JDO
 * persists it through its accessors: every field is marked not persistent and each getter carries
 * @Persistent, so the getters are what the store reads and a field without a getter is not saved.
 * The class is kept out of the level-2 cache.
 */
package biz.evvimex.middleware.core.model;

import java.util.Date;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps a user to the accounts found on the target systems during enrolment/migration.
 */
@PersistenceCapable(table = "MigrationHistory", detachable = "true")
@Cacheable("false")
public class MigrationHistory extends AutoIntIdObject {

	@NotPersistent
	private String m_userName;

	@NotPersistent
	private String m_mail;

	@NotPersistent
	private String m_alternateMail;

	@NotPersistent
	private String m_displayName;

	@NotPersistent
	private String m_firstName;

	@NotPersistent
	private String m_lastName;

	@NotPersistent
	private String m_password;

	@NotPersistent
	private boolean m_migrate;

	@NotPersistent
	private Date m_lastStateChange;

	@NotPersistent
	private ZimbraUser m_zimbraUser;

	@NotPersistent
	private RedmineUser m_redmineUser;

	@NotPersistent
	private PloneUser m_ploneUser;

	@NotPersistent
	private OdooUser m_odooUser;

	@NotPersistent
	private OwncloudUser m_owncloudUser;

	public MigrationHistory() {
		//required for JDO:
	}

	/**
	 * Like every String getter here, returns an empty string instead of null, so callers need no
	 * null check but cannot tell an unset value from an empty one.
	 */
	@Persistent
	public String getUserName() {
		return StringUtils.defaultString(m_userName);
	}

	public void setUserName(String val) {
		m_userName = val;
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

	/**
	 * Returns the password exactly as given to setPassword; nothing in this class transforms it.
	 */
	@Persistent
	public String getPassword() {
		return StringUtils.defaultString(m_password);
	}

	public void setPassword(String val) {
		m_password = val;
	}

	/**
	 * Primitive flag, so a new record starts at false rather than unset.
	 */
	@Persistent
	public boolean isMigrate() {
		return m_migrate;
	}

	public void setMigrate(boolean val) {
		m_migrate = val;
	}

	/**
	 * Unlike the String getters, returns null when never set.
	 */
	@Persistent
	public Date getLastStateChange() {
		return m_lastStateChange;
	}

	public void setLastStateChange(Date val) {
		m_lastStateChange = val;
	}

	/**
	 * dependent false: deleting this record leaves the linked ZimbraUser in place, and the same
	 * holds for the four account links below; each link is null until its setter is called.
	 */
	@Persistent(dependent = "false")
	public ZimbraUser getZimbraUser() {
		return m_zimbraUser;
	}

	public void setZimbraUser(ZimbraUser val) {
		m_zimbraUser = val;
	}

	@Persistent(dependent = "false")
	public RedmineUser getRedmineUser() {
		return m_redmineUser;
	}

	public void setRedmineUser(RedmineUser val) {
		m_redmineUser = val;
	}

	@Persistent(dependent = "false")
	public PloneUser getPloneUser() {
		return m_ploneUser;
	}

	public void setPloneUser(PloneUser val) {
		m_ploneUser = val;
	}

	@Persistent(dependent = "false")
	public OdooUser getOdooUser() {
		return m_odooUser;
	}

	public void setOdooUser(OdooUser val) {
		m_odooUser = val;
	}

	@Persistent(dependent = "false")
	public OwncloudUser getOwncloudUser() {
		return m_owncloudUser;
	}

	public void setOwncloudUser(OwncloudUser val) {
		m_owncloudUser = val;
	}
}
