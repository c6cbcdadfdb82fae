// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Msg implements Serializable {
	private String su;
	private AttachmentsInfo attach;
	private MimePartInfo mp;
	private List<EmailAddrInfo> e;
	private InvitationInfo inv;
	public String getSu() { return su; }
	public void setSu(String su) { this.su = su; }
	public AttachmentsInfo getAttach() { return attach; }
	public void setAttach(AttachmentsInfo attach) { this.attach = attach; }
	public MimePartInfo getMp() { return mp; }
	public void setMp(MimePartInfo mp) { this.mp = mp; }
	public List<EmailAddrInfo> getE() { if (e == null) e = new ArrayList<EmailAddrInfo>(); return e; }
	public InvitationInfo getInv() { return inv; }
	public void setInv(InvitationInfo inv) { this.inv = inv; }
}
