// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

public class SaveDraftMsg extends Msg {
	private Long autoSendTime;
	private Integer id;
	public Long getAutoSendTime() { return autoSendTime; }
	public void setAutoSendTime(Long autoSendTime) { this.autoSendTime = autoSendTime; }
	public Integer getId() { return id; }
	public void setId(Integer id) { this.id = id; }
}
