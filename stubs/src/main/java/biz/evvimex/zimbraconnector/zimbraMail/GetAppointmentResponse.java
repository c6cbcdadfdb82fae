// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetAppointmentResponse implements Serializable {
	private CalendarItemInfo appt;
	public CalendarItemInfo getAppt() { return appt; }
	public void setAppt(CalendarItemInfo appt) { this.appt = appt; }
}
