// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetMsgRequest implements Serializable {
	private MsgSpec m;
	public MsgSpec getM() { return m; }
	public void setM(MsgSpec m) { this.m = m; }
}
