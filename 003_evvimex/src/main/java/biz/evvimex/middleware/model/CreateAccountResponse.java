/*
 * Generic response adding the activation code and a message for a failed invitation notice.
 */
package biz.evvimex.middleware.model;

public class CreateAccountResponse extends GenericResponse
{
    public String AccountActivationCode;
    public String InvitationNotificationErrorMessage;
}
