/*
 * A response that pairs an e-mail address and a password with a collection of mail server
 * configurations, all reached through plain getters and setters.
 */
package biz.evvimex.middleware.model;

import java.util.Collection;

public class VerifyConfigResponse extends GenericResponse
{

	private String emailAddress;
	private String password;
	private Collection<MailServerConfigView> serverConfigs;

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public Collection<MailServerConfigView> getServerConfigs()
	{
		return serverConfigs;
	}

	public void setServerConfigs(Collection<MailServerConfigView> serverConfigs)
	{
		this.serverConfigs = serverConfigs;
	}

	public VerifyConfigResponse()
	{

	}

	/**
	 * Keeps the caller's collection reference, so the caller's later changes to it show through;
	 * the password stays null until setPassword is called.
	 */
	public VerifyConfigResponse(String emailAddress, Collection<MailServerConfigView> serverConfigs) 
	{
		this.emailAddress = emailAddress;
		this.serverConfigs = serverConfigs;
	}


	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}


	
}
