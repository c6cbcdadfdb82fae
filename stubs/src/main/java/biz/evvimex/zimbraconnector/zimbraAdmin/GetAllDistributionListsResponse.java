// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GetAllDistributionListsResponse implements Serializable {
	private List<DistributionListInfo> dl;
	public List<DistributionListInfo> getDl() { if (dl == null) dl = new ArrayList<DistributionListInfo>(); return dl; }
}
