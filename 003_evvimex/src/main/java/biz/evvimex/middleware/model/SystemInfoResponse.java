/*
 * A response with the product name, allowed mobile country codes, support sender address and
 * mobile number format.
 */
package biz.evvimex.middleware.model;

	public class SystemInfoResponse extends GenericResponse {
		public String ProductName;
		public String[] MobileNumberAllowedCountryCodes;
		public String SupportFormSenderAddress;
		public String MobileNumberFormat;
	}
