// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InviteComponent implements Serializable {
	private CalOrganizer or;
	private Boolean isOrg;
	private Boolean draft;
	private String ciFolder;
	private Boolean allDay;
	private String status;
	private String fb;
	private String name;
	private DtTimeInfo s;
	private DtTimeInfo e;
	private String desc;
	private String descHtml;
	private List<CalendarAttendee> at;
	private String calItemId;
	private String apptId;
	private Integer compNum;
	public CalOrganizer getOr() { return or; }
	public void setOr(CalOrganizer or) { this.or = or; }
	public Boolean isIsOrg() { return isOrg; }
	public void setIsOrg(Boolean isOrg) { this.isOrg = isOrg; }
	public Boolean isDraft() { return draft; }
	public void setDraft(Boolean draft) { this.draft = draft; }
	public String getCiFolder() { return ciFolder; }
	public void setCiFolder(String ciFolder) { this.ciFolder = ciFolder; }
	public Boolean isAllDay() { return allDay; }
	public void setAllDay(Boolean allDay) { this.allDay = allDay; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getFb() { return fb; }
	public void setFb(String fb) { this.fb = fb; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public DtTimeInfo getS() { return s; }
	public void setS(DtTimeInfo s) { this.s = s; }
	public DtTimeInfo getE() { return e; }
	public void setE(DtTimeInfo e) { this.e = e; }
	public String getDesc() { return desc; }
	public void setDesc(String desc) { this.desc = desc; }
	public String getDescHtml() { return descHtml; }
	public void setDescHtml(String descHtml) { this.descHtml = descHtml; }
	public List<CalendarAttendee> getAt() { if (at == null) at = new ArrayList<CalendarAttendee>(); return at; }
	public String getCalItemId() { return calItemId; }
	public void setCalItemId(String calItemId) { this.calItemId = calItemId; }
	public String getApptId() { return apptId; }
	public void setApptId(String apptId) { this.apptId = apptId; }
	public Integer getCompNum() { return compNum; }
	public void setCompNum(Integer compNum) { this.compNum = compNum; }
}
