/*
 * Session-bound request carrying an auth token, an account's name, contact, status and password
 * fields, and a final group list that starts empty.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.List;

public class SetIDMAccountDetailsRequest extends SessionedRequest
{
	public String auth_token;
	public String uid;
	public String sn;
	public String givenName;
	public String userName;
	public String displayName;
	public String telephoneNumber;
	public String mail;
	public String alternateMail;
	public String password;
	public String accountStatus;
	public final List<VNCGroup> groups  = new ArrayList<VNCGroup>();
}
