/*
 * Response listing registered email addresses, each split into its own id, a local part, and the
 * id and name of its domain, in a final list that starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class GetRegisteredEMailAddressesResponse extends GenericResponse {


	public static class RegisteredEMailAddress {

		public RegisteredEMailAddress(int addressId, String localPart, int domainId, String domainName) {
			AddressId = addressId;
			LocalPart = localPart;
			DomainId = domainId;
			DomainName = domainName;
		}

		public int AddressId;

		public String LocalPart;

		public int DomainId;

		public String DomainName;
	}

	public final List<RegisteredEMailAddress> Addresses = new ArrayList<RegisteredEMailAddress>();
}
