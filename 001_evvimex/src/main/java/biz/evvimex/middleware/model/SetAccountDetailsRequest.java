/*
 * Session-bound request to store account details, defaulting to a fresh AccountInfo, with flags
 * for a temporary password and an invitation email.
 */
package biz.evvimex.middleware.model;

public class SetAccountDetailsRequest extends SessionedRequest {

	public SetAccountDetailsRequest() {
		this.AccountDetails = new AccountInfo();
	}

	public SetAccountDetailsRequest(AccountInfo data) {
		this.AccountDetails = data;
	}

	public final AccountInfo AccountDetails;

	public boolean SetTemporaryPassword;

	public boolean InviteIfCreated;

	public String InviteEMailAddress;
}
