// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import biz.evvimex.zimbraconnector.zimbra.Id;
import java.io.Serializable;

public class CreateDataSourceResponse implements Serializable {
	private Id pop3;
	private Id imap;
	public Id getPop3() { return pop3; }
	public void setPop3(Id pop3) { this.pop3 = pop3; }
	public Id getImap() { return imap; }
	public void setImap(Id imap) { this.imap = imap; }
}
