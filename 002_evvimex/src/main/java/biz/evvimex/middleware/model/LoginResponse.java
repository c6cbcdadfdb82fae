/*
 * Successful login response whose session id is checked by VNC.AssertNotNullOrEmpty;
 * PasswordResetRequired starts as false.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

public class LoginResponse extends GenericResponse {
    public String SessionId;
    public boolean PasswordResetRequired;
    
    public LoginResponse(String SessionId){
    	super();
    	VNC.AssertNotNullOrEmpty(SessionId, "sessionId");
        this.SessionId = SessionId;
    }
	
}
