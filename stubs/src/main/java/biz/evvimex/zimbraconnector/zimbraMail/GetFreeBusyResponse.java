// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetFreeBusyResponse implements Serializable {
	private List<FreeBusyUserInfo> usr;
	public List<FreeBusyUserInfo> getUsr() { if (usr == null) usr = new ArrayList<FreeBusyUserInfo>(); return usr; }
}
