// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class LegacyInstanceDataInfo implements Serializable {
	private Long s;
	public Long getS() { return s; }
	public void setS(Long s) { this.s = s; }
}
