// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateAppointmentResponse implements Serializable {
	private String apptId;
	private String calItemId;
	private String invId;
	private Integer ms;
	private Integer rev;
	private CalEcho echo;
	public String getApptId() { return apptId; }
	public void setApptId(String apptId) { this.apptId = apptId; }
	public String getCalItemId() { return calItemId; }
	public void setCalItemId(String calItemId) { this.calItemId = calItemId; }
	public String getInvId() { return invId; }
	public void setInvId(String invId) { this.invId = invId; }
	public Integer getMs() { return ms; }
	public void setMs(Integer ms) { this.ms = ms; }
	public Integer getRev() { return rev; }
	public void setRev(Integer rev) { this.rev = rev; }
	public CalEcho getEcho() { return echo; }
	public void setEcho(CalEcho echo) { this.echo = echo; }
}
