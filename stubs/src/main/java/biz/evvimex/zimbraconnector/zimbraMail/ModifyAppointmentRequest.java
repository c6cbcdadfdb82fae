// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ModifyAppointmentRequest implements Serializable {
	private Msg m;
	private Boolean echo;
	private Boolean forcesend;
	private Integer comp;
	private String id;
	private Integer rev;
	private Integer ms;
	public Msg getM() { return m; }
	public void setM(Msg m) { this.m = m; }
	public Boolean isEcho() { return echo; }
	public void setEcho(Boolean echo) { this.echo = echo; }
	public Boolean isForcesend() { return forcesend; }
	public void setForcesend(Boolean forcesend) { this.forcesend = forcesend; }
	public Integer getComp() { return comp; }
	public void setComp(Integer comp) { this.comp = comp; }
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Integer getRev() { return rev; }
	public void setRev(Integer rev) { this.rev = rev; }
	public Integer getMs() { return ms; }
	public void setMs(Integer ms) { this.ms = ms; }
}
