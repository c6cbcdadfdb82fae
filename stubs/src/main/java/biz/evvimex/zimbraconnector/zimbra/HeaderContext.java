// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbra;

import java.io.Serializable;

public class HeaderContext implements Serializable {
	private String authToken;
	public String getAuthToken() { return authToken; }
	public void setAuthToken(String authToken) { this.authToken = authToken; }
}
