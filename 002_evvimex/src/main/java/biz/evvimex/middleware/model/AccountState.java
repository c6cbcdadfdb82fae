/*
 * Lists the states an account can take, starting with UNDEFINED.
 */
package biz.evvimex.middleware.model;

public enum AccountState {
	UNDEFINED,
	Active,
	ActiveTemporaryPassword,
	Inactive,
	Invited,
	InvitedTimedOut,
	Onboarding,
	RecoveryAwaitingApproval,
	Deleted
	
}
