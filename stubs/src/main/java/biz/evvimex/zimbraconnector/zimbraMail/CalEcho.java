// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CalEcho implements Serializable {
	private InviteAsMP m;
	public InviteAsMP getM() { return m; }
	public void setM(InviteAsMP m) { this.m = m; }
}
