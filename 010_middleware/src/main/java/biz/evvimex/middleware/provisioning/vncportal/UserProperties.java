/*
 * Holds the fullname and telephone values nested under a User.
 */
package biz.evvimex.middleware.provisioning.vncportal;

public class UserProperties
{
	public String fullname;
	public String telephone;
}
