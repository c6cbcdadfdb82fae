// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FreeBusyUserInfo implements Serializable {
	private String id;
	private List<FreeBusySlot> fOrBOrT;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public List<FreeBusySlot> getFOrBOrT() { if (fOrBOrT == null) fOrBOrT = new ArrayList<FreeBusySlot>(); return fOrBOrT; }
}
