/*
 * Sessioned request naming the domain, by id, whose registered addresses are wanted.
 */
package biz.evvimex.middleware.model;

public class GetRegisteredEMailAddressesRequest extends SessionedRequest
{
    public int DomainId;
}
