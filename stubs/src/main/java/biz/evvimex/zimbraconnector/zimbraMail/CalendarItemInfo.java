// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarItemInfo implements Serializable {
	private String id;
	private List<Invitation> inv;
	private Integer rev;
	private Integer ms;
	private Long s;
	private String uid;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public List<Invitation> getInv() { if (inv == null) inv = new ArrayList<Invitation>(); return inv; }
	public Integer getRev() { return rev; }
	public void setRev(Integer rev) { this.rev = rev; }
	public Integer getMs() { return ms; }
	public void setMs(Integer ms) { this.ms = ms; }
	public Long getS() { return s; }
	public void setS(Long s) { this.s = s; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
}
