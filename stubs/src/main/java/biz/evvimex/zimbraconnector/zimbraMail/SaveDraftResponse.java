// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class SaveDraftResponse implements Serializable {
	private MessageInfo m;
	public MessageInfo getM() { return m; }
	public void setM(MessageInfo m) { this.m = m; }
}
