/*
 * Session-bound request describing one mail to send: sender name and address, recipient, subject,
 * and text and HTML bodies. Only the session id is checked, through the SessionedRequest
 * constructor.
 */
package biz.evvimex.middleware.model;

public class MiscSendmailRequest extends SessionedRequest {
	public String fromName;
	public String fromAddress;
	public String toAddress;
	public String subject;
	public String bodyText;
	public String bodyHtml;
	
	public MiscSendmailRequest(String sessionId, String fromName, String fromAddress, String toAddress, String subject,
			String bodyText, String bodyHtml) {
		super(sessionId);
		this.fromName = fromName;
		this.fromAddress = fromAddress;
		this.toAddress = toAddress;
		this.subject = subject;
		this.bodyText = bodyText;
		this.bodyHtml = bodyHtml;
	}
}
