// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CalOrganizer implements Serializable {
	private String a;
	public String getA() { return a; }
	public void setA(String a) { this.a = a; }
}
