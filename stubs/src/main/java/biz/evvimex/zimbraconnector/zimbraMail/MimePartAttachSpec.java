// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class MimePartAttachSpec implements Serializable {
	private String mid;
	private String part;
	public String getMid() { return mid; }
	public void setMid(String mid) { this.mid = mid; }
	public String getPart() { return part; }
	public void setPart(String part) { this.part = part; }
}
