/*
 * Enumerates whether a mail server entry handles incoming mail, outgoing mail, or neither.
 */
package biz.evvimex.middleware.model;

public enum MailServerDirection {
	UNDEFINED, INCOMING, OUTGOING
}
