// Stand-in for the Zimbra SOAP client class (generated code not available).
package biz.evvimex.zimbraconnector.zimbraAdmin;

import java.io.Serializable;

public class SetPasswordRequest implements Serializable {
	private String id;
	private String newPassword;
	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getNewPassword() { return newPassword; }
	public void setNewPassword(String newPassword) { this.newPassword = newPassword; }
}
