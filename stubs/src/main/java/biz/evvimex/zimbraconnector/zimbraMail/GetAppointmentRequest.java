// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class GetAppointmentRequest implements Serializable {
	private String id;
	private Boolean includeContent;
	private Boolean includeInvites;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Boolean isIncludeContent() { return includeContent; }
	public void setIncludeContent(Boolean includeContent) { this.includeContent = includeContent; }
	public Boolean isIncludeInvites() { return includeInvites; }
	public void setIncludeInvites(Boolean includeInvites) { this.includeInvites = includeInvites; }
}
