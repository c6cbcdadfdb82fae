/*
 * Sessioned request carrying mail credentials and flags choosing which server directions to
 * detect.
 */
package biz.evvimex.middleware.model;

public class AutoConfigRequest extends SessionedRequest
{
    public String emailAddress;
    public String password;
    public boolean detectIncoming;
    public boolean detectOutgoing;
}
