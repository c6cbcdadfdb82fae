/*
 * Login reply marked successful by the implicit no-argument base constructor, with an asserted
 * session id and a password-reset flag.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

public class LoginResponse extends GenericResponse {

	public LoginResponse(String sessionId) {
		VNC.AssertNotNullOrEmpty(sessionId, "sessionId");

		this.SessionId = sessionId;
	}

	public String SessionId;
	public boolean PasswordResetRequired;

}
