// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ModifyContactRequest implements Serializable {
	private ModifyContactSpec cn;
	public ModifyContactSpec getCn() { return cn; }
	public void setCn(ModifyContactSpec cn) { this.cn = cn; }
}
