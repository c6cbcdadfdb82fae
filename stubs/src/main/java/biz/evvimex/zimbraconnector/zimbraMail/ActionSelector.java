// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ActionSelector implements Serializable {
	private String id;
	private String op;
	private String l;
	private String tn;
	private String name;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getOp() { return op; }
	public void setOp(String op) { this.op = op; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getTn() { return tn; }
	public void setTn(String tn) { this.tn = tn; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
}
