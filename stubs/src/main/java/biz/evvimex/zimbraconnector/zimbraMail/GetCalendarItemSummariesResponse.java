// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetCalendarItemSummariesResponse implements Serializable {
	private List<LegacyCalendaringData> apptOrTask;
	public List<LegacyCalendaringData> getApptOrTask() { if (apptOrTask == null) apptOrTask = new ArrayList<LegacyCalendaringData>(); return apptOrTask; }
}
