/*
 * Lists mail protocols; upgrade maps the deprecated POP3S, IMAPS and SMTPS constants to POP3, IMAP
 * and SMTP, and returns any other value, null included, unchanged.
 */
package biz.evvimex.middleware.model;

public enum MailServerProtocol {
	UNDEFINED, IMAP, POP3, SMTP, @Deprecated POP3S, @Deprecated IMAPS, @Deprecated SMTPS;
	
	public static MailServerProtocol upgrade(MailServerProtocol protocol) {
		if (protocol == POP3S)
			return MailServerProtocol.POP3;
		if (protocol == IMAPS)
			return MailServerProtocol.IMAP;
		if (protocol == SMTPS)
			return MailServerProtocol.SMTP;
		return protocol;
	}
}
