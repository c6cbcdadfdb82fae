// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class TagActionRequest implements Serializable {
	private ActionSelector action;
	public ActionSelector getAction() { return action; }
	public void setAction(ActionSelector action) { this.action = action; }
}
