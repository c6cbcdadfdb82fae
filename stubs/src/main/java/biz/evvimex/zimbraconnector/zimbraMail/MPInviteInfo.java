// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MPInviteInfo implements Serializable {
	private List<InviteComponent> comp;
	public List<InviteComponent> getComp() { if (comp == null) comp = new ArrayList<InviteComponent>(); return comp; }
}
