/*
 * Sessioned request for a page of accounts by size and number, with a search term.
 */
package biz.evvimex.middleware.model;

public class GetAccountListRequest extends SessionedRequest
{
    public int PageSize;
    public int PageNumber;
    public String SearchTerm;
}
