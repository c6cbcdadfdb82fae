// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.util.ArrayList;
import java.util.List;

public class ConversationHitInfo extends ConversationSummary {
	private List<ConversationMsgHitInfo> m;
	public List<ConversationMsgHitInfo> getM() { if (m == null) m = new ArrayList<ConversationMsgHitInfo>(); return m; }
}
