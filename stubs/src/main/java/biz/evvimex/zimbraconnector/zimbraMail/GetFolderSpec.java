// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetFolderSpec implements Serializable {
	private String path;
	private String l;
	private String uuid;
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
}
