// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import biz.evvimex.zimbraconnector.zimbra.TargetBy;
import biz.evvimex.zimbraconnector.zimbra.TargetType;
import java.io.Serializable;

public class EffectiveRightsTargetSelector implements Serializable {
	private TargetBy by;
	private String value;
	private TargetType type;
	public TargetBy getBy() { return by; }
	public void setBy(TargetBy by) { this.by = by; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public TargetType getType() { return type; }
	public void setType(TargetType type) { this.type = type; }
}
