/*
 * Reads site settings from a Java properties file and exposes them through static getters grouped
 * by area. The file is the default one under /etc/clouddirectory unless ConfigPathOverride is set.
 * It is loaded lazily in UTF-8 on the first lookup and cached in mainconf, and each lookup goes
 * through getStringOrNull, so clearing mainconf makes the next lookup reload the file. The typed
 * helpers differ only in how an absent value is handled: OrNull forms return null, OrDefault forms
 * substitute a fallback, and OrThrow forms raise a RuntimeException naming the file and key. The
 * whitelist in Settings is cached separately and rebuilt on a timer, and that rebuild is what
 * clears mainconf.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.logging.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

public class SiteConfig {
    public static final String ConfigDirectory = "/etc/clouddirectory";
    public static final String ConfigFileName = "clouddird.cf";
    /**
     * SystemUtils.FILE_SEPARATOR is the platform separator, so on Unix this yields
     * /etc/clouddirectory/clouddird.cf.
     */
    public static final String DefaultConfigFullName = ConfigDirectory + SystemUtils.FILE_SEPARATOR + ConfigFileName;

    // when set, used instead of the default config file
    public static String ConfigPathOverride = null;

    //
    //region ### static util ###
    //
    public static String GetConfigName() {
        // The override wins whenever it is non-null. It must be set before the first lookup,
        // because a loaded configuration is not reread merely because the path changes.
        if (ConfigPathOverride != null)
            return ConfigPathOverride;
        else
            return DefaultConfigFullName;
    }

    /**
     * Each mandatory getter is called only for its side effect: the first absent key throws a
     * RuntimeException naming it, so startup can fail fast. A failure to load the file also
     * surfaces here.
     */
    public static void AssertMandatorySettingsPresent() {
        Database.getDBHost();
        Database.getDBName();
        Database.getDBPassword();
        Database.getDBType();
        Database.getDBUser();
        Notification.EMail.FromAddress();
        Notification.EMail.RelayServer();
    }
    //
    //endregion

    /**
     * SQL-server sections
     */
    public static class Database {
        public static final String getDBType() {
            // Every database getter uses getStringOrThrow, so an absent key throws instead of
            // returning null.
            return getStringOrThrow("db.type");
        }

        public static final String getDBHost() {
            return getStringOrThrow("db.host");
        }

        public static final String getDBName() {
            return getStringOrThrow("db.name");
        }

        public static final String getDBUser() {
            return getStringOrThrow("db.user");
        }

        public static final String getDBPassword() {
            return getStringOrThrow("db.password");
        }
    }

    public static class Zimbra {

        /**
         * The getters in this group tolerate absent keys and return null, leaving the decision on
         * completeness to getConfig.
         */
        public static final String getZimbraProtocol() {
            return getStringOrNull("zimbra.protocol");
        }

        public static final String getZimbraHost() {
            return getStringOrNull("zimbra.host");
        }

        public static final Integer getZimbraPort() {
            return getIntOrNull("zimbra.port");
        }

        public static final String getZimbraUserName() {
            return getStringOrNull("zimbra.adminUserName");
        }

        public static final String getZimbraAdminPassword() {
            return getStringOrNull("zimbra.adminPassword");
        }

        public static final String getZimbraServiceHome() {
            return getStringOrNull("zimbra.serviceHome");
        }

        public static final String getZimbraServiceUpload() {
            return getStringOrNull("zimbra.serviceUpload");
        }

        public static final String getZimbraWSDL() {
            // Without a zimbra.wsdl entry, the default template with two placeholders is used; a
            // configured value may contain the same placeholders.
            String url = getStringOrDefault("zimbra.wsdl", "%zimbra.protocol%://%zimbra.host%/service/wsdl/ZimbraService.wsdl");

            // substitute protocol and host placeholders when both are configured
            if (url != null) {
                String protocol = getZimbraProtocol();
                String host = getZimbraHost();

                // Substitution happens only when protocol and host are both set; otherwise the
                // placeholders stay literal. Example: with protocol https and host h1,
                // %zimbra.protocol% becomes https and %zimbra.host% becomes h1 in the template.
                if (protocol != null && host != null) {
                    url = url.replace("%zimbra.protocol%", protocol);
                    url = url.replace("%zimbra.host%", host);
                }
            }

            return url;
        }

        public static ZimbraInstance.AccessConfig getConfig() {
            // All eight values are read afresh on each call. The combined object is returned only
            // if its own isValid check passes; otherwise the result is null.
            ZimbraInstance.AccessConfig conf = new ZimbraInstance.AccessConfig(getZimbraProtocol(), getZimbraHost(), getZimbraPort(), getZimbraUserName(),
                    getZimbraAdminPassword(), getZimbraServiceHome(), getZimbraServiceUpload(), getZimbraWSDL());
            if (conf.isValid())
                return conf;
            else
                return null;
        }
    }

    public static class Settings {

        public static final boolean DEBUG() {
            // Debug functions default to off when the key is absent.
            return getBoolOrDefault("enableDebugFunctions", false);
        }

        public static final String logLevel() {
            return getStringOrNull("logLevel");
        }

        public static final String externalAuthURI() {
            return getStringOrNull("externalAuthURI");
        }

        public static final String ProductName() {
            return getStringOrDefault("productName", "VNCmiddleware");
        }

        public static final String VNCTalk_auth_cookie_domain() {
            return getStringOrNull("vnctalk.authcookie.domainname");
        }

        public static final int VNCTalk_conversationHistoryTimeoutSeconds() {
            // The default is 24 * 60 * 60 = 86400 seconds, one day.
            return getIntOrDefault("vnctalk.conversationHistory.timeoutSeconds", 24 * 60 * 60);
        }

        public static final String VNCTalk_conversationHistoryProsodySecret() {
            // Unlike its neighbours this secret is mandatory and throws when absent.
            // AssertMandatorySettingsPresent does not check it, so the failure appears on first
            // use.
            return getStringOrThrow("vnctalk.conversationHistory.prosodySecret");
        }

        /**
         * Cached whitelist. It is volatile so the unlocked read in getJicofoIpWhitelist sees a set
         * published by another thread.
         */
        private static volatile Set<String> jicofoWhitelist;
        /**
         * Time of the last build in epoch milliseconds; zero until the first build.
         */
        private static volatile long jicofoWhitelistReadAt;
        /**
         * Reload interval in seconds. It is read from the config once and then kept for the life
         * of the process, even across config reloads.
         */
        private static Integer jicofoWhitelistReloadInterval;

        public static final Set<String> getJicofoIpWhitelist() {

            Set<String> whitelist = jicofoWhitelist;
            // Example: with the default interval of 300 and a build at time t, reloadAt is t +
            // 300000 ms, so the first call after that rebuilds the set.
            long reloadAt = jicofoWhitelistReadAt + (getJicofoWhitelistReloadInterval() * 1000); // when whitelist reread

            // Double-checked: the fast path returns the cached set without locking. Only a missing
            // or stale set enters the lock, where staleness is checked again because another
            // thread may have rebuilt it meanwhile.
            if ((whitelist == null) || System.currentTimeMillis() > reloadAt) {
                synchronized (Settings.class) {
                    reloadAt = jicofoWhitelistReadAt + (getJicofoWhitelistReloadInterval() * 1000);
                    // reset if reload reached
                    if ((jicofoWhitelist != null) && System.currentTimeMillis() > reloadAt) {
                        // Clearing mainconf under the SiteConfig lock forces the next lookup,
                        // including the one in createJicofoWhitelist, to reload the file. Edits to
                        // the host list therefore take effect, and every other setting is
                        // refreshed too.
                        jicofoWhitelist = null;
                        synchronized (SiteConfig.class) {
                            SiteConfig.mainconf = null;
                        }
                        Log.debug("SiteConfig.Settings.getJicofoIPWhitelist()", "JICOFO whitelist is obsolete - re-reading ...");
                    }

                    // if whitelist has not yet been loaded or has been reset due to obsolete: try to read
                    if (jicofoWhitelist == null) {
                        // If createJicofoWhitelist throws, for example because the host list key
                        // is absent, the timestamp is not updated and jicofoWhitelist stays null,
                        // so the next call tries again.
                        createJicofoWhitelist();
                        jicofoWhitelistReadAt = System.currentTimeMillis();
                    }
                    whitelist = jicofoWhitelist;
                }
            }

            return whitelist;
        }

        public static final int getJicofoWhitelistReloadInterval() {
            if (jicofoWhitelistReloadInterval == null)
                jicofoWhitelistReloadInterval = getIntOrDefault("jicofo.whitelist.reload.interval", 300);

            return jicofoWhitelistReloadInterval;
        }

        /**
         * Only IPv4 and IPv6 address records are requested from DNS.
         */
        private final static String[] DNS_RECORD_TYPES = {"A", "AAAA"};

        private static void createJicofoWhitelist() {
            Set<String> whitelist = new HashSet<>();

            // configured jicofo callers
            String[] hosts = getStringOrThrow("jicofo.caller.host.whitelist").split(",");

            // Entries are comma separated. Empty entries, such as the middle of a,,b, are skipped,
            // and each remaining entry is trimmed before lookup, so it may be a name or a literal
            // IP.
            for (String host : hosts) {
                try {
                    if (!StringUtils.isEmpty(host)) {
                        // defined "host(ID,FQDN,IP)"
                        InetAddress inetAddressFromHostList = InetAddress.getByName(host.trim());
                        // The address from getByName is added first, so it stays in the set even
                        // if the DNS query below fails.
                        whitelist.add(inetAddressFromHostList.getHostAddress());
                        Log.debug("SiteConfig.Settings.getJICOFOWhitelist()", "added to whitelist: '" + host + "' as " + inetAddressFromHostList.getHostAddress());

                        // try all dns-Records
                        try {
                            // The JNDI DNS provider is asked for all A and AAAA records of the
                            // host name, which can add addresses beyond the one getByName
                            // returned; for a literal IP, getHostName may do a reverse lookup
                            // first. A NamingException from this query is ignored.
                            Attributes attrs = new InitialDirContext().getAttributes("dns:/" + inetAddressFromHostList.getHostName(), DNS_RECORD_TYPES);

                            NamingEnumeration<? extends Attribute> e = attrs.getAll();
                            while (e.hasMore()) {
                                Attribute attr = e.next();

                                for (int i = 0; i < attr.size(); i++) {
                                    // Record values are address strings, so getByName parses them
                                    // without another lookup, and getHostAddress gives their
                                    // standard text form.
                                    InetAddress ipOnDNSRecord = InetAddress.getByName((String) attr.get(i));
                                    whitelist.add(ipOnDNSRecord.getHostAddress());
                                    Log.debug("SiteConfig.Settings.getJICOFOWhitelist()", "added " + attr.getID() + " record to whitelist: " + ipOnDNSRecord.getHostAddress());
                                }
                            }

                            e.close();
                        } catch (NamingException ignore) { }
                    }
                } catch (UnknownHostException e) {
                    // An unresolvable entry is logged and skipped, and the remaining entries are
                    // still processed.
                    Log.warning("SiteConfig.Settings.getJICOFOWhitelist()", "UnknownHostException: " + host);
                }
            }
            // The set is published only after every entry is processed, so readers never see a
            // partly filled whitelist.
            jicofoWhitelist = whitelist;
        }

        public static final int sessionTimeoutSeconds() {
            // The default is 3600 seconds, one hour.
            return SiteConfig.getIntOrDefault("sessionTimeoutSeconds", 3600);
        }

        public static final String ConferenceBaseURL() {
            return SiteConfig.getStringOrThrow("conference.base.url");
        }
    }

    public static class Notification {
        public static class EMail {
            public static final String FromAddress() {
                return getStringOrThrow("notification.email.fromAddress");
            }

            public static final String RelayServer() {
                return getStringOrThrow("notification.email.relayServer");
            }
        }
    }

    //
    //region ### file reader ###
    //
    public static final synchronized void loadConfigFile() {
        // Returns at once when already loaded. The method is static synchronized, so it holds the
        // SiteConfig lock, and the nested call from getStringOrNull re-enters that lock.
        if (mainconf != null)
            return;

        mainconf = new Properties();
        // Reading through a UTF-8 InputStreamReader lets non-ASCII values load correctly, since
        // Properties.load on a raw stream assumes ISO-8859-1; try-with-resources closes both
        // streams.
        try (InputStream is = new FileInputStream(GetConfigName()); InputStreamReader isr = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            mainconf.load(isr);
        } catch (Exception e) {
            String msg = "Error loading global config '(" + GetConfigName() + ") : " + e.getMessage();
            Log.error("SiteConfig", msg);
            // Any load failure is logged and rethrown unchecked, with the path in the message.
            throw new RuntimeException(msg, e);
        }
    }

    private static Properties mainconf = null;

    private static String getStringOrNull(String key) {
        VNC.AssertNotNullOrEmpty(key, "name");
        Properties conf;
        // The reference is copied under the lock, so a concurrent reset of mainconf by the
        // whitelist reload cannot leave this thread reading null.
        synchronized (SiteConfig.class) {
            loadConfigFile();
            conf = mainconf;
        }
        return conf.getProperty(key);
    }

    private static String getStringOrThrow(String key) {
        String s = getStringOrNull(key);

        // throw if null, return value otherwise
        if (s == null)
            throw new RuntimeException(GetConfigName() + " : missing mandatory config entry with name '" + key + "'");

        return s;
    }

    private static String getStringOrDefault(String key, String defaultValue) {
        String s = getStringOrNull(key);

        // return default-Value, if null, return found otherwise
        if (s == null)
            return defaultValue;

        return s;
    }

    private static Integer getIntOrNull(String key) {
        String stringNum = getStringOrNull(key);
        return VNC.tryParseInt(stringNum);
    }

    private static int getIntOrThrow(String key) {
        String stringNum = getStringOrThrow(key);
        // A present value for which VNC.tryParseInt yields null throws with the key in the
        // message, separate from the missing-key error of getStringOrThrow.
        Integer num = VNC.tryParseInt(stringNum);
        if (num != null)
            return num;
        else
            throw new RuntimeException(GetConfigName() + " : value with name '" + key + "' is not a valid integer number.");
    }

    private static int getIntOrDefault(String key, int defaultValue) {
        String stringNum = getStringOrNull(key);
        // Falls back to the default both when the key is absent and whenever VNC.tryParseInt
        // yields null for the text.
        Integer num = VNC.tryParseInt(stringNum);
        if (num != null)
            return num;
        else
            return defaultValue;
    }

    private static Long getLongOrNull(String key) {
        String stringNum = getStringOrNull(key);
        return VNC.tryParseLong(stringNum);
    }

    private static long getLongOrThrow(String key) {
        String stringNum = getStringOrThrow(key);
        Long num = VNC.tryParseLong(stringNum);
        if (num != null)
            return num;
        else
            throw new RuntimeException(GetConfigName() + " : value with name '" + key + "' is not a valid long number.");
    }

    private static long getLongOrDefault(String key, long defaultValue) {
        String stringNum = getStringOrNull(key);
        Long num = VNC.tryParseLong(stringNum);
        if (num != null)
            return num;
        else
            return defaultValue;
    }

    private static Boolean getBoolOrNull(String key) {
        String stringNum = getStringOrNull(key);
        return VNC.tryParseBool(stringNum);
    }

    private static boolean getBoolOrThrow(String key) {
        String stringNum = getStringOrThrow(key);
        Boolean num = VNC.tryParseBool(stringNum);
        if (num != null)
            return num;
        else
            throw new RuntimeException(GetConfigName() + " : value with name '" + key + "' is not a valid long number.");
    }

    private static boolean getBoolOrDefault(String key, boolean defaultValue) {
        String stringNum = getStringOrNull(key);
        // As with the integer form, a null from VNC.tryParseBool selects the default.
        Boolean num = VNC.tryParseBool(stringNum);
        if (num != null)
            return num;
        else
            return defaultValue;
    }
    //
    //endregion
    //
}
