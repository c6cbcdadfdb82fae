/*
 * Carries the customer's company, name, titles, password and mobile number as plain strings on a
 * sessioned request.
 */
package biz.evvimex.middleware.model;

public class SetAccountDetailsRequestOnboarding extends SessionedRequest {
	public String CustomerCompanyName;

	public String CustomerTitle;
	public String CustomerJobTitle;
	public String CustomerFirstName;
	public String CustomerLastName;
	public String AccountPassword;
	public String MobilePhoneNumber;
}
