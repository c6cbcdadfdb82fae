// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class GetAccountResponse implements Serializable {
	private AccountInfo account;
	public AccountInfo getAccount() { return account; }
	public void setAccount(AccountInfo account) { this.account = account; }
}
