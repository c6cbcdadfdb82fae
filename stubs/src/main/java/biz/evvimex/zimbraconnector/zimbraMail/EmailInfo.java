// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class EmailInfo implements Serializable {
	private String a;
	private String p;
	private String t;
	public String getA() { return a; }
	public void setA(String a) { this.a = a; }
	public String getP() { return p; }
	public void setP(String p) { this.p = p; }
	public String getT() { return t; }
	public void setT(String t) { this.t = t; }
}
