// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class FreeBusySlot implements Serializable {
	private Long s;
	private Long e;
	public Long getS() { return s; }
	public void setS(Long s) { this.s = s; }
	public Long getE() { return e; }
	public void setE(Long e) { this.e = e; }
}
