// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ConversationSummary implements Serializable {
	private String id;
	private String su;
	private String f;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getSu() { return su; }
	public void setSu(String su) { this.su = su; }
	public String getF() { return f; }
	public void setF(String f) { this.f = f; }
}
