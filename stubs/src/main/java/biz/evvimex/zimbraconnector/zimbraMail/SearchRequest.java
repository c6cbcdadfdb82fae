// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class SearchRequest implements Serializable {
	private String query;
	private String types;
	private Integer limit;
	private String resultMode;
	private Boolean warmup;
	private Long calExpandInstStart;
	private Long calExpandInstEnd;
	public String getQuery() { return query; }
	public void setQuery(String query) { this.query = query; }
	public String getTypes() { return types; }
	public void setTypes(String types) { this.types = types; }
	public Integer getLimit() { return limit; }
	public void setLimit(Integer limit) { this.limit = limit; }
	public String getResultMode() { return resultMode; }
	public void setResultMode(String resultMode) { this.resultMode = resultMode; }
	public Boolean isWarmup() { return warmup; }
	public void setWarmup(Boolean warmup) { this.warmup = warmup; }
	public Long getCalExpandInstStart() { return calExpandInstStart; }
	public void setCalExpandInstStart(Long calExpandInstStart) { this.calExpandInstStart = calExpandInstStart; }
	public Long getCalExpandInstEnd() { return calExpandInstEnd; }
	public void setCalExpandInstEnd(Long calExpandInstEnd) { this.calExpandInstEnd = calExpandInstEnd; }
}
