// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import biz.evvimex.zimbraconnector.zimbra.Id;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetContactsRequest implements Serializable {
	private String l;
	private List<Id> cn;
	public String getL() { return l; }
	public void setL(String l) { this.l = l; }
	public List<Id> getCn() { if (cn == null) cn = new ArrayList<Id>(); return cn; }
}
