// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class RemoveAttachmentsRequest implements Serializable {
	private MsgPartIds m;
	public MsgPartIds getM() { return m; }
	public void setM(MsgPartIds m) { this.m = m; }
}
