// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class CreateDomainResponse implements Serializable {
	private DomainInfo domain;
	public DomainInfo getDomain() { return domain; }
	public void setDomain(DomainInfo domain) { this.domain = domain; }
}
