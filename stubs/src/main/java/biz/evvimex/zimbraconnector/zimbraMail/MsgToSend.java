// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

public class MsgToSend extends Msg {
	private String did;
	private Boolean sfd;
	public String getDid() { return did; }
	public void setDid(String did) { this.did = did; }
	public Boolean isSfd() { return sfd; }
	public void setSfd(Boolean sfd) { this.sfd = sfd; }
}
