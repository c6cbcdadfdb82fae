// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class MsgPartIds implements Serializable {
	private String id;
	private String part;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getPart() { return part; }
	public void setPart(String part) { this.part = part; }
}
