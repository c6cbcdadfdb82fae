// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class GetDistributionListRequest implements Serializable {
	private DistributionListSelector dl;
	private Integer offset;
	private Integer limit;
	public DistributionListSelector getDl() { return dl; }
	public void setDl(DistributionListSelector dl) { this.dl = dl; }
	public Integer getOffset() { return offset; }
	public void setOffset(Integer offset) { this.offset = offset; }
	public Integer getLimit() { return limit; }
	public void setLimit(Integer limit) { this.limit = limit; }
}
