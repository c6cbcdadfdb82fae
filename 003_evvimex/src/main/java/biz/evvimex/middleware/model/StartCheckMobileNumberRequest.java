/*
 * Carries one mobile number string on a sessioned request.
 */
package biz.evvimex.middleware.model;

public class StartCheckMobileNumberRequest extends SessionedRequest {
	public String MobileNumber;

	
	public StartCheckMobileNumberRequest() {
	}
}
