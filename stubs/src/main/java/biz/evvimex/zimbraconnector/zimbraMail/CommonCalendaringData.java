// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CommonCalendaringData implements Serializable {
	private String id;
	private String l;
	private String name;
	private String uid;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getUid() { return uid; }
	public void setUid(String uid) { this.uid = uid; }
}
