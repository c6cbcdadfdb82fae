// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAccount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetIdentitiesResponse implements Serializable {
	private List<Identity> identity;
	public List<Identity> getIdentity() { if (identity == null) identity = new ArrayList<Identity>(); return identity; }
}
