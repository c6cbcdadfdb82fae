// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MsgWithGroupInfo implements Serializable {
	private String id;
	private String l;
	private String su;
	private String tn;
	private List<EmailInfo> e;
	private List<Object> mpOrShrOrDlSubs;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getSu() { return su; }
	public void setSu(String su) { this.su = su; }
	public String getTn() { return tn; }
	public void setTn(String tn) { this.tn = tn; }
	public List<EmailInfo> getE() { if (e == null) e = new ArrayList<EmailInfo>(); return e; }
	public List<Object> getMpOrShrOrDlSubs() { if (mpOrShrOrDlSubs == null) mpOrShrOrDlSubs = new ArrayList<Object>(); return mpOrShrOrDlSubs; }
}
