/*
 * Carries a domain name, a flag to register it as new, and the owner's postal address, e-mail and
 * country code fields.
 */
package biz.evvimex.middleware.model;

	public class UseExternalDomainRequest extends SessionedRequest {
		public String DomainName;
		public boolean RegisterNewDomain;

		public String Owner_Address_line1;
		public String Owner_Address_line2;
		public String Owner_City;
		public String Owner_PostalCode;
		public String Owner_Email_Address;
		public String Owner_Country_Code;
	}
