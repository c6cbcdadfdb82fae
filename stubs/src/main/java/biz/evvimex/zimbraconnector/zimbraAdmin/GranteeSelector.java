// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import biz.evvimex.zimbraconnector.zimbra.GranteeType;
import java.io.Serializable;

public class GranteeSelector implements Serializable {
	private GranteeType type;
	private Boolean all;
	private GranteeBy by;
	private String value;
	public GranteeType getType() { return type; }
	public void setType(GranteeType type) { this.type = type; }
	public Boolean isAll() { return all; }
	public void setAll(Boolean all) { this.all = all; }
	public GranteeBy getBy() { return by; }
	public void setBy(GranteeBy by) { this.by = by; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
