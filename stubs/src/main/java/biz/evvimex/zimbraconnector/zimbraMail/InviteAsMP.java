// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class InviteAsMP implements Serializable {
	private String id;
	private String cid;
	private String mid;
	private Integer rev;
	private Integer ms;
	private MPInviteInfo inv;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getCid() { return cid; }
	public void setCid(String cid) { this.cid = cid; }
	public String getMid() { return mid; }
	public void setMid(String mid) { this.mid = mid; }
	public Integer getRev() { return rev; }
	public void setRev(Integer rev) { this.rev = rev; }
	public Integer getMs() { return ms; }
	public void setMs(Integer ms) { this.ms = ms; }
	public MPInviteInfo getInv() { return inv; }
	public void setInv(MPInviteInfo inv) { this.inv = inv; }
}
