// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImportDataRequest implements Serializable {
	private List<Object> imapOrPop3OrCaldav;
	public List<Object> getImapOrPop3OrCaldav() { if (imapOrPop3OrCaldav == null) imapOrPop3OrCaldav = new ArrayList<Object>(); return imapOrPop3OrCaldav; }
}
