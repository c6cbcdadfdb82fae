/*
 * Sessioned request carrying the validation code for a mobile number check.
 */
package biz.evvimex.middleware.model;

public class FinishCheckMobileNumberRequest extends SessionedRequest
{
    public String ValidationCode;
}
