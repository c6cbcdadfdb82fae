/*
 * Lazily creates one data store for the owncloud persistence unit, only when site configuration
 * marks the OwnCloud DB as configured, and otherwise returns null.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.common.SiteConfig;

import java.util.HashMap;
import java.util.Map;

public class OwnCloudDB extends NucleusDataStore {
	
	private static OwnCloudDB instance;
	
	private OwnCloudDB(String dbType,
			String hostName,
			String dbName,
			String userName,
			String password,
			Map<String,String> persistenceProperties)
	{
		super(dbType, hostName, dbName, userName, password, "owncloud", persistenceProperties, null);
	}
	
	public static synchronized OwnCloudDB defaultSingletonInstanceIfConfigured() {
		// While no instance exists the configuration is checked again on each call, so null is
		// returned every time it is unconfigured.
		if (instance == null && SiteConfig.OwnCloudDB.isConfigured()) {
			HashMap<String, String> props = new HashMap<String, String>();
			// Mixed-case identifiers keep table and column names as mapped instead of changing
			// their case.
			props.put("datanucleus.identifier.case", "MixedCase");

			instance =
					new OwnCloudDB(
							SiteConfig.OwnCloudDB.getDBType(),
							SiteConfig.OwnCloudDB.getDBHost(),
							SiteConfig.OwnCloudDB.getDBName(),
							SiteConfig.OwnCloudDB.getDBUser(),
							SiteConfig.OwnCloudDB.getDBPassword(),
							props);
		}
		return instance;
	}
}
