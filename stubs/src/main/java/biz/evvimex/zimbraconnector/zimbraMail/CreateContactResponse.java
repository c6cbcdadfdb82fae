// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateContactResponse implements Serializable {
	private ContactInfo cn;
	public ContactInfo getCn() { return cn; }
	public void setCn(ContactInfo cn) { this.cn = cn; }
}
