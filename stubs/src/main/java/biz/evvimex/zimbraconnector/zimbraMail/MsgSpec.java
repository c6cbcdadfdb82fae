// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import biz.evvimex.zimbraconnector.zimbra.AttributeName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MsgSpec implements Serializable {
	private String id;
	private Boolean raw;
	private List<AttributeName> header;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Boolean isRaw() { return raw; }
	public void setRaw(Boolean raw) { this.raw = raw; }
	public List<AttributeName> getHeader() { if (header == null) header = new ArrayList<AttributeName>(); return header; }
}
