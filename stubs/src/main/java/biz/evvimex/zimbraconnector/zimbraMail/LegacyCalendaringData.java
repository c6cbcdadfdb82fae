// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.util.ArrayList;
import java.util.List;

public class LegacyCalendaringData extends CommonCalendaringData {
	private List<LegacyInstanceDataInfo> inst;
	private CalOrganizer or;
	private String ptst;
	private Integer rev;
	private Long s;
	public List<LegacyInstanceDataInfo> getInst() { if (inst == null) inst = new ArrayList<LegacyInstanceDataInfo>(); return inst; }
	public CalOrganizer getOr() { return or; }
	public void setOr(CalOrganizer or) { this.or = or; }
	public String getPtst() { return ptst; }
	public void setPtst(String ptst) { this.ptst = ptst; }
	public Integer getRev() { return rev; }
	public void setRev(Integer rev) { this.rev = rev; }
	public Long getS() { return s; }
	public void setS(Long s) { this.s = s; }
}
