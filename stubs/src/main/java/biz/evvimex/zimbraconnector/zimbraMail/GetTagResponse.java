// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetTagResponse implements Serializable {
	private List<TagInfo> tag;
	public List<TagInfo> getTag() { if (tag == null) tag = new ArrayList<TagInfo>(); return tag; }
}
