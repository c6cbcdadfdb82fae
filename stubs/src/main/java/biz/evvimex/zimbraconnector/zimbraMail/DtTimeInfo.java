// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class DtTimeInfo implements Serializable {
	private String d;
	private Long u;
	public String getD() { return d; }
	public void setD(String d) { this.d = d; }
	public Long getU() { return u; }
	public void setU(Long u) { this.u = u; }
}
