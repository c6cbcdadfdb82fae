// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAccount;

import biz.evvimex.zimbraconnector.zimbra.AccountSelector;
import java.io.Serializable;

public class AuthRequest implements Serializable {
	private AccountSelector account;
	private String password;
	private AuthToken authToken;
	public AccountSelector getAccount() { return account; }
	public void setAccount(AccountSelector account) { this.account = account; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public AuthToken getAuthToken() { return authToken; }
	public void setAuthToken(AuthToken authToken) { this.authToken = authToken; }
}
