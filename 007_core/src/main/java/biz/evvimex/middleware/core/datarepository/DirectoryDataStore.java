/*
 * Builds, on first request, the one data store for the directory persistence unit from the site's
 * database settings and returns the same instance on later calls.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.common.SiteConfig;

import java.util.HashMap;

public class DirectoryDataStore extends NucleusDataStore {

	private static DirectoryDataStore instance;
	
	private DirectoryDataStore(String dbType,
			String hostName,
			String dbName,
			String userName,
			String password,
			HashMap<String, String> persistenceProperties)
	{
		super(dbType, hostName, dbName, userName, password, "biz.evvimex.directory-001", persistenceProperties, null);
	}
	
	public static synchronized DirectoryDataStore defaultSingletonInstance() {
		if (instance == null) {
			HashMap<String, String> props = new HashMap<String, String>();

			// Passed as persistence properties: the schema is not created automatically but is
			// validated against the mapping; the base constructor adds its own keys on top of
			// these.
			props.put("datanucleus.schema.autoCreateAll", "false");
			props.put("datanucleus.schema.validateAll", "true");
			props.put("datanucleus.generateSchema.database.mode", "create");

			
			instance =
					new DirectoryDataStore(
							SiteConfig.Database.getDBType(),
							SiteConfig.Database.getDBHost(),
							SiteConfig.Database.getDBName(),
							SiteConfig.Database.getDBUser(),
							SiteConfig.Database.getDBPassword(),
							props);
		}
		return instance;
	}
}
