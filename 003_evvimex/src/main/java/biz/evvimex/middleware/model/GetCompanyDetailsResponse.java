/*
 * Generic response holding company details, created empty rather than null.
 */
package biz.evvimex.middleware.model;

public class GetCompanyDetailsResponse extends GenericResponse
{
    public CompanyInfo CompanyDetails = new CompanyInfo();
}
