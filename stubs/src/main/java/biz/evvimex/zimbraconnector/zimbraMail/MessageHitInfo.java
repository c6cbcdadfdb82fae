// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

public class MessageHitInfo extends MessageInfo {
	private String tn;
	public String getTn() { return tn; }
	public void setTn(String tn) { this.tn = tn; }
}
