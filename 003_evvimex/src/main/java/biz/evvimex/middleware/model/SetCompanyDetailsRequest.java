/*
 * Carries company details in a final CompanyInfo that the constructor creates empty.
 */
package biz.evvimex.middleware.model;

public class SetCompanyDetailsRequest extends SessionedRequest {
		public final CompanyInfo CompanyDetails;

		public SetCompanyDetailsRequest() {
			CompanyDetails = new CompanyInfo();
		}
	}
