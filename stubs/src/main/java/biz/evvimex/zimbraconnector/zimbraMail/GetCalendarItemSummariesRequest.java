// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetCalendarItemSummariesRequest implements Serializable {
	private String l;
	private Long s;
	private Long e;
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public Long getS() { return s; }
	public void setS(Long s) { this.s = s; }
	public Long getE() { return e; }
	public void setE(Long e) { this.e = e; }
}
