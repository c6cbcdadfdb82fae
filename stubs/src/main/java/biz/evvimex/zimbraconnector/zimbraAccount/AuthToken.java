// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAccount;

import java.io.Serializable;

public class AuthToken implements Serializable {
	private String value;
	private Boolean verifyAccount;
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public Boolean isVerifyAccount() { return verifyAccount; }
	public void setVerifyAccount(Boolean verifyAccount) { this.verifyAccount = verifyAccount; }
}
