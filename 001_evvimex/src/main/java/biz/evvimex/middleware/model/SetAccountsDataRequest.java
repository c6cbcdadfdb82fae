/*
 * Session-bound request carrying an auth token and a Zimbra id.
 */
package biz.evvimex.middleware.model;

public class SetAccountsDataRequest extends SessionedRequest
{
	public String auth_token;
	public String zimbraId;
}
