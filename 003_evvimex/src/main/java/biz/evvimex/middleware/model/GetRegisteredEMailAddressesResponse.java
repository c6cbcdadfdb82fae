/*
 * Generic response listing registered addresses; each entry keeps its own id, the local part, and
 * both the id and the name of its domain.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetRegisteredEMailAddressesResponse extends GenericResponse
{
    public static class RegisteredEMailAddress
    {
        public RegisteredEMailAddress(int addressId, String localPart, int domainId, String domainName)
        {
            this.AddressId = addressId;
            this.LocalPart = localPart;
            this.DomainId = domainId;
            this.DomainName = domainName;
        }

        public int AddressId;
        public String LocalPart;
        public int DomainId;
        public String DomainName;
    }

    /**
     * Final list, so callers add entries rather than replace it.
     */
    public final List<RegisteredEMailAddress> Addresses = new ArrayList<RegisteredEMailAddress>();
}
