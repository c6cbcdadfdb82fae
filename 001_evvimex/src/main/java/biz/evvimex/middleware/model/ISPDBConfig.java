/*
 * Collects mail server configurations. addServerConfig keeps at most one entry per protocol, while
 * setServerConfig swaps in a whole collection without that check.
 */
package biz.evvimex.middleware.model;

import java.util.ArrayList;
import java.util.Collection;

public class ISPDBConfig extends BaseModel {

	private Collection<MailServerConfigView> serverConfigs = new ArrayList<>();

	public ISPDBConfig() {}

	public Collection<MailServerConfigView> getAllServerConfigs()
	{
		return serverConfigs;
	}
	
	public boolean addServerConfig(MailServerConfigView serverConfig)
	{
		boolean added = true;

		for(MailServerConfigView config: serverConfigs)
		{
			// Compares by reference the protocols each getter returns; a second config with the
			// same protocol returns false and leaves the first in place.
			if(config.getProtocol() == serverConfig.getProtocol())
			{ 
				added = false;
				break;
			}
		}
		
		if(added)
		{
			serverConfigs.add(serverConfig);
		}
		
		return added;
	}
	
	public void setServerConfig(Collection<MailServerConfigView> serverConfigs)
	{
		this.serverConfigs = serverConfigs;
	}
}
