/*
 * Login credentials request; the constructor checks the user name and the password with
 * VNC.AssertNotNullOrEmpty before storing either one.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

public class LoginRequest extends BaseRequest {
    public String UserName;
    public String Password;

    public LoginRequest(String UserName, String Password) {
        super();
        VNC.AssertNotNullOrEmpty(UserName, "userName");
        VNC.AssertNotNullOrEmpty(Password, "password");
        this.UserName = UserName;
        this.Password = Password;
    }
		
}
