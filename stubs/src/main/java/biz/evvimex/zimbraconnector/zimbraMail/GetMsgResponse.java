// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetMsgResponse implements Serializable {
	private MsgWithGroupInfo m;
	public MsgWithGroupInfo getM() { return m; }
	public void setM(MsgWithGroupInfo m) { this.m = m; }
}
