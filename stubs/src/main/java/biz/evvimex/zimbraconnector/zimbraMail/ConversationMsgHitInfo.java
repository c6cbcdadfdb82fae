// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ConversationMsgHitInfo implements Serializable {
	private String id;
	private String l;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
}
