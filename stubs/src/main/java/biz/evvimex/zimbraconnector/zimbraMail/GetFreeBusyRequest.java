// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetFreeBusyRequest implements Serializable {
	private Long s;
	private Long e;
	private String id;
	private String name;
	private String excludeUid;
	public Long getS() { return s; }
	public void setS(Long s) { this.s = s; }
	public Long getE() { return e; }
	public void setE(Long e) { this.e = e; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getExcludeUid() { return excludeUid; }
	public void setExcludeUid(String excludeUid) { this.excludeUid = excludeUid; }
}
