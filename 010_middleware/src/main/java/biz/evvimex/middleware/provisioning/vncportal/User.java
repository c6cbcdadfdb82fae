/*
 * User record with fullname and telephone nested under properties.
 */
package biz.evvimex.middleware.provisioning.vncportal;

public class User
{
	public String email;
	public String username;
	public String password;
	
	/**
	 * Set at construction, so properties is non-null on a new instance.
	 */
	public UserProperties properties = new UserProperties();
}
