/*
 * Login request holding a user name and password, each passed through the not-null-or-empty
 * assertion before being stored.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

public class LoginRequest extends BaseRequest {

    public LoginRequest(String userName, String password) {
        VNC.AssertNotNullOrEmpty(userName, "userName");
        VNC.AssertNotNullOrEmpty(password, "password");

        this.UserName = userName;
        this.Password = password;
    }

    public String UserName;
    public String Password;
}
