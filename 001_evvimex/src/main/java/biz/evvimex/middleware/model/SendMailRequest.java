/*
 * Session-bound request carrying a user's name and mail, an enrollment link and a support mail.
 */
package biz.evvimex.middleware.model;

public class SendMailRequest extends SessionedRequest
{
	public String userName;
	public String userMail;
	public String enrollmentLink;
	public String supportMail;
}
