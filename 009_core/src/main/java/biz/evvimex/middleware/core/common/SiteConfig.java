/*
 * Reads site settings from one properties file under the configuration directory and exposes them
 * through static getters, grouped into nested classes by subsystem. Every getter goes through the
 * private lookup helpers at the end. These load the file once into a shared Properties object and
 * then return the raw value or a default, or throw when a mandatory key is missing. Class
 * initialization runs a validation routine that touches the mandatory keys and email templates, so
 * a misconfigured site fails on first use of the class. The caller-host whitelist and the cached
 * Properties are shared state guarded by the class lock, and rebuilding the whitelist clears the
 * cached Properties so the file is read again.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.EMailParts;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.dataaccess.swisscomSMS.SMSService;
import biz.evvimex.middleware.core.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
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
 * All members are static, no instances are created here, and every value lookup ends in the
 * synchronized getStringOrNull.
 */
public class SiteConfig {

    public  static final String ConfigDirectory = "/etc/clouddirectory";
    public  static final String ConfigFileName = "clouddird.cf";
    /**
     * On Unix this joins to /etc/clouddirectory/clouddird.cf, which is the only file
     * loadConfigFile reads.
     */
    public  static final String ConfigFullName = ConfigDirectory + SystemUtils.FILE_SEPARATOR + ConfigFileName;
    
    static {
        // Runs on first use of SiteConfig. If a mandatory entry is missing, the exception escapes
        // class initialization, so that first use fails with ExceptionInInitializerError and later
        // uses fail with NoClassDefFoundError.
        AssertMandatorySettingsPresent();
    }
    
    /** Checks if all settings have been properly configured in 'clouddird.cf' */
    public static void  AssertMandatorySettingsPresent() {
        // Each getter is called only for its side effect: getStringOrThrow throws on a missing
        // key, and the returned value is discarded. An entry that is present but empty still
        // passes.
        Database.getDBHost();
        Database.getDBName();
        Database.getDBPassword(); // TODO maybe dont care about this
        Database.getDBType();
        Database.getDBUser(); // TODO maybe dont care about this
        
        Settings.getDefaultSharedDomainName(); 
        
        Settings.MobileNumberCountryCodesString();
        
        Settings.OnboardingURL();
        Settings.EAW_URL();
        Settings.SupportFormSenderAddress();
        
        Notification.EMail.FromAddress();
        Notification.EMail.RelayServer();
                
        // Building the email parts also checks that each template directory exists and holds
        // index.txt or index.html, and it reads those files in full.
        Notification.InvitedUserNotification.AssertConfigured();
        Notification.WelcomeEMail.AssertConfigured();
        
        // The placeholder argument only lets the template lookup run; the result is thrown away.
        Notification.PasswordResetNotification.getSMSTextForNewPassword("xxx");
    }    
        
    /**
     * Core database connection settings; every key is mandatory and is checked at class load.
     */
    public static class Database {
        public static final String getDBType() { return getStringOrThrow("db.type"); }
        public static final String getDBHost() { return getStringOrThrow("db.host"); }
        public static final String getDBName() { return getStringOrThrow("db.name"); }
        public static final String getDBUser() { return getStringOrThrow("db.user"); }                
        public static final String getDBPassword() { return getStringOrThrow("db.password"); }                
    }
    
    
    /**
     * Optional second database; each getter returns null when its key is absent.
     */
    public static class OwnCloudDB {
        public static final String getDBType() { return getStringOrNull("owncloud.db.type"); }
        public static final String getDBHost() { return getStringOrNull("owncloud.db.host"); }
        public static final String getDBName() { return getStringOrNull("owncloud.db.name"); }
        public static final String getDBUser() { return getStringOrNull("owncloud.db.user"); }                
        public static final String getDBPassword() { return getStringOrNull("owncloud.db.password"); }                
        
        /**
         * True only when all five entries are present and non-empty, so a key set to an empty
         * string counts as unconfigured.
         */
        public static boolean isConfigured() {
            return  StringUtils.isNotEmpty(getDBType()) &&
                    StringUtils.isNotEmpty(getDBHost()) &&
                    StringUtils.isNotEmpty(getDBName()) &&
                    StringUtils.isNotEmpty(getDBUser()) &&
                    StringUtils.isNotEmpty(getDBPassword());
        }
    }
    
    /**
     * Mail-server access settings, all optional; a port that is missing or fails to parse yields
     * null.
     */
    public static class Zimbra {
        public static final String getZimbraProtocol() { return getStringOrNull("zimbra.protocol"); }
        public static final String getZimbraHost() { return getStringOrNull("zimbra.host"); }
        public static final Integer getZimbraPort() { return getIntOrNull("zimbra.port"); }
        public static final String getZimbraUserName() { return getStringOrNull("zimbra.adminUserName"); }                
        public static final String getZimbraAdminPassword() { return getStringOrNull("zimbra.adminPassword"); }                
        public static final String getZimbraServiceHome() { return getStringOrNull("zimbra.serviceHome"); }                
        public static final String getZimbraServiceUpload() { return getStringOrNull("zimbra.serviceUpload"); }                
        public static final String getZimbraWSDL() { 
            String result =  getStringOrDefault("zimbra.wsdl", "%zimbra.protocol%://%zimbra.host%/service/wsdl/ZimbraService.wsdl");
            if (result != null) {
                result = StringUtils.replace(
                            StringUtils.replace(result, "%zimbra.protocol%", getZimbraProtocol()),
                            "%zimbra.host%", getZimbraHost());                
            }
            return result;
        }  
                
        public static ZimbraInstance.AccessConfig getConfig() {
            ZimbraInstance.AccessConfig result = new ZimbraInstance.AccessConfig(getZimbraProtocol(), getZimbraHost(), getZimbraPort(), getZimbraUserName(), getZimbraAdminPassword(), getZimbraServiceHome(), getZimbraServiceUpload(), getZimbraWSDL());
            // Callers get null rather than a partly filled config whenever isValid returns false.
            return result.isValid() ? result : null;
        }
    }
    
    
    /**
     * SMS gateway client settings, all optional.
     */
    public static class SwisscomSMSAPI {
        public static final String getMessageSenderNumber() { return getStringOrNull("swisscom.smsapi.messageSenderNumber"); }
        
        public static final String getTokenClientId() { return getStringOrNull("swisscom.smsapi.tokenClientId"); }
        public static final String getMessageClientId() { return getStringOrNull("swisscom.smsapi.messageClientId"); }
        /**
         * A missing or unparseable value yields 0.
         */
        public static final int getTokenExpireSeconds() { return getIntOrDefault("swisscom.smsapi.tokenExpireSeconds",0); }
        
        public static SMSService.AccessConfig getConfig() {
            // Passes the raw values, which may be null; token expiry is not part of this config.
            return new SMSService.AccessConfig(getTokenClientId(), getMessageClientId(), getMessageSenderNumber());
        }                
    }
    
    /**
     * Every getter throws when its key is missing, and the port getter also throws when the value
     * is not an integer. Unlike Database, these keys are not checked at class load.
     */
    public static class TucowsDomainAPI {
        public static final int getServerPort() { return getIntOrThrow("tucows.domainAPI.serverPort"); }
        public static final String getServerHost() { return getStringOrThrow("tucows.domainAPI.serverHost"); }
        public static final String getUserName() { return getStringOrThrow("tucows.domainAPI.userName"); }
        public static final String getUserPassword() { return getStringOrThrow("tucows.domainAPI.userPassword"); }
        public static final String getApiKey() { return getStringOrThrow("tucows.domainAPI.apiKey"); }        
    }
    
    public static class Settings {
        
        public static final String getDefaultSharedDomainName() { return getStringOrThrow("domains.defaultShared.name"); }
        
        public static final String ProductName() {
            return getStringOrDefault("productName", "VNCdirectory");
        }                   

        public static final String MobileNumberFormat() {
            return getStringOrDefault("mobileNumberFormat", "999 999 99 99");
        }                   
        
        public static final int getInvitationValidityHours() {
            return getIntOrDefault("userInvitation.validityHours", 72); 
        }
        
        /**
         * Private, and called from AssertMandatorySettingsPresent so that the key is validated at
         * class load.
         */
        private static final String MobileNumberCountryCodesString() {
            return getStringOrThrow("mobileNumbers.allowedCountryCodes");
        }
        
        public static final String[] MobileNumberCountryCodes() {
            // Splits without trimming: '41,49' gives 41 and 49, '41, 49' keeps a leading space on
            // the second code, and an empty value gives one empty string.
            return MobileNumberCountryCodesString().split(",");
        }
        
        /**
         * Volatile so the unlocked first check in getJicofoIpWhitelist sees the set only after
         * createJicofoWhitelist has fully built it.
         */
        private static volatile Set<String> jicofoWhitelist = null;
        /**
         * Milliseconds of the last rebuild, and 0 until the first build.
         */
        private static volatile long jicofoWhitelistReadAt = 0;
        /**
         * Read once from the config and then kept, so reloading the file does not change the
         * interval.
         */
        private static Integer jicofoWhitelistReloadInterval = null;
        
        public static final Set<String> getJicofoIpWhitelist() {
            // Example: a build at 1,000,000 ms with the default 300 s interval gives reloadAt
            // 1,300,000, so a call at 1,300,001 ms rebuilds the set.
            long reloadAt = jicofoWhitelistReadAt + getJicofoWhitelistReloadInterval() * 1000;
            if (jicofoWhitelist==null || System.currentTimeMillis() > reloadAt) {
                // Checks again under the lock so that threads which all saw a stale set rebuild it
                // only once. This is the same lock held by loadConfigFile and getStringOrNull.
                synchronized(SiteConfig.class) { //make sure we have only one thread here
                    reloadAt = jicofoWhitelistReadAt + getJicofoWhitelistReloadInterval() * 1000;
                    boolean obsolete = jicofoWhitelist != null && System.currentTimeMillis() > reloadAt;
                    if (obsolete) {
                        // Dropping the cached Properties makes the next lookup read the file
                        // again, so edits to the host list take effect on rebuild.
                        mainconf = null;                        
                        Log.debug("SiteConfig.Settings.getJicofoIPWhitelist()","JICOFO whitelist is obsolete - re-reading ...");
                    }
                    if (jicofoWhitelist == null || obsolete) {
                        createJicofoWhitelist();
                        // Stamped after the build, so time spent on DNS does not count against the
                        // next interval.
                        jicofoWhitelistReadAt = System.currentTimeMillis();
                    }
                }
            }
            return jicofoWhitelist;
        }
        
        public static final int getJicofoWhitelistReloadInterval() {
            if (jicofoWhitelistReloadInterval == null) {
                jicofoWhitelistReloadInterval = getIntOrDefault("jicofo.whitelist.reload.interval", 300); 
            }
            return jicofoWhitelistReloadInterval;
        }
        
        /**
         * Record types requested from DNS: IPv4 and IPv6 addresses.
         */
        private static final String[] DNS_ATTRIBUTES = {
            "A", "AAAA"
        };
            
        /**
         * Resolves each comma-separated host to its address plus every A and AAAA record for that
         * name. It collects textual addresses in a local set before publishing it.
         */
        private static void createJicofoWhitelist() {
            
            Set<String> jicofoWhitelist = new HashSet<>();
                                    
            // Mandatory, so a missing key throws out of getJicofoIpWhitelist.
            String whitelist = getStringOrThrow("jicofo.caller.host.whitelist");
            for (String host : whitelist.split(",")) {
                try {                        
                    if (StringUtils.isEmpty(host)) {
                        continue;
                    }
                    // getByName accepts either a name or an address literal, and no lookup is done
                    // for a literal.
                    InetAddress ip = InetAddress.getByName(host.trim());
                    jicofoWhitelist.add(ip.getHostAddress());
                    Log.debug("SiteConfig.Settings.getJICOFOWhitelist()","added to whitelist: '"+host+"' as "+ip.getHostAddress());

                    //add all A and AAAA records to whitelist as well ...
                    try {
                        // Uses the JNDI DNS provider. For an address literal, getHostName first
                        // does a reverse lookup, so the query uses the resolved name. A
                        // NamingException is swallowed, leaving only the address from getByName
                        // for this host.
                        Attributes attributes = (new InitialDirContext()).getAttributes("dns:/" + ip.getHostName(), DNS_ATTRIBUTES);
                        NamingEnumeration ans = attributes.getAll();
                        while(ans.hasMore()) {                                    
                            Attribute attr = (Attribute)ans.next();                                    
                            for(int i=0;i<attr.size();i++) {
                                ip = InetAddress.getByName((String)attr.get(i));                                        
                                jicofoWhitelist.add(ip.getHostAddress());
                                Log.debug("SiteConfig.Settings.getJICOFOWhitelist()","added "+attr.getID()+" record to whitelist: "+ip.getHostAddress());
                            }									
                        }
                        ans.close();
                    } catch (NamingException ex) {
                    }                            
                } catch (UnknownHostException ex) {
                    // An unresolvable host is logged and skipped, and the rest of the list is
                    // still processed.
                    Log.warning("SiteConfig.Settings.getJICOFOWhitelist()","UnknownHostException: "+host);
                }                            
            }
            // Published in one assignment, so readers never see a half-filled set. The HashSet
            // removes addresses that several hosts share.
            Settings.jicofoWhitelist = jicofoWhitelist;
        }
        
        /**
         * %TOKEN% stays in the text for the caller to fill; only %PRODUCTNAME% is replaced by the
         * getters below.
         */
        private static final String defaultTokenText = "%TOKEN% is your code for %PRODUCTNAME%";
        
        public static final String getMessageText_Onboarding() {
            return getStringOrDefault("onboarding.authtoken.messageText", defaultTokenText)
                    .replace("%PRODUCTNAME%", ProductName());
        }

        public static final String getTokenType_Onboarding() {
            return getStringOrDefault("onboarding.authtoken.tokenType", "SHORT_ALPHANUMERIC");
        }

        /**
         * Onboarding codes default to 4 characters, recovery codes to 6 and company-deletion codes
         * to 4.
         */
        public static final int getAuthTokenLength_Onboarding() {
            return getIntOrDefault("onboarding.authtoken.length", 4);
        }

        public static final String getMessageText_Recovery() {
            return getStringOrDefault("recovery.authtoken.messageText", defaultTokenText)
                    .replace("%PRODUCTNAME%", ProductName());
        }

        public static final String getTokenType_Recovery() {
            return getStringOrDefault("recovery.authtoken.tokenType", "SHORT_ALPHANUMERIC" );
        }

        public static final int getAuthTokenLength_Recovery() {
            return getIntOrDefault("recovery.authtoken.length", 6);
        }

        public static final String getMessageText_DeleteCompany() {
            return getStringOrDefault("deleteCompany.authtoken.messageText", defaultTokenText)
                    .replace("%PRODUCTNAME%", ProductName());
        }

        public static final String getTokenType_DeleteCompany() {
            return getStringOrDefault("deleteCompany.authtoken.tokenType", "SHORT_ALPHANUMERIC" );
        }

        public static final int getAuthTokenLength_DeleteCompany() {
            return getIntOrDefault("deleteCompany.authtoken.length", 4);
        }


        
        public static final int sessionTimeoutSeconds() {
            // Defaults to one hour.
            return getIntOrDefault("sessionTimeoutSeconds", 3600);
        }
        
        public static final String OnboardingURL() {
            return getStringOrThrow("onboardingURL").replace("%PRODUCTURL%", ProductURL());
        }
        
        public static final String OnlineHelpURL() {
            return getStringOrThrow("onlineHelpURL").replace("%PRODUCTURL%", ProductURL());
        }
        
        public static final String ProductURL() {
            return getStringOrThrow("productURL");
        }
        
        public static final String ProductHostName() 
                throws URISyntaxException 
        {
            // Throws URISyntaxException for an unparseable URL, and URI.getHost returns null when
            // the URL has no host part.
            return (new URI(ProductURL())).getHost();
        }
        
        public static final String EAW_URL() {
            return getStringOrThrow("eawURL").replace("%PRODUCTURL%", ProductURL());
        }
        
        public static final String SupportFormSenderAddress() {
            return getStringOrThrow("supportForm.senderAddress");
        }

        public static final String ConferenceBaseURL() {
            return getStringOrThrow("conference.base.url");
        }

    }
    
    public static class Notification {

        /**
         * Sender settings; fromAddress and relayServer are checked at class load.
         */
        public static class EMail {
            public static final String FromAddress() {
                return getStringOrThrow("notification.email.fromAddress");
            }
            public static final String RelayServer() {
                return getStringOrThrow("notification.email.relayServer");
            }
            public static final String FromName() {
                // Example: fromName 'Team %PRODUCTNAME%' becomes 'Team ' followed by the
                // configured product name.
                return getStringOrDefault("notification.email.fromName", "VNCdirectory").replace("%PRODUCTNAME%", Settings.ProductName());
            }
        }
        
        /**
         * Created when Notification is first initialized, and each config is a single shared
         * instance.
         */
        public static final InvitedUserNotificationMailConfig InvitedUserNotification = new InvitedUserNotificationMailConfig();
        public static class InvitedUserNotificationMailConfig 
        extends MultiPartEmailConfig
        {
            public InvitedUserNotificationMailConfig() {
                super("notification.invitedUser", "Invitation email");
            }
        }

        public static final WelcomeEmailConfig WelcomeEMail = new WelcomeEmailConfig();
        public static class WelcomeEmailConfig 
        extends MultiPartEmailConfig
        {
            public WelcomeEmailConfig() {
                super("notification.welcomeEmail", "Welcome email");
            }
        }



        /**
         * Builds an email from a subject entry and a directory of body files, both found under
         * keys that start with ConfigPrefix; Name only labels error messages.
         */
        private static class MultiPartEmailConfig {

            private final String    ConfigPrefix;
            private final String    Name;

            public MultiPartEmailConfig(String ConfigPrefix, String Name) {
                VNC.AssertNotNullOrEmpty(ConfigPrefix, "configPrefix");
                VNC.AssertNotNullOrEmpty(Name, "name");
                this.ConfigPrefix = ConfigPrefix;
                this.Name = Name;
            }

            public final String          Subject()                { return getStringOrThrow(ConfigPrefix + ".subjectTemplate"); }
            public final String          BodyTemplateDirectory()  { return getStringOrThrow(ConfigPrefix + ".bodyTemplateDirectory"); }

            public final void AssertConfigured() {
                getEMailParts();
            }

            /**
             * Reads the directory again on each call, so template edits show without a restart.
             * Example: prefix notification.welcomeEmail uses the keys
             * notification.welcomeEmail.subjectTemplate and
             * notification.welcomeEmail.bodyTemplateDirectory.
             */
            public final EMailParts getEMailParts()
            {
                String Subject = Subject();

                String Text = null;
                String HTML = null;
                List<File> attachments = new ArrayList<>();    
                
                // A relative directory resolves under the config directory, while
                // FilenameUtils.concat returns an absolute second path as-is, normalized.
                String FilePath = FilenameUtils.concat(ConfigDirectory, BodyTemplateDirectory());
                
                File TemplateDirectory = new File(FilePath);
                if ( !TemplateDirectory.isDirectory() )
                    throw new RuntimeException("'" + BodyTemplateDirectory() + "' does not exist or is not a directory");

                // A null directory filter means subdirectories are not searched, so only top-level
                // files count.
                Iterator it = FileUtils.iterateFiles(TemplateDirectory, TrueFileFilter.INSTANCE, null);
                while (it.hasNext())
                {
                    File theFile = (File)it.next();

                    String fileName = theFile.getName();
                    // Names match case-insensitively. If two files match the same body name, the
                    // one iterated last wins, and every other file of any type becomes an
                    // attachment.
                    if ("index.txt".equalsIgnoreCase(fileName))
                        Text = readFile(theFile);
                    else if ("index.html".equalsIgnoreCase(fileName))
                        HTML = readFile(theFile);
                    else
                        attachments.add(theFile);
                }

                // A message may have only text, only HTML, or both, but not neither.
                if ( Text==null  && HTML==null )
                    throw new RuntimeException("The directory specified as " + ConfigPrefix + ".bodyTemplateDirectory " +
                                                "(currently '"+ BodyTemplateDirectory() + "') must at least contain a file named 'index.html' or 'index.txt' for the email body.");

                return new EMailParts(Subject, HTML, Text, attachments, null);
            }

            private final String readFile(File f)
            {
                // Guards against a file that was removed between listing and reading.
                if (!f.exists())
                    throw new IllegalArgumentException( Name + " body template file '" + f.getAbsoluteFile() + "' does not exist.");

                // Bodies are decoded as UTF-8, and read failures are rethrown as
                // IllegalArgumentException naming the template.
                try                 { return FileUtils.readFileToString(f, Charsets.UTF_8); }
                catch  (IOException e) { throw new IllegalArgumentException( "Unable to read " + Name + " body template file '" + f.getAbsoluteFile() + "' : " + e.getMessage() ); }
            }
        }
        
        public static class PasswordResetNotification {            
            /**
             * newPassword must not be null, because String.replace throws on a null replacement.
             * %PRODUCTNAME% is replaced before %PASSWORD%, so a password containing %PRODUCTNAME%
             * stays literal.
             */
            public static final String getSMSTextForNewPassword(String newPassword) {
                return getStringOrThrow("notification.passwordReset.smsTemplate")
                        .replace("%PRODUCTNAME%", Settings.ProductName())
                        .replace("%PASSWORD%", newPassword);        
            }        
        }
    }
    
    // initialized after the static block above, so the settings check leaves no cached config behind
    private static Properties mainconf=null;
    
    /**
     * Returns at once after the first load, and being static synchronized, concurrent first
     * lookups load the file only once.
     */
    public static final synchronized void loadConfigFile() {
        
        if (mainconf!=null) {
            return;
        }
        
        mainconf = new Properties();
    
        // Reads as UTF-8 instead of the ISO-8859-1 that Properties.load(InputStream) would use, so
        // non-ASCII values in templates survive.
        try(Reader reader = new InputStreamReader(new FileInputStream(ConfigFullName), StandardCharsets.UTF_8))
        {
            mainconf.load(reader);
        }
        catch (Exception ex) {    
            String msg;
            msg = "Error loading global config '(" + ConfigFullName + ") : " +ex.getMessage();
            Log.error("SiteConfig", msg);
            // Logs, then rethrows with the file path and the original cause.
            throw new RuntimeException(msg, ex);
        }
    }


    /**
     * Holds the class lock across loading and lookup, so it cannot interleave with the whitelist
     * rebuild clearing the cached Properties. An empty or null name fails the assertion before any
     * file access.
     */
    private static synchronized String getStringOrNull(String name) {
        VNC.AssertNotNullOrEmpty(name, "name");

        loadConfigFile();
        String result = mainconf.getProperty(name);

        return result;
    }
    /**
     * Only absence counts as missing; a key present with an empty value returns an empty string.
     */
    private static String getStringOrThrow(String name) {
        String result = getStringOrNull(name);

        if (result==null) {
            throw new RuntimeException(ConfigFullName + " : missing mandatory config entry with name '" + name + "'");
        }        

        return result;
    }        
    private static String getStringOrDefault(String name, String defaultValue) {
        String result = getStringOrNull(name);

        if (result==null) {
            return defaultValue;
        }        

        return result;
    }
    
    /**
     * Null both when the key is absent and when tryParseInt returns null for its value.
     */
    private static Integer getIntOrNull(String name) {
        return VNC.tryParseInt(getStringOrNull(name));
    }
    private static int getIntOrThrow(String name) {
        // A missing key throws the missing-entry error first, and a present value that tryParseInt
        // cannot parse throws the integer error.
        Integer result = VNC.tryParseInt(getStringOrThrow(name));
        if (result==null) {
            throw new RuntimeException(ConfigFullName + " : value with name '" + name + "' is not a valid integer number.");
        }
        return result;
    }
    private static int getIntOrDefault(String name, int defaultValue) {
        // An unparseable value falls back to the default just as a missing one does, so 'abc' for
        // sessionTimeoutSeconds yields 3600.
        Integer result = VNC.tryParseInt(getStringOrNull(name));
        if (result==null) {
            return defaultValue;
        }
        return result;
    }

    /**
     * Same lookup pattern as the integer helpers, using tryParseLong.
     */
    private static Long getLongOrNull(String name) {
        return VNC.tryParseLong(getStringOrNull(name));
    }
    private static long getLongOrThrow(String name) {
        Long result = VNC.tryParseLong(getStringOrThrow(name));
        if (result==null) {
            throw new RuntimeException(ConfigFullName + " : value with name '" + name + "' is not a valid long number.");
        }
        return result;
    }
    private static long getLongOrDefault(String name, long def) {
        Long result = VNC.tryParseLong(getStringOrNull(name));
        if (result==null) {
            return def;
        }
        return result;
    }

    /**
     * Same pattern with tryParseBool, where a null parse result means the key is absent or its
     * value is not recognized.
     */
    private static Boolean getBoolOrNull(String name) {
        return VNC.tryParseBool(getStringOrNull(name));
    }
    private static boolean getBoolOrThrow(String name) {
        Boolean result = VNC.tryParseBool(getStringOrThrow(name));
        if (result==null) {
            throw new RuntimeException(ConfigFullName + " : value with name '" + name + "' is not a valid long number.");
        }
        return result;
    }
    private static boolean getBoolOrDefault(String name, boolean def) {
        Boolean result = VNC.tryParseBool(getStringOrNull(name));
        if (result==null) {
            return def;
        }
        return result;
    }
    
}
