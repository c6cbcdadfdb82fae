/*
 * Generic response holding one account, created empty so it starts non-null.
 */
package biz.evvimex.middleware.model;

public class GetAccountDetailsResponse extends GenericResponse
{
    public AccountInfo Account = new AccountInfo();
}
