// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class DomainSelector implements Serializable {
	private DomainBy by;
	private String value;
	public DomainBy getBy() { return by; }
	public void setBy(DomainBy by) { this.by = by; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
