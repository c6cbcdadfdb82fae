// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class InvitationInfo implements Serializable {
	private InviteComponent comp;
	public InviteComponent getComp() { return comp; }
	public void setComp(InviteComponent comp) { this.comp = comp; }
}
