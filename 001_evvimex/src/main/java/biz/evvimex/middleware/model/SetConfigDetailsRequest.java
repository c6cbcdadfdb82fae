/*
 * Session-bound request carrying configuration fields as plain strings, the port included, with
 * credentials, database name and SAML provider id.
 */
package biz.evvimex.middleware.model;

public class SetConfigDetailsRequest extends SessionedRequest
{
	public String auth_token;
	public String type;
	public String protocol;
	public String port;
	public String userName;
	public String url;
	public String dbName;
	public String samlProviderId;
	public String password;
}
