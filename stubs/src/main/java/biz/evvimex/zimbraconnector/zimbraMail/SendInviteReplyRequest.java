// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class SendInviteReplyRequest implements Serializable {
	private String id;
	private Integer compNum;
	private String verb;
	private Boolean updateOrganizer;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public Integer getCompNum() { return compNum; }
	public void setCompNum(Integer compNum) { this.compNum = compNum; }
	public String getVerb() { return verb; }
	public void setVerb(String verb) { this.verb = verb; }
	public Boolean isUpdateOrganizer() { return updateOrganizer; }
	public void setUpdateOrganizer(Boolean updateOrganizer) { this.updateOrganizer = updateOrganizer; }
}
