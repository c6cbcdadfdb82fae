/*
 * Data store for the directory persistence unit, handed out as one lazily created process-wide
 * instance whose database type, host, name and credentials come from site configuration.
 */
package biz.evvimex.middleware.core.datarepository;

import biz.evvimex.middleware.core.common.SiteConfig;

import java.util.HashMap;

public class DirectoryDataStore extends NucleusDataStore {

	private DirectoryDataStore(String dbType, String dbHostName, String dbName, String dbUser, String dbPassword, HashMap<String, String> overrideSettings) {
		super(dbType, dbHostName, dbName, dbUser, dbPassword, "biz.evvimex.directory-001", overrideSettings, null);

	}

	private static DirectoryDataStore instance = null;

	/**
	 * Synchronized so that concurrent first calls build a single instance. The three schema
	 * settings are added on top of the fixed options set by NucleusDataStore; autoCreateAll off
	 * and validateAll on mean the existing schema is checked rather than created.
	 */
	public synchronized static DirectoryDataStore defaultSingletonInstance() {
		if (instance == null) {
			HashMap<String, String> overrideSettings = new HashMap<>();
			overrideSettings.put("datanucleus.schema.autoCreateAll", "false");
			overrideSettings.put("datanucleus.schema.validateAll", "true");
			overrideSettings.put("datanucleus.generateSchema.database.mode", "create");
			instance = new DirectoryDataStore(
					SiteConfig.Database.getDBType(), 
					SiteConfig.Database.getDBHost(), 
					SiteConfig.Database.getDBName(), 
					SiteConfig.Database.getDBUser(), 
					SiteConfig.Database.getDBPassword(), overrideSettings);
		}
		return instance;
	}


}
