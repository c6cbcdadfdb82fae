// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class FolderActionRequest implements Serializable {
	private FolderActionSelector action;
	public FolderActionSelector getAction() { return action; }
	public void setAction(FolderActionSelector action) { this.action = action; }
}
