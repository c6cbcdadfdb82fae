// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ModifyContactAttr implements Serializable {
	private String n;
	private String value;
	public String getN() { return n; }
	public void setN(String n) { this.n = n; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
