/*
 * Reads the site's key=value configuration file from a fixed path under /etc/clouddirectory into
 * one shared Properties object, and serves typed lookups from it through nested classes grouped by
 * subsystem. Every file-backed getter goes through getStringOrNull, which loads the file lazily
 * under the class lock, so values come from the shared object on each call rather than being
 * cached by callers. The OrThrow, OrDefault and OrNull helper variants decide what a missing or
 * unparseable entry turns into. Several nested classes instead keep values that callers set at
 * runtime through static setters. Loading the class validates the mandatory entries once and then
 * drops the parsed file, and the JICOFO whitelist drops it again periodically so edits to the file
 * are picked up.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.EMailParts;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.dataaccess.OwnCloud;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.dataaccess.swisscomSMS.SMSService;
import biz.evvimex.middleware.core.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.io.Charsets;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

/**
 * The purpose of this class is to read and process configuration
 * settings for this site from a local configuration file that is
 * expected to reside on the local file system.
 */
public class SiteConfig
{
	//------------------------------- Section: public constants
	public static final String ConfigDirectory = "/etc/clouddirectory";
	public static final String ConfigFileName = "clouddird.cf";
	/**
	 * Built at class initialization, e.g. /etc/clouddirectory/clouddird.cf where the separator is
	 * '/'; the static block at the end of the class opens this path, so it must stay after this
	 * declaration, because static initializers run in textual order.
	 */
	public static final String ConfigFullName = ConfigDirectory + SystemUtils.FILE_SEPARATOR + ConfigFileName;


	/**
	 * Parsed content of the config file, or null while it has not been read or after it was
	 * dropped to force a re-read; the lookup and reset paths read and replace it under the
	 * SiteConfig.class lock, which is also the lock a static synchronized method takes.
	 */
	private static Properties mainconf;


	/**
	 * Cause _mainconfig to be read, if it has not been read yet.
	 *
	 * Reads are synchronized on the class so no config file will ever be read twice concurrently.
	 */
	@SuppressWarnings("all")
	public static final synchronized void loadConfigFile()
	{
		// A non-null value means a successful read already happened, so repeated lookups cost no
		// file I/O until something resets the field to null.
		if(mainconf!=null)
			return; 


		try {
			// Loading into a local object and publishing it only after load() returns means a
			// failed or partial read leaves mainconf null, so the next lookup retries the file
			// instead of using half-parsed entries.
			Properties loaded = new Properties();
			try (FileInputStream fis = new FileInputStream(ConfigFullName))
			{
				// The file is decoded as UTF-8 through a Reader; Properties.load(InputStream)
				// would assume ISO-8859-1 instead.
				try (InputStreamReader isr = new InputStreamReader(fis,StandardCharsets.UTF_8))
				{				
					loaded.load(isr);
				}
			}
			mainconf = loaded;
		}
		catch(Exception ex)
		{
			// Any failure, such as a missing file or a malformed escape sequence, is logged and
			// rethrown unchecked with the path in the message, so every file-backed getter can
			// surface a RuntimeException from here.
			String errMsg = "Error loading global config '(" + ConfigFullName + ") : " + ex.getMessage();

			Log.error("SiteConfig",errMsg);
			throw new RuntimeException(errMsg,ex);
		}
	}


	/**
	 * Central lookup for all file-backed getters: it returns null when the key is absent, while a
	 * key written with an empty value comes back as the empty string.
	 */
	private static String getStringOrNull(String name)
	{
		VNC.AssertNotNullOrEmpty(name, "name");
		String result;
		// Load and read happen under one lock because getJicofoIpWhitelist sets mainconf to null
		// under the same lock; without it the field could be cleared between loadConfigFile() and
		// getProperty() and the lookup would fail with a NullPointerException.
		synchronized (SiteConfig.class)
		{
			loadConfigFile();

			result = mainconf.getProperty(name);
		}
		return result;
	}


	private static String getStringOrThrow(String name)
	{
		// Only a missing key counts as an error here; an entry present with an empty value passes
		// and is returned as "".
		String result = getStringOrNull(name);
		if (result==null)
		{
			throw new RuntimeException(ConfigFullName + " : missing mandatory config entry with name '" + name + "'");
		}
		return result;
	}


	/**
	 * The default applies only to an absent key; an empty value in the file is returned as is, so
	 * "productName=" yields "" rather than the product default.
	 */
	private static String getStringOrDefault(String name, String defaultValue)
	{
		String result = getStringOrNull(name);
		if (result==null)
		{
			return defaultValue;
		}
		else
		{
			return result;
		}
	}


	private static Integer getIntOrNull(String name)
	{
		// The parser's result is passed through unchanged, so a null here stands both for a
		// missing key and for a value VNC.tryParseInt rejects; callers cannot tell the two apart.
		return VNC.tryParseInt(getStringOrNull(name));
	}


	private static int getIntOrThrow(String name)
	{
		// Two distinct failures: getStringOrThrow reports a missing key, and a null from
		// VNC.tryParseInt on a present value is reported as not a valid integer; e.g.
		// "tucows.domainAPI.serverPort=abc" fails the second check.
		Integer i = VNC.tryParseInt(getStringOrThrow(name));
		if (i==null)
			throw new RuntimeException(ConfigFullName +  " : value with name '" + name + "' is not a valid integer number.");
		return i.intValue();
	}


	private static int getIntOrDefault(String name, int defaultValue)
	{
		// Unlike getIntOrThrow, a present but unparseable value silently falls back to the
		// default, e.g. "userInvitation.validityHours=three" gives 72 from
		// getInvitationValidityHours().
		Integer i = VNC.tryParseInt(getStringOrNull(name));
		if (i==null)
			return defaultValue;
		return i.intValue();
	}


	private static Long getLongOrNull(String name)
	{
		return VNC.tryParseLong(getStringOrNull(name));
	}


	private static long getLongOrThrow(String name)
	{
		// Same two-step check as getIntOrThrow, with VNC.tryParseLong deciding what counts as a
		// valid long; the Long is unboxed on return.
		Long l = VNC.tryParseLong(getStringOrThrow(name));
		if (l==null)
			throw new RuntimeException(ConfigFullName +  " : value with name '" + name + "' is not a valid long number.");
		return l;
	}


	private static long getLongOrDefault(String name, long defaultValue)
	{
		// Mirrors getIntOrDefault: a missing key and an unparseable value both give defaultValue.
		Long i = VNC.tryParseLong(getStringOrNull(name));
		if (i==null)
			return defaultValue;
		return i.longValue();
	}


	private static Boolean getBoolOrNull(String name)
	{
		return VNC.tryParseBool(getStringOrNull(name));
	}


	private static boolean getBoolOrThrow(String name)
	{
		// Same two-step check as getIntOrThrow, except that the value must be one VNC.tryParseBool
		// accepts.
		Boolean l = VNC.tryParseBool(getStringOrThrow(name));
		if (l==null)
			throw new RuntimeException(ConfigFullName +  " : value with name '" + name + "' is not a valid long number.");
		return l;
	}


	private static boolean getBoolOrDefault(String name, boolean defaultValue)
	{
		// Any value VNC.tryParseBool does not accept gives defaultValue, as does a missing key.
		Boolean i = VNC.tryParseBool(getStringOrNull(name));
		if (i==null)
			return defaultValue;
		return i.booleanValue();
	}


	/**
	 * All five database settings are mandatory; each getter looks its key up again on every call,
	 * and AssertMandatorySettingsPresent touches each of them during class initialization.
	 */
	public static class Database
	{
		public static final String	getDBType()		{ return getStringOrThrow("db.type");		}
		public static final String	getDBHost()		{ return getStringOrThrow("db.host");		}
		public static final String	getDBName()		{ return getStringOrThrow("db.name");		}
		public static final String	getDBUser()		{ return getStringOrThrow("db.user");		}
		public static final String	getDBPassword()	{ return getStringOrThrow("db.password");	}
	}
	//------------------------------- Section end: static properties




	//------------------------------- Section: public Classes
	/**
	 * WAMP configuration class.
	 */
	public static class WAMPSettings
	{
		/**
		 * Port number of the WAMP service.
		 */
		public static final Integer getPort() { return getIntOrNull("wamp.port");		}


		/**
		 * The host name or IP address that this server uses
		 * to expose its WAMP service.
		 */
		public static final String getBindHost() { return getStringOrDefault("wamp.host", "localhost"); }

		public static final String getPath() { return getStringOrDefault("wamp.path", ""); }

	}

	/**
	 * Optional second database: each getter returns null for a missing key, and isConfigured()
	 * decides whether the set as a whole is usable.
	 */
	public static class OwnCloudDB
	{
		public static final String	getDBType() 	 { return getStringOrNull("owncloud.db.type");	  	 }
		public static final String	getDBHost() 	 { return getStringOrNull("owncloud.db.host");     	 }
		public static final String	getDBName()		 { return getStringOrNull("owncloud.db.name"); 	 }
		public static final String	getDBUser()		 { return getStringOrNull("owncloud.db.user"); 	 }
		public static final String	getDBPassword()	 { return getStringOrNull("owncloud.db.password");	 }

		public static boolean isConfigured(){
			// StringUtils.isNotEmpty rejects both null and "", so one missing or blank-valued key
			// of the five makes the whole set unconfigured; each getter triggers its own config
			// lookup.
			if(StringUtils.isNotEmpty(getDBType()) &&
					StringUtils.isNotEmpty(getDBHost()) &&
					StringUtils.isNotEmpty(getDBName()) &&
					StringUtils.isNotEmpty(getDBUser()) &&
					StringUtils.isNotEmpty(getDBPassword())
					)
				return true;
			return false;
		}
	}

	public static class OwnCloudWebDAV
	{
		public static final String	getWebdavUrl() 	 			{ return getStringOrNull("owncloud.webdav.url");}

		/**
		 * Callers get null, not an invalid object, whenever OwnCloud.AccessConfig.isValid()
		 * rejects what was built from owncloud.webdav.url, which is itself null when the key is
		 * absent.
		 */
		public static OwnCloud.AccessConfig getConfig()
		{
			OwnCloud.AccessConfig ownCloudAccessConfig = new OwnCloud.AccessConfig(getWebdavUrl());

			if (ownCloudAccessConfig.isValid())
				return ownCloudAccessConfig;
			else
				return null;
		}
	}


	/**
	 * Mixes two sources: protocol, host, port and admin credentials live in static fields that
	 * start null and are filled by the setters, while the service paths and the WSDL template come
	 * from the config file on each call.
	 */
	public static class Zimbra
	{
		private static String zimbraProtocol;
		private static String zimbraHost;
		private static Integer zimbraPort;
		private static String adminUserName;
		private static String adminPassword;

		/**
		 * Replaces all five runtime values at once; passing null for one clears that field.
		 */
		public static void setZimbraConfig(String zimbraPr, String zimbraH, Integer port, String username, String password) 
		{
			Zimbra.zimbraProtocol = zimbraPr;
			Zimbra.zimbraHost = zimbraH;
			Zimbra.zimbraPort = port;
			Zimbra.adminUserName = username;
			Zimbra.adminPassword = password;

		}

		public static final void setZimbraProtocol(String zimbraPr){
			Zimbra.zimbraProtocol = zimbraPr;
		}

		public static final void setZimbraHost(String zimbraH){
			Zimbra.zimbraHost = zimbraH;
		}

		public static final void setZimbraPort(Integer port){
			Zimbra.zimbraPort = port;
		}

		public static final void setAdminUserName(String username){
			Zimbra.adminUserName = username;
		}

		public static final void setAdminUserPassword(String password){
			Zimbra.adminPassword = password;
		}

		public static final String 	getZimbraProtocol()			 { return zimbraProtocol; };
		public static final String 	getZimbraHost()             { return zimbraHost; };
		public static final Integer 	getZimbraPort()         	 { return zimbraPort; };
		public static final String	getZimbraUserName()     	 { return adminUserName; };
		public static final String	getZimbraAdminPassword()     { return adminPassword; };
		public static final String	getZimbraServiceHome()		 { return getStringOrNull("zimbra.serviceHome"); }
		public static final String	getZimbraServiceUpload()	 { return getStringOrNull("zimbra.serviceUpload"); }


		public static final String	getZimbraWSDL()
		{
			// The default template carries %zimbra.protocol% and %zimbra.host% placeholders, and a
			// configured zimbra.wsdl value may use them too.
			String result = getStringOrDefault("zimbra.wsdl", "%zimbra.protocol%://%zimbra.host%/service/wsdl/ZimbraService.wsdl");
			if (result!=null && getZimbraProtocol()!=null && getZimbraHost()!=null)
			{
				result = 
						result
						.replace("%zimbra.protocol%", getZimbraProtocol())
						.replace("%zimbra.host%", getZimbraHost());
			}
			return result;

		}

		/**
		 * Combines the runtime fields with the file-backed paths and WSDL, and returns null unless
		 * ZimbraInstance.AccessConfig.isValid() accepts the combination, so callers must check for
		 * null before connecting.
		 */
		public static ZimbraInstance.AccessConfig getConfig()
		{
			ZimbraInstance.AccessConfig zimbraConfig = 
					new ZimbraInstance.AccessConfig(
							SiteConfig.Zimbra.getZimbraProtocol(), 
							SiteConfig.Zimbra.getZimbraHost(), 
							SiteConfig.Zimbra.getZimbraPort(), 
							SiteConfig.Zimbra.getZimbraUserName(), 
							SiteConfig.Zimbra.getZimbraAdminPassword(), 
							SiteConfig.Zimbra.getZimbraServiceHome(), 
							SiteConfig.Zimbra.getZimbraServiceUpload(), 
							SiteConfig.Zimbra.getZimbraWSDL());

			if (zimbraConfig.isValid())
				return zimbraConfig;
			else
				return null;
		}
	}


	/**
	 * All SMS entries are optional; getTokenExpireSeconds() gives 0 and getUrl() the public API
	 * base when their keys are absent.
	 */
	public static class SwisscomSMSAPI
	{
		public static final String	getMessageSenderNumber()  { return getStringOrNull("swisscom.smsapi.messageSenderNumber"); }
		public static final String	getTokenClientId()        { return getStringOrNull("swisscom.smsapi.tokenClientId");		 }
		public static final String	getMessageClientId()      { return getStringOrNull("swisscom.smsapi.messageClientId");		 }
		public static final int		getTokenExpireSeconds()   { return getIntOrDefault("swisscom.smsapi.tokenExpireSeconds",0);	 }
		public static final String	getUrl()                  { return getStringOrDefault("swisscom.smsapi.url", "https://api.swisscom.com");	 }

		/**
		 * Only the two client ids and the sender number go into the access object; the URL and the
		 * token expiry stay available through their own getters. Missing keys are passed on as
		 * null.
		 */
		public static SMSService.AccessConfig getConfig()
		{
			return new SMSService.AccessConfig(
					SiteConfig.SwisscomSMSAPI.getTokenClientId(),
					SiteConfig.SwisscomSMSAPI.getMessageClientId(),
					SiteConfig.SwisscomSMSAPI.getMessageSenderNumber());
		}
	}


	/**
	 * Runtime holder filled through its setters; nothing here is read from the config file, so
	 * each getter returns null until the matching setter has run.
	 */
	public static class RedmineProAPI
	{
		private static String redmineUrl;
		private static String username;
		private static String password;
		private static String redmineAPIKey;

		/**
		 * Sets URL, user and password together but leaves the API key as it was; the key has its
		 * own setter.
		 */
		public static void setRedmineConfig(String redmineurl, String redmineUser, String rmPassword){
			RedmineProAPI.redmineUrl = redmineurl;
			RedmineProAPI.username = redmineUser;
			RedmineProAPI.password = rmPassword;
		}

		public static final void setRedmineURL(String redmineurl){
			RedmineProAPI.redmineUrl = redmineurl;
		}

		public static final void setUsername(String redmineUser){
			RedmineProAPI.username = redmineUser;
		}

		public static final void setPassword(String rmPassword){
			RedmineProAPI.password = rmPassword;
		}

		public static final void setRedmineAPIKey(String key){
			RedmineProAPI.redmineAPIKey = key;
		}

		public static final String		getRedmineURL()	{ return RedmineProAPI.redmineUrl;		}
		public static final String		getUsername()   { return RedmineProAPI.username; 	}
		public static final String		getPassword()   { return RedmineProAPI.password; 	}
		public static final String		getRedmineAPIKey()  { return RedmineProAPI.redmineAPIKey; 	}
	}

	/**
	 * Runtime holder like RedmineProAPI: values exist only after setOpenDjConfig or the individual
	 * setters have been called.
	 */
	public static class OpenDjAPI
	{
		private static String uri;
		private static String username;
		private static String password;

		public static void setOpenDjConfig(String openDjUri, String openDjUsername, String openDjPassword){
			OpenDjAPI.uri = openDjUri;
			OpenDjAPI.username = openDjUsername;
			OpenDjAPI.password = openDjPassword;
		}

		public static final void setOpenDjUrl(String openDjUri){
			OpenDjAPI.uri = openDjUri;
		}

		public static final void setUsername(String openDjUsername){
			OpenDjAPI.username = openDjUsername;
		}

		public static final void setPassword(String openDjPassword){
			OpenDjAPI.password = openDjPassword;
		}

		public static final String		getOpenDjURL()	{ return OpenDjAPI.uri;		}
		public static final String		getUsername()   { return OpenDjAPI.username; 	}
		public static final String		getPassword()   { return OpenDjAPI.password; 	}
	}

	/**
	 * Runtime holder like OpenDjAPI; getters return null until the setters run.
	 */
	public static class OpenIDMAPI
	{
		private static String uri;
		private static String username;
		private static String password;

		public static void setOpenIDMConfig(String openIDMUri, String openIDMUsername, String openIDMPassword){
			OpenIDMAPI.uri = openIDMUri;
			OpenIDMAPI.username = openIDMUsername;
			OpenIDMAPI.password = openIDMPassword;
		}

		public static final void setOpenIDMUrl(String openIDMUri){
			OpenIDMAPI.uri = openIDMUri;
		}

		public static final void setUsername(String openIDMUsername){
			OpenIDMAPI.username = openIDMUsername;
		}

		public static final void setPassword(String openIDMPassword){
			OpenIDMAPI.password = openIDMPassword;
		}

		public static final String		getOpenIDMURL()	{ return OpenIDMAPI.uri;		}
		public static final String		getUsername()   { return OpenIDMAPI.username; 	}
		public static final String		getPassword()   { return OpenIDMAPI.password; 	}
	}
	
	/**
	 * Runtime holder; URL, user name and password are null until set.
	 */
	public static class PloneAPI {
		private static String url;
		private static String username;
		private static String password;

		public static void setPloneConfig(String ploneUrl, String ploneUsername, String plonePassword){
			PloneAPI.url = ploneUrl;
			PloneAPI.username = ploneUsername;
			PloneAPI.password = plonePassword;
		}

		public static final void setPloneURL(String ploneUrl){
			PloneAPI.url = ploneUrl;
		}

		public static final void setPloneUserName(String plone_username){
			PloneAPI.username = plone_username;
		}

		public static final void setPlonePassword(String plonePassword){
			PloneAPI.password = plonePassword;
		}

		public static final String		getPloneURL()	{ return PloneAPI.url;		}
		public static final String		getPloneUserName()     { return PloneAPI.username; 	}
		public static final String		getPlonePassword() { return PloneAPI.password; 	}

	}
	
	/**
	 * Runtime holder; nothing is read from the config file.
	 */
	public static class OwncloudAPI {
		private static String url;
		private static String username;
		private static String password;

		public static void setOwncloudConfig(String owncloudUrl, String owncloudUsername , String owncloudPassword){
			OwncloudAPI.url = owncloudUrl;
			OwncloudAPI.username = owncloudUsername ;
			OwncloudAPI.password = owncloudPassword;
		}

		public static final void setOwncloudAPIURL(String owncloudUrl){
			OwncloudAPI.url = owncloudUrl;
		}

		public static final void setOwncloudAPIUserName(String owncloudUsername){
			OwncloudAPI.username = owncloudUsername;
		}

		public static final void setOwncloudAPIPassword(String owncloudPassword){
			OwncloudAPI.password = owncloudPassword;
		}

		public static final String		getOwncloudAPIURL()	{ return OwncloudAPI.url;		}
		public static final String		getOwncloudAPIUserName()     { return OwncloudAPI.username; 	}
		public static final String		getOwncloudAPIPassword() { return OwncloudAPI.password; 	}

	}
	
	

	/**
	 * Runtime holder; saml_provider is an Integer so it can stay null while no provider id has
	 * been set.
	 */
	public static class OdooAPI {
		private static String url;
		private static String username;
		private static String password;
		private static String db;
		private static Integer saml_provider;

		public static void setOdooConfig(String odooUrl, String odooUsername, String odooPassword, String odoo_db, Integer odoo_saml_provider){
			OdooAPI.url = odooUrl;
			OdooAPI.username = odooUsername;
			OdooAPI.password = odooPassword;
			OdooAPI.db = odoo_db;
			OdooAPI.saml_provider = odoo_saml_provider;
		}

		public static final void setOdooURL(String odooUrl){
			OdooAPI.url = odooUrl;
		}

		public static final void  setOdooUserName(String odooUsername){
			OdooAPI.username = odooUsername;
		}

		public static final void  setOdooPassword(String odooPassword){
			OdooAPI.password = odooPassword;
		}

		public static final void setOdooDBName(String odoo_db){
			OdooAPI.db = odoo_db;
		}

		public static final void setOdooSamlProviderId(Integer odoo_saml_provider){
			OdooAPI.saml_provider = odoo_saml_provider;
		}

		public static final String		getOdooURL()	{ return OdooAPI.url;		}
		public static final String		getOdooUserName()     { return OdooAPI.username; 	}
		public static final String		getOdooPassword() { return OdooAPI.password; 	}
		public static final String 		getOdooDBName(){return OdooAPI.db;}
		public static final Integer 		getOdooSamlProviderId(){return OdooAPI.saml_provider;}
	}

	/**
	 * Both credentials are optional lookups and come back null when absent.
	 */
	public static class MiddlewareAdmin
	{
		public static final String	getMiddlewareUsername() 	{ return getStringOrNull("middleware.admin.username");		}
		public static final String	getMiddlewarePassword() 	{ return getStringOrNull("middleware.admin.password");		}
	}

	/**
	 * Group and service names are optional; only the provisioning password key is mandatory and
	 * throws when missing, and the token duration is null when absent or not an integer.
	 */
	public static class ProvisioningGroupsInfo
	{
		public static final String	getVncMailGroupName() 	{ return getStringOrNull("group.vncmail.name");		}
		public static final String	getVncProjectGroupName() 	{ return getStringOrNull("group.vncproject.name");		}
		public static final String	getVncPortalGroupName() 	{ return getStringOrNull("group.vncportal.name");		}
		public static final String	getVncErpGroupName() 	{ return getStringOrNull("group.vncerp.name");		}
		public static final String	getVncSafeGroupName() 	{ return getStringOrNull("group.vncsafe.name");		}
		public static final String	getVncTalkGroupName() 	{ return getStringOrNull("group.vnctalk.name");		}
		public static final String	getOpenIDMName() 	{ return getStringOrNull("vnc.openidm.name");		}
		public static final String	getOpenDJName() 	{ return getStringOrNull("vnc.opendj.name");		}
		public static final Integer	getProvisioningAuthTokenTime() 	{ return getIntOrNull("provisioning.authtoken.duration");		}
		public static final String	getProvisioningPasswordKey() 	{ return getStringOrThrow("provisioning.password.key");		}

	}

	/**
	 * Mail templates and links for notification mails; each entry is optional, so any getter may
	 * return null and callers must handle a missing subject or body.
	 */
	public static class directoryMailConfig
	{
		public static final String	getDirectoryMailSubject() 	{ return getStringOrNull("directory.mail.subject");}
		public static final String	getDirectoryMailCC() 	{ return getStringOrNull("directory.mail.cc");}
		public static final String	getDirectoryMailTextBody() 	{ return getStringOrNull("directory.mail.textBody");}
		public static final String	getDirectoryMailHtmlBody() 	{ return getStringOrNull("directory.mail.htmlBody");}
		public static final String	getDirectoryUserManualLink() 	{ return getStringOrNull("directory.user.manual.link");}
		public static final String	getOdooMailSubject() 	{ return getStringOrNull("odoo.mail.subject");}
		public static final String	getOdooMailCC() 	{ return getStringOrNull("odoo.mail.cc");}
		public static final String	getOdooMailTextBody() 	{ return getStringOrNull("odoo.mail.textBody");}
		public static final String	getOdooMailHtmlBody() 	{ return getStringOrNull("odoo.mail.htmlBody");}
		public static final String	getOdooUserManualLink() 	{ return getStringOrNull("odoo.user.manual.link");}
		public static final String	getOwncloudMailSubject() 	{ return getStringOrNull("owncloud.mail.subject");}
		public static final String	getOwncloudMailCC()         	 { return getStringOrNull("owncloud.mail.cc");}
		public static final String	getOwncloudMailTextBody()       { return getStringOrNull("owncloud.mail.textBody");}
		public static final String	getOwncloudMailHtmlBody()       { return getStringOrNull("owncloud.mail.htmlBody");}
		public static final String	getOwncloudZimletURL()      { return getStringOrNull("owncloud.zimlet.url");}
		public static final String	getPloneMailSubject() 	{ return getStringOrNull("plone.mail.subject");}
		public static final String	getPloneMailCC() 	{ return getStringOrNull("plone.mail.cc");}
		public static final String	getPloneMailTextBody() 	{ return getStringOrNull("plone.mail.textBody");}
		public static final String	getPloneMailHtmlBody() 	{ return getStringOrNull("plone.mail.htmlBody");}
		public static final String	getPloneUserManualLink() 	{ return getStringOrNull("plone.user.manual.link");}
		public static final String	getZimbraMailSubject() 	{ return getStringOrNull("zimbra.mail.subject");}
		public static final String	getZimbraMailCC()         	 { return getStringOrNull("zimbra.mail.cc");}
		public static final String	getZimbraMailTextBody()       { return getStringOrNull("zimbra.mail.textBody");}
		public static final String	getZimbraMailHtmlBody()       { return getStringOrNull("zimbra.mail.htmlBody");}
		public static final String	getRedmineMailSubject() 	{ return getStringOrNull("redmine.mail.subject");}
		public static final String	getRedmineMailCC() 	{ return getStringOrNull("redmine.mail.cc");}
		public static final String	getRedmineMailTextBody() 	{ return getStringOrNull("redmine.mail.textBody");}
		public static final String	getRedmineMailHtmlBody() 	{ return getStringOrNull("redmine.mail.htmlBody");}
		public static final String	getRedmineEnglishViewLink() 	{ return getStringOrNull("redmine.english.view.link");}
		public static final String	getRedmineGermanViewLink() 	{ return getStringOrNull("redmine.german.view.link");}
		public static final String	getRedmineUrl() 	{ return getStringOrNull("redmine.url");}
		public static final String	getGithubUrl() 	{ return getStringOrNull("github.url");}
		public static final String	getUserDetailsChangeMailSubject() 	{ return getStringOrNull("update.user.detail.mail.subject");}
		public static final String	getUserDetailsChangeMailCC() 	{ return getStringOrNull("update.user.detail.mail.cc");}
		public static final String	getUserDetailsChangeMailTextBody() 	{ return getStringOrNull("update.user.detail.mail.textBody");}
		public static final String	getUserDetailsChangeMailHtmlBody() 	{ return getStringOrNull("update.user.detail.mail.htmlBody");}
		public static final String	getStatusChangeMailSubject() 	{ return getStringOrNull("status.change.mail.subject");}
		public static final String	getStatusChangeMailCC() 	{ return getStringOrNull("status.change.mail.cc");}
		public static final String	getStatusActiveMailTextBody() 	{ return getStringOrNull("status.active.mail.textBody");}
		public static final String	getStatusActiveMailHtmlBody() 	{ return getStringOrNull("status.active.mail.htmlBody");}
		public static final String	getStatusInactiveMailTextBody() 	{ return getStringOrNull("status.inactive.mail.textBody");}
		public static final String	getStatusInactiveMailHtmlBody() 	{ return getStringOrNull("status.inactive.mail.htmlBody");}
		public static final String 	getEnrollmentMailSubject(){ return getStringOrNull("enrollment.mail.subject");}
		public static final String 	getEnrollmentReminderSubject(){ return getStringOrNull("enrollment.mail.reminder.subject");}
		public static final String 	getEnrollmentUserMapTextBody() { return getStringOrNull("enrollment.user.map.textBody");}
		public static final String 	getEnrollmentUserMapHtmlBody() { return getStringOrNull("enrollment.user.map.htmlBody");}
		public static final String 	getEnrollmentUserDeleteTextBody() { return getStringOrNull("enrollment.user.delete.textBody");}
		public static final String 	getEnrollmentUserDeleteHtmlBody() { return getStringOrNull("enrollment.user.delete.htmlBody");}
		public static final String 	getEnrollmentServerDownSubject(){ return getStringOrNull("enrollment.server.down.subject");}
		public static final String	getEnrollmentServerDownTextBody() 	{ return getStringOrNull("enrollment.server.down.textBody");}
		public static final String	getEnrollmentServerDownHtmlBody() 	{ return getStringOrNull("enrollment.server.down.htmlBody");}
		public static final String 	getEnrollmentMailFormName(){ return getStringOrNull("enrollment.mail.fromName");}
		public static final String 	getEnduserEnrollmentUrl(){ return getStringOrNull("enduser.enrollment.url");}
		public static final String 	getSupportMailAddress(){return getStringOrNull("support.mailAddress");}
		public static final String 	getVNCDirectoryUrl(){return getStringOrNull("vncdirectory.url");}

	}

	/**
	 * Domain API settings are all mandatory and getServerPort() also throws on a non-integer
	 * value; AssertMandatorySettingsPresent does not check these, so a missing entry shows up only
	 * on first use.
	 */
	public static class TucowsDomainAPI
	{
		public static final int		getServerPort()    	{ return getIntOrThrow("tucows.domainAPI.serverPort");	}
		public static final String	getServerHost()    	{ return getStringOrThrow("tucows.domainAPI.serverHost");	}
		public static final String	getUserName()   	{ return getStringOrThrow("tucows.domainAPI.userName");	}
		public static final String	getUserPassword()	{ return getStringOrThrow("tucows.domainAPI.userPassword");	}
		public static final String	getApiKey()         { return getStringOrThrow("tucows.domainAPI.apiKey");	}
	}
	//------------------------------- Section end: public Classes




	public static class Settings
	{
		/**
		 * Mandatory, and checked at class initialization by AssertMandatorySettingsPresent.
		 */
		public static final String	getDefaultSharedDomainName()	{ return getStringOrThrow("domains.defaultShared.name"); }
		public static final String	ProductName()					{ return getStringOrDefault("productName", "VNCdirectory"); }
		public static final String	MobileNumberFormat()			{ return getStringOrDefault("mobileNumberFormat", "999 999 99 99"); }
		public static final int		getInvitationValidityHours()	{ return getIntOrDefault("userInvitation.validityHours",72);  }

		/**
		 * Kept as a raw string so AssertMandatorySettingsPresent can check that the key exists
		 * without splitting it.
		 */
		private static final String MobileNumberCountryCodesString() { return getStringOrThrow("mobileNumbers.allowedCountryCodes");}
		public static final String[] MobileNumberCountryCodes() 
		{ 
			// Splits on commas without trimming, and String.split drops trailing empty strings:
			// "41,49," gives ["41","49"], while "41, 49" gives ["41"," 49"] with a leading space.
			return MobileNumberCountryCodesString().split(",");
		}

		public static final String VNCTalk_auth_cookie_domain() {return getStringOrNull("vnctalk.authcookie.domainname");}

		public static final String getAutoConfigISPDBUrl() { return getStringOrDefault("autoconfig.ispdb.url", "https://autoconfig.thunderbird.net/v1.1/"); }

		public static final String getGeocodingUrl() { return getStringOrDefault("geocoding.url", "http://maps.googleapis.com/maps/api/geocode/json"); }


		/**
		 * Cached whitelist, published as a whole by one volatile write in createJicofoWhitelist;
		 * null means it must be built.
		 */
		private static volatile Set<String> jicofoWhitelist = null;
		/**
		 * Epoch milliseconds of the last successful build; starts at 0.
		 */
		private static volatile long jicofoWhitelistReadAt;
		/**
		 * Reload interval in seconds, read from the file on first use and then kept for the life
		 * of the class, so a later edit to jicofo.whitelist.reload.interval has no effect even
		 * after the file is re-read.
		 */
		private static Integer jicofoWhitelistReloadInterval = null;
		/**
		 * Get the JICOFO whitelist (a set of IP addresses), that is defined
		 * by a comma separated list of host names and IP addresses in the
		 * configuration option 'jicofo.caller.host.whitelist'.
		 */
		public static final Set<String> getJicofoIpWhitelist() 
		{
			// we need to check for the defined expired period before we return the cached version.
			Set<String> whitelist = jicofoWhitelist;
			// Fast path without locking: the volatile set is copied to a local first, and
			// staleness is readAt plus the interval in milliseconds, e.g. a set read at time T
			// with the default 300 seconds expires at T + 300000.
			long obsolteAt = jicofoWhitelistReadAt+(getJicofoWhitelistReloadInterval()*1000);
			if (whitelist == null || System.currentTimeMillis()>obsolteAt)
			{
				// Both conditions are checked again under the lock because another thread may have
				// rebuilt the set meanwhile, and readAt is written after the set is published, so
				// a fast-path reader can see a fresh set with an old timestamp; the re-check
				// prevents a second rebuild.
				synchronized (Settings.class)
				{			
					obsolteAt = jicofoWhitelistReadAt+(getJicofoWhitelistReloadInterval()*1000);
					if (
							jicofoWhitelist != null && // do not reset, if we didnt run through the createJicofoWhitelist() to his point
							System.currentTimeMillis()>obsolteAt)
					{
						// Dropping mainconf together with the set makes the next lookup re-read
						// the file; SiteConfig.class is taken inside Settings.class, the same
						// nesting that createJicofoWhitelist produces through getStringOrThrow.
						jicofoWhitelist = null;
						synchronized (SiteConfig.class)
						{
							mainconf = null; // force reload of config file to pick up possible config changes!
						}
						Log.debug("SiteConfig.Settings.getJicofoIPWhitelist()", "JICOFO whitelist is obsolete - re-reading ...");
					}

					// The timestamp is set only after a successful build; if createJicofoWhitelist
					// throws, for instance because the whitelist key is missing, the set stays
					// null and the next call tries again.
					if (jicofoWhitelist == null)
					{
						createJicofoWhitelist();
						jicofoWhitelistReadAt = System.currentTimeMillis();
					}
					whitelist = jicofoWhitelist;
				}
			}

			return whitelist;
		}



		/**
		 * @return the interval in seconds in which the Jicofo whitelist should be reread
		 */
		public static final int getJicofoWhitelistReloadInterval()
		{
			if (jicofoWhitelistReloadInterval == null)
					jicofoWhitelistReloadInterval = getIntOrDefault("jicofo.whitelist.reload.interval", 300);
			return jicofoWhitelistReloadInterval;
		}


		/**
		 * Include A and AAAA DNS records from within the JICOFO whitelist
		 * so the whitelist can be validated against either IPv4 or IPv6
		 * addresses.
		 */
		private static final String[] DNS_ATTRIBUTES = { "A", "AAAA" };



		/**
		 * Builds a fresh set in a local variable that shadows the field and assigns the field only
		 * at the end, so readers see either the previous value or the finished set, never a
		 * half-filled one.
		 */
		private static void createJicofoWhitelist()
		{
			Set<String> jicofoWhitelist = new HashSet<String>();

			for (String addr : getStringOrThrow("jicofo.caller.host.whitelist").split(","))
			{
				try
				{
					// Empty pieces, such as the one between two adjacent commas, are skipped; a
					// piece of only spaces is not empty here and is resolved after trimming.
					if(!StringUtils.isEmpty(addr))
					{
						// An IP literal is parsed without a lookup; a host name is resolved and
						// only the first address getByName returns is added here, so the DNS query
						// below adds the remaining A and AAAA records.
						InetAddress ia = InetAddress.getByName(addr.trim());

						// add the parsed host or IP:
						jicofoWhitelist.add(ia.getHostAddress());
						Log.debug("SiteConfig.Settings.getJICOFOWhitelist()", "added to whitelist: '" + addr + "' as " + ia.getHostAddress());

						// we are a bit careful here, because DNS might throw lots of exceptions.
						try 
						{							
							// Uses the JNDI DNS provider through a dns: URL; for an entry given as
							// an IP literal, getHostName() first tries a reverse lookup and falls
							// back to the address text when that yields no name.
							InitialDirContext idc = new InitialDirContext();
							Attributes attributes = idc.getAttributes("dns:/" + ia.getHostName(), DNS_ATTRIBUTES); 

							NamingEnumeration<? extends Attribute> recordEnumerator = attributes.getAll();
							while (recordEnumerator.hasMore())
							{
								Attribute attr = recordEnumerator.next();
								// Each record value is an address string that getByName parses
								// back, so IPv4 and IPv6 entries land in the set in
								// getHostAddress() form, the same form as the address added above.
								for (int recordIndex = 0; recordIndex<attr.size(); recordIndex++)
								{
									InetAddress recordAddress = InetAddress.getByName( (String) attr.get(recordIndex) );
									jicofoWhitelist.add(recordAddress.getHostAddress());
									Log.debug("SiteConfig.Settings.getJICOFOWhitelist()", "added " + attr.getID() +  " record to whitelist: " + recordAddress.getHostAddress());
								}
							}
							recordEnumerator.close();
						} 
						catch (NamingException nx)
						{
							// ignore
						}
					}
				}
				catch (UnknownHostException x)
				{
					// An entry that cannot be resolved is logged and skipped while the rest of the
					// list is still processed; this also catches an UnknownHostException from
					// parsing a DNS record, after the entry's own address was already added.
					Log.warning("SiteConfig.Settings.getJICOFOWhitelist()", "UnknownHostException: " + addr);
				}
			}
			// Single volatile write publishing the complete set, replacing whatever the field
			// held.
			Settings.jicofoWhitelist = jicofoWhitelist;
		}


		
		
		
		//------------------------------- Section: onboarding & auth token settings
		private static final String defaultTokenText = "%TOKEN% is your code for %PRODUCTNAME%";

		/** The token text that is used in the SMS message for fulfilling onboarding requests */
		public static final String	getMessageText_Onboarding()		 { return getStringOrDefault( "onboarding.authtoken.messageText",	defaultTokenText).replace("%PRODUCTNAME%", SiteConfig.Settings.ProductName()); }

		/** The token type, i.e. how the token is generated and the characters it consists of */
		public static final String	getTokenType_Onboarding()	 	 { return getStringOrDefault( "onboarding.authtoken.tokenType",	 	"SHORT_ALPHANUMERIC"); }

		/** The length of onboarding authtokens */
		public static final int		getAuthTokenLength_Onboarding()  { return getIntOrDefault(	  "onboarding.authtoken.length",		4);	}
		
		
		
		/** The token text that is used in the SMS message for account recovery */

		public static final String	getMessageText_Recovery()		 { return getStringOrDefault( "recovery.authtoken.messageText",		defaultTokenText).replace("%PRODUCTNAME%",SiteConfig.Settings.ProductName()); }

		/** The token type, i.e. how the token is generated and the characters it consists of (same values as in getTokenType_Onboarding() apply) */
		public static final String	getTokenType_Recovery()			 { return getStringOrDefault( "recovery.authtoken.tokenType",		"SHORT_ALPHANUMERIC"); }

		/** The length of authtokens for account recovery */
		public static final int		getAuthTokenLength_Recovery()    { return getIntOrDefault(	  "recovery.authtoken.length",			6);	}

		/** The token text that is used in the SMS message for company delete confirmation */
		public static final String	getMessageText_DeleteCompany()	 { return getStringOrDefault( "deleteCompany.authtoken.messageText",  defaultTokenText).replace("%PRODUCTNAME%",SiteConfig.Settings.ProductName()); }

		/** The token type, i.e. how the token is generated and the characters it consists of (same values as in getTokenType_Onboarding() apply) */
		public static final String	getTokenType_DeleteCompany()		 { return getStringOrDefault( "deleteCompany.authtoken.tokenType",		"SHORT_ALPHANUMERIC"); }

		/** The length of authtokens for company deletion */
		public static final int		getAuthTokenLength_DeleteCompany()    { return getIntOrDefault(	  "deleteCompany.authtoken.length",			4);	}
		//------------------------------- Section end: onboarding & auth token



		public static final int sessionTimeoutSeconds()
		{
			return getIntOrDefault("sessionTimeoutSeconds", 3600); // default to 1 hour
		}

		public static final String OnboardingURL()       { return getStringOrThrow("onboardingURL").replace("%PRODUCTURL%", ProductURL());	}
		/**
		 * Same substitution, but onlineHelpURL is not checked at class initialization, so its
		 * absence shows up only on the first call.
		 */
		public static final String OnlineHelpURL()       { return getStringOrThrow("onlineHelpURL").replace("%PRODUCTURL%", ProductURL());	}
		public static final String	ProductURL()         { return getStringOrThrow("productURL");									}

		public static final String ProductHostName()
		{
			try {
				return new URI(ProductURL()).getHost();
			}
			catch(URISyntaxException usx)
			{
				// A productURL that is not valid URI syntax, such as one containing a space, is
				// rethrown as whatever VNC.toRuntimeException builds from the parse error.
				throw VNC.toRuntimeException(usx);
			}
		}

		/**
		 * Same %PRODUCTURL% substitution as OnboardingURL; eawURL is mandatory and checked at
		 * class initialization.
		 */
		public static final String	EAW_URL()            { return getStringOrThrow("eawURL").replace("%PRODUCTURL%", ProductURL());						}
		public static final String	SupportFormSenderAddress() {return getStringOrThrow("supportForm.senderAddress");}

		/**
		 * Mandatory when called, but not part of AssertMandatorySettingsPresent, so a missing
		 * entry fails only here.
		 */
		public static final String ConferenceBaseURL() {return getStringOrThrow("conference.base.url");}
	}


	
	
	/**
	 * Groups the outgoing mail settings; the two mail-config instances are created when this class
	 * is initialized, and their constructors only store a key prefix and a display name without
	 * reading the file.
	 */
	public static class Notification
	{
		public static final InvitedUserNotificationMailConfig InvitedUserNotification = new InvitedUserNotificationMailConfig();
		public static final    WelcomeEmailConfig                      WelcomeEMail = new      WelcomeEmailConfig();

		
		
		
		/**
		 * Various email notification properties
		 */
		public static class EMail
		{
			public static final String FromAddress() { return getStringOrThrow("notification.email.fromAddress"); }
			public static final String RelayServer() { return getStringOrThrow("notification.email.relayServer"); }
			/**
			 * The default is applied before %PRODUCTNAME% is replaced, so a configured
			 * "%PRODUCTNAME% Team" with productName unset gives "VNCdirectory Team".
			 */
			public static final String FromName()    { return getStringOrDefault("notification.email.fromName","VNCdirectory").replace("%PRODUCTNAME%", Settings.ProductName()); }
		}


		public static class InvitedUserNotificationMailConfig extends MultiPartEmailConfig {
			public InvitedUserNotificationMailConfig(){
				// Keys are read under this prefix, e.g. notification.invitedUser.subjectTemplate
				// and notification.invitedUser.bodyTemplateDirectory; the name appears only in
				// error messages.
				super("notification.invitedUser", "Invitation email");
			}
		}
		public static class  WelcomeEmailConfig extends MultiPartEmailConfig {
			public WelcomeEmailConfig(){
				super("notification.welcomeEmail", "Welcome email");
			}
		}
		
		
		
		/**
		 * A helper class for building a multipart email from a subject and
		 * a body template directory.
		 */
		private static class MultiPartEmailConfig
		{
			/**
			 * Key prefix shared by the subject and body directory entries; fixed at construction.
			 */
			private final String ConfigPrefix;
			/**
			 * Human-readable label used in readFile error messages.
			 */
			private final String Name;

			
			
			public MultiPartEmailConfig(String configPrefix, String name)
			{
				VNC.AssertNotNullOrEmpty(configPrefix, "configPrefix");
				VNC.AssertNotNullOrEmpty(name, "name");

				ConfigPrefix = configPrefix;
				Name = name;
			}

			
			
			/**
			 * Get the subject line for this email type
			 */
			public final String Subject()
			{
				// Read on each call and mandatory, e.g. notification.welcomeEmail.subjectTemplate
				// for the welcome mail.
				return getStringOrThrow(ConfigPrefix + ".subjectTemplate");
			}


			public final String BodyTemplateDirectory()
			{
				// Mandatory; getEMailParts resolves a relative value against the config directory.
				return getStringOrThrow(ConfigPrefix + ".bodyTemplateDirectory");
			}


			/**
			 * Throws a runtime exception unless the email configuration is valid.
			 */
			public final void AssertConfigured()
			{
				// Builds the whole mail and discards it, so a missing key, a missing directory or
				// a directory without an index file throws here; the body files are read from disk
				// each time this runs.
				getEMailParts();
			}


			/**
			 * Get the actual content of the email - based on the configuration settings in the site config file (e.g., body template directory).
			 */
			public final EMailParts getEMailParts()
			{
				// The subject is read first, so a missing subject key fails before the directory
				// is examined.
				String subject = Subject();

				String index_txt  = null;
				String index_html = null;

				// FilenameUtils.concat appends a relative value to /etc/clouddirectory, e.g.
				// "invite" becomes "/etc/clouddirectory/invite", while an absolute value is used
				// as given.
				File dir = new File(FilenameUtils.concat(SiteConfig.ConfigDirectory, BodyTemplateDirectory()));
				if (!dir.isDirectory()) {
					throw new RuntimeException ("'" + BodyTemplateDirectory() + "' does not exist or is not a directory");
				}

				ArrayList<File> inlineFiles = new ArrayList<File>();

				// A null directory filter means subdirectories are not searched, so only files
				// directly in the template directory take part; index.txt and index.html are
				// matched regardless of case and read as the plain and HTML bodies, and every
				// other file is passed along as an inline file.
				for (Iterator<File> it = FileUtils.iterateFiles(dir, TrueFileFilter.INSTANCE, null); it.hasNext(); /**/)
				{
					File f = it.next();
					// If two files differ only in case, such as index.txt and INDEX.TXT on a
					// case-sensitive file system, the one visited last wins, and the visiting
					// order is not defined.
					if (       "index.txt" .equalsIgnoreCase(     f.getName()))      index_txt = readFile(f);
					else if (  "index.html".equalsIgnoreCase(     f.getName()))      index_html= readFile(f);
					else 																inlineFiles.add( f     );
				}

				// Either body alone is enough; the one not found stays null in the EMailParts.
				if (index_txt==null && index_html==null)
				{ 
					throw new RuntimeException("The directory specified as " + ConfigPrefix + ".bodyTemplateDirectory (currently '" + BodyTemplateDirectory() + "') must at least contain a file named 'index.html' or 'index.txt' for the email body.");
				}

				// Arguments are subject, HTML body, text body and inline files, with null for the
				// last parameter.
				return new EMailParts(subject, index_html, index_txt, inlineFiles, null);
			}



			private final String readFile(File f)
			{
				// Files come from the directory listing, so this check fails only if a file
				// vanished after being listed.
				if (!f.exists()) throw new IllegalArgumentException(Name + " body template file '" + f.getAbsoluteFile() + "' does not exist.");
				try {
					// Bodies are decoded as UTF-8; read errors become IllegalArgumentException
					// carrying the mail's display name and absolute path.
					String indexTxtContent = FileUtils.readFileToString(f, Charsets.UTF_8);
					return indexTxtContent;
				}
				catch (IOException iox) {
					throw new IllegalArgumentException("Unable to read " + Name + " body template file '" + f.getAbsoluteFile() + "' : " + iox.getMessage());
				}
			}
		}
		
		
		public static class PasswordResetNotification
		{
			public static final String getSMSTextForNewPassword(String newPassword)
			{
				// The product name is substituted before the password, so a password that happens
				// to contain %PRODUCTNAME% stays literal; template "Your new %PRODUCTNAME%
				// password: %PASSWORD%" with defaults and password "Ab3x" gives "Your new
				// VNCdirectory password: Ab3x".
				return getStringOrThrow("notification.passwordReset.smsTemplate")
					   .replace ("%PRODUCTNAME%",Settings.ProductName())
					   .replace ("%PASSWORD%"   ,newPassword);
			}
		}
		
	}

	

	/**
	 * Validation reads each mandatory value and lets the first failure propagate as an exception;
	 * it covers only the entries listed below, so keys such as conference.base.url or the domain
	 * API settings are checked only when used.
	 */
	public static void AssertMandatorySettingsPresent()
	{

		// The following lines read all crucial mandatory config settings - and if
		// a mandatory setting is missing, a RuntimeException will be thrown.
		// If you add additional mandatory settings, please add them here, also.
		// Otherwise, you increase the propablity of a total breakdown due to
		// a missing config setting.
		
		//-- "DB" Config
		Database.getDBHost();
		Database.getDBName();
		Database.getDBPassword();
		Database.getDBType();
		Database.getDBUser();


		//-- "Domains" Config
		Settings.getDefaultSharedDomainName();


		//-- "Mobile numbers" Config
		Settings.MobileNumberCountryCodesString(); 


		//-- "URLs" Config
		Settings.OnboardingURL();
		Settings.EAW_URL();

		
		//-- "Support Form" Config
		Settings.SupportFormSenderAddress();

		
		//-- "Notification" Config
		Notification.EMail.FromAddress();
		Notification.EMail.RelayServer();
		// Goes beyond key presence: the template directories are opened and their index files
		// read, so a missing directory or one without an index file also fails validation.
		Notification.InvitedUserNotification.AssertConfigured();
		Notification.WelcomeEMail.AssertConfigured();
		// A dummy password is passed only to force the SMS template to be read; the returned text
		// is discarded.
		Notification.PasswordResetNotification.getSMSTextForNewPassword("xxx");

	}

	
	
	/**
	 * Runs once when the class is initialized; a RuntimeException here is wrapped by the JVM in
	 * ExceptionInInitializerError and the class cannot be used afterwards, so a broken or
	 * incomplete config file prevents any use of SiteConfig.
	 */
	static
	{
		AssertMandatorySettingsPresent();
		// the config file is read afresh on the next access
		mainconf = null;
	}
}
