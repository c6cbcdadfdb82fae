/*
 * Activation result: the generic response plus customer details, a session id and a Boolean,
 * possibly null, saying whether the code was valid.
 */
package biz.evvimex.middleware.model;

public class ActivateAccountResponse extends GenericResponse
{
    public String ExternalId;
    public String CustomerCompanyName;
    public String CustomerTitle;
    public String CustomerFirstName;
    public String CustomerLastName;
    public String CustomerMailAddress;
    public Boolean CodeIsValid;
    public String SessionId;
    public String CustomerMobileNumber;
}
