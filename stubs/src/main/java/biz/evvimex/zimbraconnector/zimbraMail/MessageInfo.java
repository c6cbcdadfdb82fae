// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class MessageInfo implements Serializable {
	private String id;
	private String su;
	private String mid;
	private String l;
	private String f;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getSu() { return su; }
	public void setSu(String su) { this.su = su; }
	public String getMid() { return mid; }
	public void setMid(String mid) { this.mid = mid; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getF() { return f; }
	public void setF(String f) { this.f = f; }
}
