/*
 * Holds one target system's connection settings as JDO properties. The private fields are marked
 * not persistent, and the annotated getters define what goes into the Config table.
 * @Cacheable("false") keeps instances out of the second-level cache.
 */
package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * The access data of one target system (type = name of the system).
 * The password is stored encrypted.
 */
@PersistenceCapable(table = "Config", detachable = "true")
@Cacheable("false")
public class Config extends AutoIntIdObject {

	@NotPersistent
	private String m_type;

	@NotPersistent
	private String m_url;

	@NotPersistent
	private String m_userName;

	@NotPersistent
	private String m_password;

	@NotPersistent
	private String m_dbName;

	@NotPersistent
	private String m_protocol;

	@NotPersistent
	private String m_port;

	@NotPersistent
	private String m_samlProviderId;

	public Config() {
		//required for JDO:
	}

	@Persistent
	public String getType() {
		return m_type;
	}

	public void setType(String val) {
		m_type = val;
	}

	@Persistent
	public String getUrl() {
		return m_url;
	}

	public void setUrl(String val) {
		m_url = val;
	}

	@Persistent
	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String val) {
		m_userName = val;
	}

	@Persistent
	public String getPassword() {
		return m_password;
	}

	/**
	 * Stores the value as given; encrypting it, for example with ProvisioningSecurity.encrypt, is
	 * left to the caller.
	 */
	public void setPassword(String val) {
		m_password = val;
	}

	@Persistent
	public String getDbName() {
		return m_dbName;
	}

	public void setDbName(String val) {
		m_dbName = val;
	}

	@Persistent
	public String getProtocol() {
		return m_protocol;
	}

	public void setProtocol(String val) {
		m_protocol = val;
	}

	@Persistent
	public String getPort() {
		return m_port;
	}

	/**
	 * The port is kept as text, so no number or range check happens here.
	 */
	public void setPort(String val) {
		m_port = val;
	}

	@Persistent
	public String getSamlProviderId() {
		return m_samlProviderId;
	}

	public void setSamlProviderId(String val) {
		m_samlProviderId = val;
	}
}
