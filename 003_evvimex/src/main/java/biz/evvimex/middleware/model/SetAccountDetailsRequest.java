/*
 * Carries account details plus password and invite flags; the final AccountDetails field holds
 * either a new empty AccountInfo or the one passed in, stored as given.
 */
package biz.evvimex.middleware.model;

public class SetAccountDetailsRequest extends SessionedRequest {
		public final AccountInfo AccountDetails;
		public boolean SetTemporaryPassword;
		public boolean InviteIfCreated;
		public String InviteEMailAddress;

		public SetAccountDetailsRequest() {
			AccountDetails = new AccountInfo();
		}
		
		public SetAccountDetailsRequest(AccountInfo accountInfo) {
			this.AccountDetails = accountInfo;
		}
	}
