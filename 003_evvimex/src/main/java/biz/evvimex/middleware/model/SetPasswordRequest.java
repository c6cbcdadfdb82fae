/*
 * Carries one new password string on a sessioned request.
 */
package biz.evvimex.middleware.model;

public class SetPasswordRequest extends SessionedRequest {
	public String NewPassword;

}
