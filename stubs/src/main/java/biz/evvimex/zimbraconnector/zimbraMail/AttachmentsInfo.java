// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AttachmentsInfo implements Serializable {
	private String aid;
	private List<MimePartAttachSpec> mp;
	public String getAid() { return aid; }
	public void setAid(String aid) { this.aid = aid; }
	public List<MimePartAttachSpec> getMp() { if (mp == null) mp = new ArrayList<MimePartAttachSpec>(); return mp; }
}
