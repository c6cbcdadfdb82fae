// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Invitation implements Serializable {
	private Integer id;
	private Integer compNum;
	private Integer seq;
	private InviteComponent comp;
	private List<Object> mpOrShrOrDlSubs;
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
	public Integer getCompNum() { return compNum; }
	public void setCompNum(Integer compNum) { this.compNum = compNum; }
	public Integer getSeq() { return seq; }
	public void setSeq(Integer seq) { this.seq = seq; }
	public InviteComponent getComp() { return comp; }
	public void setComp(InviteComponent comp) { this.comp = comp; }
	public List<Object> getMpOrShrOrDlSubs() { if (mpOrShrOrDlSubs == null) mpOrShrOrDlSubs = new ArrayList<Object>(); return mpOrShrOrDlSubs; }
}
