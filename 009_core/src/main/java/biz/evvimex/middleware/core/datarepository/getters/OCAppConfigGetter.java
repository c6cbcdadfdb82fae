/*
 * Reads and edits key/value rows of the OwnCloud app configuration table, using the OwnCloud
 * database store instead of the default one. Three keys of the user_ldap app each hold a
 * newline-separated list of LDAP base DNs, and the static parsers turn such a list into dotted
 * domain names and back. Adding or removing a domain loads each of those rows, rewrites its list,
 * saves the changed rows together and commits the store. getConfigObject is the single lookup
 * behind every getter, returning the first matching row or null.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.NucleusDataStore;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.owncloud.oc_appconfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class OCAppConfigGetter extends TypedKeyedRepository<oc_appconfig,String> {

	public OCAppConfigGetter(DirectoryData parent) {
		super(oc_appconfig.class, parent);
	}
	
	/**
	 * Overridden so every query, save and commit in this class goes to the OwnCloud database.
	 */
	@Override
	protected NucleusDataStore getDataStore() {
		return ParentFacade.getOwnCloudDB();
	}
	
	private class QueryBuilder extends BaseQueryBuilder {
		public QueryBuilder addAppId(String value) {
			addMatchValue("appid","==",value);
			return this;
		}
		public QueryBuilder addConfigKey(String value) {
			addMatchValue("configkey","==",value);
			return this;
		}
	} 
	
	
	/**
	 * The rows whose values modifyDomainToLDAPSearchLists rewrites; a missing row is logged and
	 * skipped, not created.
	 */
	public static final String[] ConfigKeys = new String[] {
		"s01ldap_base",
		"s01ldap_base_users",
		"s01ldap_base_groups",
	};
	public static final String AppId = "user_ldap";
	
	public void addDomainToLDAPSearchLists(String domainName) {
		modifyDomainToLDAPSearchLists( domainName, true );
	}
	public void removeDomainFromLDAPSearchLists(String domainName) {
		modifyDomainToLDAPSearchLists( domainName, false );
	}
	private void modifyDomainToLDAPSearchLists(String domainName, boolean add) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");
		// Lowercased before the list edit; add appends even when the domain is already listed, and
		// remove drops only the first exact string match.
		domainName = domainName.toLowerCase();
		
		Log.debug("OCAppConfig", "adding domain name '" + domainName + "'");
		List<oc_appconfig> applyList = new ArrayList<oc_appconfig>();
		for(String configKeyI: ConfigKeys) {
			oc_appconfig configObject = getConfigObject(AppId, configKeyI);
			if(configObject != null) {
				List<String> domains = domainNamesFromOCLDAPConfigString( configObject.getConfigvalue() );
				
				if(add) domains.add( domainName );
				else domains.remove( domainName );
				
				configObject.setConfigvalue( domainNamesToOCLDAPConfigString( domains ) );
				
				Log.debug("OCAppConfig", "setting domain list for '" + configKeyI + "' : " + StringUtils.join(domains, ","));
				
				applyList.add( configObject );
			} else {
				Log.warning("OCAppConfig", "config object named '" + configKeyI + "' not found");
			}
		}
		// All changed rows are saved in one call, then committed explicitly on the OwnCloud store.
		save( applyList );
		getDataStore().commit();
	}
	
	/**
	 * Turns each line like "dc=example,dc=com" into "example.com": splitting on ",dc=" gives
	 * ["dc=example", "com"], the first part loses its "dc=" prefix and the parts are joined with
	 * dots; null or empty input gives an empty list.
	 */
	public static List<String> domainNamesFromOCLDAPConfigString(String ocListString) {
		List<String> ret = new ArrayList<String>();
		if(StringUtils.isEmpty( ocListString )) return ret;
		 
		// Both \n and \r count as separators and empty tokens are dropped, so CRLF endings and
		// blank lines add no entries.
		for(String lineI: StringUtils.split(ocListString,"\n\r")) {
			String[] element = StringUtils.splitByWholeSeparator( lineI, ",dc=");
			// One line without a leading "dc=" aborts the whole parse with an exception instead of
			// being skipped.
			if(element.length < 1 || !StringUtils.startsWith( element[0], "dc=")) {
				throw new UnsupportedOperationException("Unable to parse line '" + lineI + "' in owncloud ldap domain list " +
						"(element[0]='" + VNC.getFirstOrNull( element ) + "')");
			}
			element[0] = element[0].substring( 3 );
			final String domainNameI = StringUtils.join(element, ".");
			ret.add(domainNameI);
		}
		return ret;
	} 
	
	/**
	 * Inverse of the parser: "example.com" becomes "dc=example,dc=com", lines are joined with \n,
	 * and an empty collection yields an empty string.
	 */
	public static String domainNamesToOCLDAPConfigString(Collection<String> domainNames) {
		List<String> ret = new ArrayList<String>();
		for(String domainI: domainNames) {
			String retI = "dc=" + StringUtils.join(
				StringUtils.split(domainI, ".")
				, ",dc=");
			ret.add( retI );
		}
		return StringUtils.join(ret,"\n");
	}
	
	public List<String> getLDAPBaseDomains() {
		return getDomainList(AppId, "s01ldap_base");
	}
	public List<String> getLDAPUsersBaseDomains() {
		return getDomainList(AppId, "s01ldap_base_users");
	}
	public List<String> getLDAPGroupsBaseDomains() {
		return getDomainList(AppId, "s01ldap_base_groups");
	}
	/**
	 * A missing row gives an empty, modifiable list instead of null.
	 */
	public List<String> getDomainList(String appId, String configKey) {
		oc_appconfig config = getConfigObject(appId, configKey);
		if(config != null) 
			return domainNamesFromOCLDAPConfigString( config.getConfigvalue() );
		return new ArrayList<String>();
	}
	
	public oc_appconfig getLDAPBaseConfig() {
		return getConfigObject(AppId, "s01ldap_base");
	}
	public oc_appconfig getLDAPBase_UsersConfig() {
		return getConfigObject(AppId, "s01ldap_base_users");
	}
	public oc_appconfig getLDAPBase_GroupsConfig() {
		return getConfigObject(AppId, "s01ldap_base_groups");
	}
	/**
	 * Duplicate rows are only logged; the first row in query order is returned.
	 */
	public oc_appconfig getConfigObject(String appId, String configKey) {
		List<oc_appconfig> finds = new QueryBuilder().addAppId( appId ).addConfigKey( configKey ).selectToList();
		if(finds.size() < 1) {
			Log.warning("OCAppConfig", "Config object '" + appId + ":" + configKey  
					 + "' not found in OwnCloud DB");
			return null;
		}
		if(finds.size() > 1) {
			Log.warning("OCAppConfig", "Multiple config objects for '" + appId + ":" + configKey  
				 + "' found in OwnCloud DB");
		}
		return finds.get( 0 );
	}
	
}
