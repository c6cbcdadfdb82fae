// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateContactRequest implements Serializable {
	private ContactSpec cn;
	public ContactSpec getCn() { return cn; }
	public void setCn(ContactSpec cn) { this.cn = cn; }
}
