// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class CreateFolderRequest implements Serializable {
	private NewFolderSpec folder;
	public NewFolderSpec getFolder() { return folder; }
	public void setFolder(NewFolderSpec folder) { this.folder = folder; }
}
