/*
 * Sessioned request for finishing account recovery, carrying an authorization code.
 */
package biz.evvimex.middleware.model;

public class FinishAccountRecoveryRequest extends SessionedRequest
{
    public String AuthorizationCode;
}
