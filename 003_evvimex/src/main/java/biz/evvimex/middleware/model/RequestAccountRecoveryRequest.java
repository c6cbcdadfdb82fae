/*
 * Carries a full mobile number and an e-mail address on a sessioned request.
 */
package biz.evvimex.middleware.model;

public class RequestAccountRecoveryRequest extends SessionedRequest {
	public String FullMobileNumber;

	public String EMailAddress;

}
