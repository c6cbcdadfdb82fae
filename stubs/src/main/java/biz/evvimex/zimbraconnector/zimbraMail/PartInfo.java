// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PartInfo implements Serializable {
	private String part;
	private String ct;
	private String cd;
	private String ci;
	private String cl;
	private Integer s;
	private String filename;
	private String content;
	private Boolean body;
	private Boolean truncated;
	private List<PartInfo> mp;
	public String getPart() { return part; }
	public void setPart(String part) { this.part = part; }
	public String getCt() { return ct; }
	public void setCt(String ct) { this.ct = ct; }
	public String getCd() { return cd; }
	public void setCd(String cd) { this.cd = cd; }
	public String getCi() { return ci; }
	public void setCi(String ci) { this.ci = ci; }
	public String getCl() { return cl; }
	public void setCl(String cl) { this.cl = cl; }
	public Integer getS() { return s; }
	public void setS(Integer s) { this.s = s; }
	public String getFilename() { return filename; }
	public void setFilename(String filename) { this.filename = filename; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public Boolean isBody() { return body; }
	public void setBody(Boolean body) { this.body = body; }
	public Boolean isTruncated() { return truncated; }
	public void setTruncated(Boolean truncated) { this.truncated = truncated; }
	public List<PartInfo> getMp() { if (mp == null) mp = new ArrayList<PartInfo>(); return mp; }
}
