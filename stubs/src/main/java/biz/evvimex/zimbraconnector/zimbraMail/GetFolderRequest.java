// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetFolderRequest implements Serializable {
	private GetFolderSpec folder;
	private Integer depth;
	private String view;
	public GetFolderSpec getFolder() { return folder; }
	public void setFolder(GetFolderSpec folder) { this.folder = folder; }
	public Integer getDepth() { return depth; }
	public void setDepth(Integer depth) { this.depth = depth; }
	public String getView() { return view; }
	public void setView(String view) { this.view = view; }
}
