package biz.evvimex.middleware.core.model;

/**
 * Account Recovery Type
 */
public enum AccountRecoveryType {
	/**
	 * UNDEFINED is declared first, so it holds ordinal 0; reordering shifts every ordinal.
	 */
	UNDEFINED,
	Email,
	Sms;
}
