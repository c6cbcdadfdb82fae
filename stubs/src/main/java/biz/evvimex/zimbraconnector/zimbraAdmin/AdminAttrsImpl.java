// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdminAttrsImpl implements Serializable {
	private List<Attr> a;
	public List<Attr> getA() { if (a == null) a = new ArrayList<Attr>(); return a; }
}
