/*
 * Lists how a login name relates to the mail address; fromString matches three placeholder tokens
 * exactly and maps anything else, null included, to UNDEFINED.
 */
package biz.evvimex.middleware.model;

public enum MailServerUserNameType {
	UNDEFINED, LOCAL_PART, DOMAIN, FULL_ADDRESS;

	public static MailServerUserNameType fromString(String text) {
		if ("%EMAILADDRESS%".equals(text))
			return FULL_ADDRESS;
		if ("%EMAILLOCALPART%".equals(text))
			return LOCAL_PART;
		if ("%EMAILDOMAIN%".equals(text))
			return DOMAIN;
		return UNDEFINED;
	}
}
