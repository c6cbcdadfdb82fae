/*
 * Session details: the account, created empty and final, plus company and account ids, company
 * name and session type.
 */
package biz.evvimex.middleware.model;

public class GetSessionInfoResponse extends GenericResponse
{
    public final AccountInfo AccountDetails = new AccountInfo();
    public int CompanyId;
    public String CompanyName;
    public int AccountId;
    public String SessionType;
}
