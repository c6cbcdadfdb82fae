package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.NucleusDataStore;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.owncloud.oc_appconfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads and writes ownCloud app config rows, which are kept in the ownCloud database rather than
 * the default store.
 */
public class OCAppConfigGetter extends TypedKeyedRepository<oc_appconfig, String> {
	private class QueryBuilder extends TypedRepository<oc_appconfig>.BaseQueryBuilder {
		private QueryBuilder() {
			super();
		}
		public QueryBuilder addAppId(String appId) {
			addMatchValue("appid", "==", appId);
			return this;
		}
		public QueryBuilder addConfigKey(String configKey) {
			addMatchValue("configkey", "==", configKey);
			return this;
		}
	}
	public OCAppConfigGetter(DirectoryData parentFacade) {
		super(oc_appconfig.class, parentFacade);
	}
	
	/**
	 * This sends all queries, saves and the commit in this repository to the ownCloud DB.
	 */
	@Override
	protected NucleusDataStore getDataStore() {
		return ParentFacade.getOwnCloudDB();
	}
	/**
	 * These three keys are always updated together by modifyDomainToLDAPSearchLists.
	 */
	public static final String[] ConfigKeys = new String[] {"s01ldap_base","s01ldap_base_users","s01ldap_base_groups"};
	public static final String AppId = "user_ldap";

	public void addDomainToLDAPSearchLists(String domainName) {
		modifyDomainToLDAPSearchLists(domainName, true);
	}

	public void removeDomainFromLDAPSearchLists(String domainName) {
		modifyDomainToLDAPSearchLists(domainName, false);
	}

	/**
	 * Adds or removes a domain name (e.g. x.y.z) to the LDAP search domains for OwnCloud to find LDAP users and groups in multiple domains.
	 * The "LDAP search domain" will be represented as multiple lines, each representing a single "dc=x,dc=y,dc=z" string
	 * The stored lines are parsed into domain names, and the domain name is added to or removed from that list. 
	 * @param domainName the domain to add or remove (will be converted to lowercase)
	 * @param doAdd if true, add the domain to the search strings. if false, remove it if existing
	 */
	private void modifyDomainToLDAPSearchLists(String domainName, boolean doAdd) {
		VNC.AssertNotNullOrEmpty(domainName, "domainName");
		// Removal compares exactly, so it only matches a stored entry that is already lowercase.
		domainName = domainName.toLowerCase();
		Log.debug("OCAppConfig","adding domain name '"+domainName+"'");
		List<oc_appconfig> toSave = new ArrayList<oc_appconfig>();
		for (String configKey : ConfigKeys) {
			oc_appconfig configObject = getConfigObject(AppId,configKey);
			// A missing key is skipped with a warning, and the other keys are still saved.
			if (configObject != null) {
				List<String> names = domainNamesFromOCLDAPConfigString(configObject.getConfigvalue());
				if (doAdd) {
					// There is no duplicate check: adding an existing domain writes a second line.
					// List.remove drops only the first occurrence.
					names.add(domainName);
				} else {
					names.remove(domainName);
				}
				configObject.setConfigvalue(domainNamesToOCLDAPConfigString(names));
				Log.debug("OCAppConfig","setting domain list for '"+configKey+"' : "+StringUtils.join(names,","));
				toSave.add(configObject);
			} else {
				Log.warning("OCAppConfig","config object named '"+configKey+"' not found");
			}
		}
		this.save(toSave);
		// The commit happens even when toSave is empty.
		this.getDataStore().commit();
	}

	/**
	 * parses a string for OwnCloud containing multiple lines with "dc=x,dc=y,dc=z" strings into a list of the domain names (e.g. "x.y.z")
	 * @param s the string to parse
	 * @return a list of domain names
	 */
	public static List<String> domainNamesFromOCLDAPConfigString(String s) {
		List<String> result = new ArrayList<String>();
		if (StringUtils.isEmpty(s)) { return result; }
		// Both CR and LF act as separators and empty lines are dropped, so LF and CRLF text parse
		// alike.
		String[] lines = StringUtils.split(s, "\n\r");
		for (String l : lines) {
			// For example, "dc=x,dc=y,dc=z" splits to ["dc=x","y","z"]; stripping "dc=" and
			// joining gives "x.y.z". Uppercase "DC=" or spaces after commas make the line throw.
			String[] elements = StringUtils.splitByWholeSeparator(l, ",dc=");
			if (elements.length < 1 || !StringUtils.startsWith(elements[0], "dc=")) {
				throw new UnsupportedOperationException("Unable to parse line '"+l+"' in owncloud ldap domain list (element[0]='"+VNC.getFirstOrNull(elements)+"')");
			}
			elements[0] = elements[0].substring(3);
			result.add(StringUtils.join(elements, "."));
		}
		return result;
	}

	/**
	 * generates multiple lines containing "dc=x,dc=y,dc=z" strings (compatible with OwnCloud AppConfig records of appid="user_ldap" for field "configkey" in (s01ldap_base, s01ldap_base_users, s01ldap_base_groups)
	 * @param domainNames the list of domain names (e.g. aaa.bbb.ccc)
	 * @return a string for OwnCloud with one "dc=x,dc=y,dc=z" line per domain name
	 */
	public static String domainNamesToOCLDAPConfigString(Collection<String>domainNames) {
		List<String> lines = new ArrayList<String>();
		for (String n : domainNames) {
			// For example, "x.y.z" becomes "dc=x,dc=y,dc=z". Empty labels are dropped, so "x..y"
			// gives "dc=x,dc=y".
			lines.add("dc="+StringUtils.join(StringUtils.split(n, "."),",dc="));
		}
		// Lines are joined with "\n" and no trailing newline; an empty collection gives "".
		return StringUtils.join(lines,"\n");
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
	 * A missing config object yields an empty list, never null.
	 */
	public List<String> getDomainList(String appId, String configKey) {
		oc_appconfig configObject = getConfigObject(appId, configKey);
		if (configObject != null) {
			return domainNamesFromOCLDAPConfigString(configObject.getConfigvalue());
		}
		return new ArrayList<String>();
	}

	public oc_appconfig getLDAPBaseConfig() { return getConfigObject(AppId, "s01ldap_base"); }
	public oc_appconfig getLDAPBase_UsersConfig() { return getConfigObject(AppId, "s01ldap_base_users"); }
	public oc_appconfig getLDAPBase_GroupsConfig() { return getConfigObject(AppId, "s01ldap_base_groups"); }
	
	/**
	 * Missing and duplicate rows are only logged. On duplicates the first row returned by the
	 * query wins.
	 */
	public oc_appconfig getConfigObject(String appId, String configKey) {
		List<oc_appconfig> configObjects = new OCAppConfigGetter.QueryBuilder().addAppId(appId).addConfigKey(configKey).selectToList();
		if (configObjects.size()<1) {
			Log.warning("OCAppConfig","Config object '"+appId+":"+configKey+"' not found in OwnCloud DB");
			return null;
		}
		if (configObjects.size()>1) {
			Log.warning("OCAppConfig","Multiple config objects for '"+appId+":"+configKey+"' found in OwnCloud DB");
		}
		return configObjects.get(0);
	}
}
