package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.Cacheable;
import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.apache.commons.lang3.StringUtils;

/**
 * A user of the ownCloud target system (VNCsafe).
 */
@PersistenceCapable(table = "OwncloudUser", detachable = "true")
@Cacheable("false")
public class OwncloudUser extends AutoIntIdObject {

	@NotPersistent
	private String m_userName;

	public OwncloudUser() {
		//required for JDO:
	}

	/**
	 * @return the ownCloud user id
	 */
	@Persistent
	public String getUserName() {
		return StringUtils.defaultString(m_userName);
	}

	public void setUserName(String val) {
		m_userName = val;
	}
}
