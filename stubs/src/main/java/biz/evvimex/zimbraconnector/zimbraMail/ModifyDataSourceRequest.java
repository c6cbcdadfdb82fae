// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraMail;

import java.io.Serializable;

public class ModifyDataSourceRequest implements Serializable {
	private MailPop3DataSource pop3;
	private MailImapDataSource imap;
	public MailPop3DataSource getPop3() { return pop3; }
	public void setPop3(MailPop3DataSource pop3) { this.pop3 = pop3; }
	public MailImapDataSource getImap() { return imap; }
	public void setImap(MailImapDataSource imap) { this.imap = imap; }
}
