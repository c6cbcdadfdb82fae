/*
 * Creates the OwnCloudDB store once, and only when SiteConfig reports it configured. It uses the
 * owncloud persistence unit, MixedCase identifiers and no user object. While unconfigured, each
 * call returns null and checks the configuration again, so a later call can still create it. The
 * synchronized static method builds at most one instance.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.common.SiteConfig;

import java.util.HashMap;
import java.util.Map;

public class OwnCloudDB extends NucleusDataStore
{
/////////////////////
// Static
/////////////////////	
	
	private static OwnCloudDB instance;
	
	synchronized public static OwnCloudDB defaultSingletonInstanceIfConfigured()
	{	
		if (instance == null && SiteConfig.OwnCloudDB.isConfigured())
		{
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("datanucleus.identifier.case", "MixedCase");
			instance = new OwnCloudDB( 	SiteConfig.OwnCloudDB.getDBType(), 
										SiteConfig.OwnCloudDB.getDBHost(), 
										SiteConfig.OwnCloudDB.getDBName(), 
										SiteConfig.OwnCloudDB.getDBUser(), 
										SiteConfig.OwnCloudDB.getDBPassword(),
										properties);
			
		}
		
		return instance;
	}	
	
/////////////////////
// Constructors
/////////////////////	

	private OwnCloudDB
			  (	
				String dbType, String dbHost, String dbName, String dbUser, String dbPass,
				Map<String,String> properties
			  )
	{
		super(dbType, dbHost, dbName, dbUser, dbPass, "owncloud", properties, null);
	}
	
}
