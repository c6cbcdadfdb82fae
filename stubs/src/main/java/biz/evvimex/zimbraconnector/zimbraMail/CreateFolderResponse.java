// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateFolderResponse implements Serializable {
	private Folder folder;
	public Folder getFolder() { return folder; }
	public void setFolder(Folder folder) { this.folder = folder; }
}
