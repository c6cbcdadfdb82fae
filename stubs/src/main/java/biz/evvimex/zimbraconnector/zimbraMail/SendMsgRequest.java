// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class SendMsgRequest implements Serializable {
	private MsgToSend m;
	public MsgToSend getM() { return m; }
	public void setM(MsgToSend m) { this.m = m; }
}
