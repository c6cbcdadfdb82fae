/*
 * Sessioned request picking an address as a local part on a domain given by id.
 */
package biz.evvimex.middleware.model;

public class ChooseEMailAddressRequest extends SessionedRequest
{
    public int DomainId;
    public String LocalPart;
}
