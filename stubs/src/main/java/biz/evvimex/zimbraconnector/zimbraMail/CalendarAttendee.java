// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CalendarAttendee implements Serializable {
	private String a;
	private String ptst;
	private String role;
	private Boolean rsvp;
	private String sentBy;
	private String cutype;
	public String getA() { return a; }
	public void setA(String a) { this.a = a; }
	public String getPtst() { return ptst; }
	public void setPtst(String ptst) { this.ptst = ptst; }
	public String getRole() { return role; }
	public void setRole(String role) { this.role = role; }
	public Boolean isRsvp() { return rsvp; }
	public void setRsvp(Boolean rsvp) { this.rsvp = rsvp; }
	public String getSentBy() { return sentBy; }
	public void setSentBy(String sentBy) { this.sentBy = sentBy; }
	public String getCutype() { return cutype; }
	public void setCutype(String cutype) { this.cutype = cutype; }
}
