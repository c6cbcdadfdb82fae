// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DistributionListInfo implements Serializable {
	private String id;
	private String name;
	private List<String> dlm;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public List<String> getDlm() { if (dlm == null) dlm = new ArrayList<String>(); return dlm; }
}
