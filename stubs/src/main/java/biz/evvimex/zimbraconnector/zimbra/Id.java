// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbra;

import java.io.Serializable;

public class Id implements Serializable {
	private String id;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
}
