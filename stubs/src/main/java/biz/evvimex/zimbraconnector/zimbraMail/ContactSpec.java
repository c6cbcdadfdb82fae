// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactSpec implements Serializable {
	private String l;
	private String tn;
	private List<NewContactAttr> a;
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getTn() { return tn; }
	public void setTn(String tn) { this.tn = tn; }
	public List<NewContactAttr> getA() { if (a == null) a = new ArrayList<NewContactAttr>(); return a; }
}
