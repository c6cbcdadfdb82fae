// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class RightModifierInfo implements Serializable {
	private Boolean deny;
	private String value;
	public Boolean isDeny() { return deny; }
	public void setDeny(Boolean deny) { this.deny = deny; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
