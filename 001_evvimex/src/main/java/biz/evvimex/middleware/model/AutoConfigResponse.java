/*
 * Mail server configuration response that also carries an email address, defaulting to an empty
 * string.
 */
package biz.evvimex.middleware.model;

public class AutoConfigResponse extends ISPDBConfig{
	
	private String emailAddress = "";
	
	public void setEmailAddress(String strEmail)
	{
		emailAddress = strEmail;
	}
	public String getEmailAddress()
	{
		return emailAddress;
	}
	
}
