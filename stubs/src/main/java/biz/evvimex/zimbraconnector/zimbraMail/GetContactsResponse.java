// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetContactsResponse implements Serializable {
	private List<ContactInfo> cn;
	public List<ContactInfo> getCn() { if (cn == null) cn = new ArrayList<ContactInfo>(); return cn; }
}
