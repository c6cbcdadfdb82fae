/*
 * Lists the socket type of a mail server connection: plain, SSL, STARTTLS, or undefined.
 */
package biz.evvimex.middleware.model;

public enum MailServerSocketType {
	UNDEFINED, PLAIN, SSL, STARTTLS
}
