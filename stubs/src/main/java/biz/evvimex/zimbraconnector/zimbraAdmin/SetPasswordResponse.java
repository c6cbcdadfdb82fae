// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class SetPasswordResponse implements Serializable {
	private String message;
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
}
