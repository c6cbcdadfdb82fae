// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAccount;

import java.io.Serializable;

public class AuthResponse implements Serializable {
	private String authToken;
	public String getAuthToken() { return authToken; }
	public void setAuthToken(String authToken) { this.authToken = authToken; }
}
