// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactInfo implements Serializable {
	private String id;
	private String l;
	private String fileAsStr;
	private String tn;
	private List<ContactAttr> a;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getFileAsStr() { return fileAsStr; }
	public void setFileAsStr(String fileAsStr) { this.fileAsStr = fileAsStr; }
	public String getTn() { return tn; }
	public void setTn(String tn) { this.tn = tn; }
	public List<ContactAttr> getA() { if (a == null) a = new ArrayList<ContactAttr>(); return a; }
}
