// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetDataSourcesResponse implements Serializable {
	private List<MailDataSource> imapOrPop3OrCaldav;
	public List<MailDataSource> getImapOrPop3OrCaldav() { if (imapOrPop3OrCaldav == null) imapOrPop3OrCaldav = new ArrayList<MailDataSource>(); return imapOrPop3OrCaldav; }
}
