// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchResponse implements Serializable {
	private List<Object> hitOrCOrM;
	public List<Object> getHitOrCOrM() { if (hitOrCOrM == null) hitOrCOrM = new ArrayList<Object>(); return hitOrCOrM; }
}
