/*
 * Links a local part to a DnsDomain and an owning UserAccount and builds the full address from
 * them; values are stored through the annotated getters.
 */
package biz.evvimex.middleware.core.model;

import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

/**
 * An e-mail address (local part within a DNS domain) owned by a user account.
 */
@PersistenceCapable(detachable = "true")
public class EMailAddress extends AutoIntIdObject {

	@NotPersistent
	private String m_localPart;

	@NotPersistent
	private DnsDomain m_domain;

	@NotPersistent
	private UserAccount m_ownerAccount;

	public EMailAddress(String localPart, DnsDomain domain, UserAccount ownerAccount) {
		setLocalPart(localPart);
		setDomain(domain);
		setOwnerAccount(ownerAccount);
	}

	protected EMailAddress() {
		//required for JDO
	}

	/**
	 * @return the full address: localPart@domain
	 */
	public String getFullAddress() {
		return getLocalPart() + "@" + getDomain().getFullName();
	}

	@Override
	public String toString() {
		return Id + " " + getFullAddress();
	}

	@Persistent
	public String getLocalPart() {
		return m_localPart;
	}

	public void setLocalPart(String val) {
		m_localPart = val;
	}

	/**
	 * With dependent false, deleting the address leaves the domain in place; the same holds for
	 * the owner below.
	 */
	@Persistent(dependent = "false")
	public DnsDomain getDomain() {
		return m_domain;
	}

	public void setDomain(DnsDomain val) {
		m_domain = val;
	}

	@Persistent(dependent = "false")
	public UserAccount getOwnerAccount() {
		return m_ownerAccount;
	}

	public void setOwnerAccount(UserAccount val) {
		m_ownerAccount = val;
	}
}
