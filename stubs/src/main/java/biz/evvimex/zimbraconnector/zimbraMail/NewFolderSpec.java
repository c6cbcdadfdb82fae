// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class NewFolderSpec implements Serializable {
	private String name;
	private String l;
	private String view;
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getView() { return view; }
	public void setView(String view) { this.view = view; }
}
