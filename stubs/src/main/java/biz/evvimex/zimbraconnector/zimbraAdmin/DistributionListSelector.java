// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class DistributionListSelector implements Serializable {
	private DistributionListBy by;
	private String value;
	public DistributionListBy getBy() { return by; }
	public void setBy(DistributionListBy by) { this.by = by; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
