// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class GetDomainRequest implements Serializable {
	private DomainSelector domain;
	public DomainSelector getDomain() { return domain; }
	public void setDomain(DomainSelector domain) { this.domain = domain; }
}
