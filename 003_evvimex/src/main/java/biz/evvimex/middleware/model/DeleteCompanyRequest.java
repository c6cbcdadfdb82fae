/*
 * Sessioned request for deleting a company, carrying an authorization code.
 */
package biz.evvimex.middleware.model;

public class DeleteCompanyRequest extends SessionedRequest
{
    public String AuthCode;
}
