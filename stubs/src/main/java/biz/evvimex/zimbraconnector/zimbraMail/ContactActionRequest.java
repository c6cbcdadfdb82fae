// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ContactActionRequest implements Serializable {
	private ContactActionSelector action;
	public ContactActionSelector getAction() { return action; }
	public void setAction(ContactActionSelector action) { this.action = action; }
}
