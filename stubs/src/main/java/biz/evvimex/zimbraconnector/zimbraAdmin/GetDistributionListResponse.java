// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class GetDistributionListResponse implements Serializable {
	private DistributionListInfo dl;
	public DistributionListInfo getDl() { return dl; }
	public void setDl(DistributionListInfo dl) { this.dl = dl; }
}
