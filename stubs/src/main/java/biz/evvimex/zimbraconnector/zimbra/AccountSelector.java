// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbra;

import java.io.Serializable;

public class AccountSelector implements Serializable {
	private AccountBy by;
	private String value;
	public AccountBy getBy() { return by; }
	public void setBy(AccountBy by) { this.by = by; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
