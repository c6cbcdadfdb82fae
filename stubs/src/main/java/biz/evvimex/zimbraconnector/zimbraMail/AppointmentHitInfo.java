// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.util.ArrayList;
import java.util.List;

public class AppointmentHitInfo extends CommonCalendaringData {
	private CalOrganizer or;
	private Boolean allDay;
	private String fb;
	private Long dur;
	private String fr;
	private List<LegacyInstanceDataInfo> inst;
	public CalOrganizer getOr() { return or; }
	public void setOr(CalOrganizer or) { this.or = or; }
	public Boolean isAllDay() { return allDay; }
	public void setAllDay(Boolean allDay) { this.allDay = allDay; }
	public String getFb() { return fb; }
	public void setFb(String fb) { this.fb = fb; }
	public Long getDur() { return dur; }
	public void setDur(Long dur) { this.dur = dur; }
	public String getFr() { return fr; }
	public void setFr(String fr) { this.fr = fr; }
	public List<LegacyInstanceDataInfo> getInst() { if (inst == null) inst = new ArrayList<LegacyInstanceDataInfo>(); return inst; }
}
