// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ModifyAppointmentResponse implements Serializable {
	private CalEcho echo;
	public CalEcho getEcho() { return echo; }
	public void setEcho(CalEcho echo) { this.echo = echo; }
}
