// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MimePartInfo implements Serializable {
	private String ct;
	private String content;
	private List<MimePartInfo> mp;
	public String getCt() { return ct; }
	public void setCt(String ct) { this.ct = ct; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public List<MimePartInfo> getMp() { if (mp == null) mp = new ArrayList<MimePartInfo>(); return mp; }
}
