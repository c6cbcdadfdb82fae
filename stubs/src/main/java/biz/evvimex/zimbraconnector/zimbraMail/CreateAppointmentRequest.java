// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateAppointmentRequest implements Serializable {
	private Msg m;
	private Boolean echo;
	private Boolean forcesend;
	public Msg getM() { return m; }
	public void setM(Msg m) { this.m = m; }
	public Boolean isEcho() { return echo; }
	public void setEcho(Boolean echo) { this.echo = echo; }
	public Boolean isForcesend() { return forcesend; }
	public void setForcesend(Boolean forcesend) { this.forcesend = forcesend; }
}
