/*
 * Flat user record, with fullname and telephone at the top level.
 */
package biz.evvimex.middleware.provisioning.vncportal;

public class UpdateUser {
	public String email;
	public String fullname;
	public String telephone;
	public String username;
	public String password;
}
