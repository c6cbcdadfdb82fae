// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Folder implements Serializable {
	private String id;
	private String uuid;
	private String name;
	private String l;
	private String view;
	private String f;
	private String absFolderPath;
	private List<Folder> folderOrLinkOrSearch;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getUuid() { return uuid; }
	public void setUuid(String uuid) { this.uuid = uuid; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public String getView() { return view; }
	public void setView(String view) { this.view = view; }
	public String getF() { return f; }
	public void setF(String f) { this.f = f; }
	public String getAbsFolderPath() { return absFolderPath; }
	public void setAbsFolderPath(String absFolderPath) { this.absFolderPath = absFolderPath; }
	public List<Folder> getFolderOrLinkOrSearch() { if (folderOrLinkOrSearch == null) folderOrLinkOrSearch = new ArrayList<Folder>(); return folderOrLinkOrSearch; }
}
