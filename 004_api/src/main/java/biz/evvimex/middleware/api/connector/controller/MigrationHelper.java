/*
 * Handles migrating user accounts from several target applications into a central directory, with
 * every method static. Stored Config records hold each application's admin credentials.
 * reloadTargetSystemConfiguration pushes them into SiteConfig and the handler classes, and
 * checkLogin tests them. Users fetched from the applications are cached locally; an admin maps
 * them into unmigrated MigrationHistory rows, and each mapped user is mailed a link whose checksum
 * is kept in ChecksumHistory. Following the link, startMigrateUser checks the checksum and the
 * submitted identifiers, updates the applications, saves the IDMUser, creates the directory
 * entries and marks the history migrated, undoing those steps if one throws.
 */
package biz.evvimex.middleware.api.connector.controller;

import biz.evvimex.common.StrUtil;
import biz.evvimex.middleware.core.common.ProvisioningSecurity;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ChecksumHistory;
import biz.evvimex.middleware.core.model.Config;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.MigrationHistory;
import biz.evvimex.middleware.core.model.OdooUser;
import biz.evvimex.middleware.core.model.OwncloudUser;
import biz.evvimex.middleware.core.model.PloneUser;
import biz.evvimex.middleware.core.model.RedmineUser;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraUser;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.SetConfigDetailsRequest;
import biz.evvimex.middleware.povisioning.handlers.VNCOpenDJHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCOpenIDMHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCPloneHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCProjectHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCSafeHandler;
import biz.evvimex.middleware.povisioning.handlers.VNCerpHandler;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.Attr;
import biz.evvimex.zimbraconnector.zimbraMail.EmailAddrInfo;
import biz.evvimex.zimbraconnector.zimbraMail.MimePartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.MsgToSend;
import biz.evvimex.zimbraconnector.zimbraMail.SendMsgResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no per-instance state; everything goes through the DirectoryData passed in, the SiteConfig
 * sections and the static handler classes, so calls share whatever those hold.
 */
public class MigrationHelper {
	/**
	 * Tag passed to each Log call so messages are attributed to this class.
	 */
	private static String UNIT = MigrationHelper.class.getSimpleName();
	/**
	 * Type names read from SiteConfig once, when the class loads. Each Config.getType() is
	 * compared against them with equals, so a config whose type matches none of them is passed
	 * over by the dispatching methods below.
	 */
	protected static final String VNCMAIL = SiteConfig.ProvisioningGroupsInfo.getVncMailGroupName();
	protected static final String VNCPROJECT = SiteConfig.ProvisioningGroupsInfo.getVncProjectGroupName();
	protected static final String VNCPORTAL = SiteConfig.ProvisioningGroupsInfo.getVncPortalGroupName();
	protected static final String VNCERP = SiteConfig.ProvisioningGroupsInfo.getVncErpGroupName();
	protected static final String VNCSAFE = SiteConfig.ProvisioningGroupsInfo.getVncSafeGroupName();

	/**
	 * Names of the two directory back ends. In this class they are only logged into and
	 * configured, never listed or mapped to users.
	 */
	protected static final String OPENDJ = SiteConfig.ProvisioningGroupsInfo.getOpenDJName();
	protected static final String OPENIDM = SiteConfig.ProvisioningGroupsInfo.getOpenIDMName();

	/**
	 * Keys expected in the request maps given to generateIDMUser, changePasswordDetail and
	 * startMigrateUser; ALTERNATEMAIL and ID are also used as JSON field names in the responses.
	 */
	private static final String ALTERNATEMAIL = "alternateMail";
	private static final String PASSWORD = "password";
	private static final String ID = "id";

	/**
	 * Single random source for the per-link secret drawn in generateEnduserLink; a SecureRandom
	 * instance may be shared across threads.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns whether the stored admin credentials work for the application named by the config's
	 * type. The config is first reapplied to SiteConfig, then its stored password is decrypted and
	 * passed to the matching handler's login. For the mail type the check goes through the
	 * ZimbraInstance held by data and stays false when there is none; a type matching no constant
	 * also yields false. A null config throws, which getServerMappingStatus catches and turns into
	 * false.
	 */
	public static boolean checkLogin(DirectoryData data, Config vncAppAccessConfig) throws Exception {

		boolean isLoginValid = false;
		// Must run before the login: for the mail type it rebuilds the instance that
		// data.getZimbra() returns below, so the check uses the current config values.
		reloadTargetSystemConfiguration(data, vncAppAccessConfig);
		String decryptPassword = ProvisioningSecurity.decrypt(vncAppAccessConfig.getPassword());
		if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
			Log.debug(UNIT, String.format("Check Login of  %s.", VNCMAIL));
			ZimbraInstance zinstance = data.getZimbra();
			if (zinstance != null) {
				isLoginValid = zinstance.checkAdminCredentails(vncAppAccessConfig.getUserName(), decryptPassword);
			}
		} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
			Log.debug(UNIT, String.format("Check Login of  %s.", VNCPROJECT));
			isLoginValid = VNCProjectHandler.login(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
		} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
			Log.debug(UNIT, String.format("Check Login of  %s.", VNCPORTAL));
			isLoginValid = VNCPloneHandler.login(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
		} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
			Log.debug(UNIT, String.format("Check Login of  %s.", VNCERP));
			// Only the ERP login also needs the database name from the config.
			isLoginValid = VNCerpHandler.login(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getDbName(),
					vncAppAccessConfig.getUserName(), decryptPassword);
		} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
			Log.info(UNIT, String.format("Check Login of  %s.", VNCSAFE));
			isLoginValid = VNCSafeHandler.login(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
		} else if (vncAppAccessConfig.getType().equals(OPENDJ)) {
			Log.debug(UNIT, String.format("Check Login of  %s.", OPENDJ));
			isLoginValid = VNCOpenDJHandler.login(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
		} else if (vncAppAccessConfig.getType().equals(OPENIDM)) {
			Log.debug(UNIT, String.format("Check Login of  %s.", OPENIDM));
			isLoginValid = VNCOpenIDMHandler.login(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
		}
		return isLoginValid;
	}

	/**
	 * Checks each stored config in turn and stops at the first failed login, mailing the admin
	 * about that application type. Returns true when every login succeeded, including when no
	 * configs are stored. A failure to send the notification is only logged, so false is still
	 * returned; an exception thrown by checkLogin itself propagates to the caller.
	 */
	public static boolean checkAllLogin(DirectoryData data) throws Exception {
		boolean isAllLoginValid = true;
		List<Config> vncAppAccessConfigs = data.VncAppAccessConfigs().getAll();
		for (Config config : vncAppAccessConfigs) {
			isAllLoginValid = checkLogin(data, config);
			if (!isAllLoginValid) {
				try {
					sendServerDownNotification(data, config.getType());
				} catch (Exception e) {
					Log.error(UNIT, String.format("Failed to notify that %s is down.", config.getType()));
				}
				// Configs after the first failure are not checked, so a call sends at most one
				// notification.
				break;
			}
		}
		return isAllLoginValid;
	}

	/**
	 * Copies the fields set in the request onto the config and leaves the others unchanged, so the
	 * request works as a partial update. userName, type, url and port are copied whenever
	 * non-null, even if empty; password, dbName, protocol and samlProviderId only when non-empty,
	 * so those four cannot be cleared through this method. Nothing is persisted here.
	 */
	public static void setConfigInfo(Config vncAppAccessConfig, SetConfigDetailsRequest setConfigDetailsRequest) {
		if (setConfigDetailsRequest.userName != null) {
			vncAppAccessConfig.setUserName(setConfigDetailsRequest.userName);
		}

		if (setConfigDetailsRequest.type != null) {
			vncAppAccessConfig.setType(setConfigDetailsRequest.type);
		}
		if (setConfigDetailsRequest.url != null) {
			// Replace all trailing slashes with ""
			setConfigDetailsRequest.url = setConfigDetailsRequest.url.replaceFirst("/*$", "");
			vncAppAccessConfig.setUrl(setConfigDetailsRequest.url);
		}
		if (!(StringUtils.isEmpty(setConfigDetailsRequest.password))) {
			// Only the encrypted form is stored; checkLogin and reloadTargetSystemConfiguration
			// decrypt it again each time they need it.
			vncAppAccessConfig.setPassword(ProvisioningSecurity.encrypt(setConfigDetailsRequest.password));
		}
		if (!(StringUtils.isEmpty(setConfigDetailsRequest.dbName))) {
			vncAppAccessConfig.setDbName(setConfigDetailsRequest.dbName);
		}
		if (!(StringUtils.isEmpty(setConfigDetailsRequest.protocol))) {
			vncAppAccessConfig.setProtocol(setConfigDetailsRequest.protocol);
		}
		if (setConfigDetailsRequest.port != null) {
			vncAppAccessConfig.setPort(setConfigDetailsRequest.port);
		}
		if (!(StringUtils.isEmpty(setConfigDetailsRequest.samlProviderId))) {
			vncAppAccessConfig.setSamlProviderId(setConfigDetailsRequest.samlProviderId);
		}

	}

	/** Applies the target system configurations stored by /migration/config (at start of the service and the CLI). */
	public static void reloadStoredTargetSystemConfigurations(DirectoryData data) {
		// Configs are applied in stored order; if two share a type, the one later in the list is
		// applied last.
		for (Config vncAppAccessConfig : data.VncAppAccessConfigs().getAll())
			reloadTargetSystemConfiguration(data, vncAppAccessConfig);
	}

	/**
	 * Decrypts the stored password and passes URL, user name and password to the SiteConfig
	 * section for the config's type, then calls the matching handler's reset method. The mail type
	 * also passes protocol and port and rebuilds the ZimbraInstance held by data. The ERP type
	 * also passes the database name and parses samlProviderId with Integer.parseInt, so a missing
	 * or non-numeric value there throws NumberFormatException. A type matching no constant changes
	 * nothing.
	 */
	public static void reloadTargetSystemConfiguration(DirectoryData data, Config vncAppAccessConfig) {

		String decryptPassword = ProvisioningSecurity.decrypt(vncAppAccessConfig.getPassword());
		if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
			SiteConfig.Zimbra.setZimbraConfig(vncAppAccessConfig.getProtocol(), vncAppAccessConfig.getUrl(),
					Integer.valueOf(vncAppAccessConfig.getPort()), vncAppAccessConfig.getUserName(), decryptPassword);
			// Create the Instance with Zimbra configuration
			data.setZimbraInstance();
		} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
			SiteConfig.RedmineProAPI.setRedmineConfig(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
			VNCProjectHandler.resetVncProjectAccessConfig();
		} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
			SiteConfig.OdooAPI.setOdooConfig(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword, vncAppAccessConfig.getDbName(),
					Integer.parseInt(vncAppAccessConfig.getSamlProviderId()));
			VNCerpHandler.resetVNCerpAccessInfo();
		} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
			SiteConfig.OwncloudAPI.setOwncloudConfig(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
			VNCSafeHandler.resetVncSafeAccessConfig();
		} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
			SiteConfig.PloneAPI.setPloneConfig(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
			VNCPloneHandler.resetPloneAccessConfig();
		} else if (vncAppAccessConfig.getType().equals(OPENDJ)) {
			SiteConfig.OpenDjAPI.setOpenDjConfig(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
			VNCOpenDJHandler.resetVncProjectAccessConfig();
		} else if (vncAppAccessConfig.getType().equals(OPENIDM)) {
			SiteConfig.OpenIDMAPI.setOpenIDMConfig(vncAppAccessConfig.getUrl(), vncAppAccessConfig.getUserName(),
					decryptPassword);
			VNCOpenIDMHandler.resetOpenIDMaccessConfig();
		}

	}

	/**
	 * This method get all Zimbra Accounts with user details
	 * 
	 */
	public static List<ZimbraUser> getAllZimbraUsers(DirectoryData data) {
		// Fetches every account from the mail server and turns each account that is not a system
		// account into an unsaved ZimbraUser, reading names, uid and status from the account's
		// attribute list. An account counts as a system account when its name contains any of the
		// listed substrings. Returns an empty list when no ZimbraInstance is set.
		ZimbraInstance zimbraInstance = data.getZimbra();
		List<ZimbraUser> zimbraUsers = new ArrayList<>();

		if (zimbraInstance != null) {
			Log.debug(UNIT, String.format("Retrive account details from %s.", VNCMAIL));
			List<AccountInfo> zimbraAccounts = zimbraInstance.admin_getAllAccountsDetail();

			for (AccountInfo accountInfo : zimbraAccounts) {
				ZimbraUser zimbraUser = new ZimbraUser();
				// Plain substring matching: a name such as jane.admin is skipped just like the
				// admin account itself, while a name such as jane is kept.
				if (accountInfo.getName().contains("galsync") || accountInfo.getName().contains("admin")
						|| accountInfo.getName().contains("ham.") || accountInfo.getName().contains("virus-")
						|| accountInfo.getName().contains("galsync.") || accountInfo.getName().contains("spam.")) {
					// ignore system accounts
				} else {
					zimbraUser.setZimbraId(accountInfo.getId());
					zimbraUser.setName(accountInfo.getName());
					// The account name serves as both name and mail; the attribute loop below
					// fills only the other fields.
					zimbraUser.setMail(accountInfo.getName());

					List<Attr> attrs = accountInfo.getA();
					for (Attr attr : attrs) {

						// cn is matched case-sensitively while the other attribute names ignore
						// case; if an attribute appears twice, the last value read wins.
						if ("cn".equals(attr.getN())) {
							zimbraUser.setDisplayName(attr.getValue());
						}
						if ("givenName".equalsIgnoreCase(attr.getN())) {
							zimbraUser.setFirstName(attr.getValue());
						}
						if ("sn".equalsIgnoreCase(attr.getN())) {
							zimbraUser.setLastName(attr.getValue());
						}

						if ("uid".equalsIgnoreCase(attr.getN())) {
							zimbraUser.setUid(attr.getValue());
						}

						if ("zimbraAccountStatus".equalsIgnoreCase(attr.getN())) {
							zimbraUser.setAccountStatus(attr.getValue());
						}

					}
					zimbraUsers.add(zimbraUser);
				}

			}
			Log.debug(UNIT, String.format("Retrived account details successfully from  %s.", VNCMAIL));
			return zimbraUsers;
		}
		return zimbraUsers;
	}

	/**
	 * This method is used to generate end user link for enrollment
	 * 
	 */
	public static String generateEnduserLink(DirectoryData data, String mail) throws UnsupportedEncodingException {
		MigrationHistory migrationHistory = data.MigrationHistory().getByMail(mail);
		String url = SiteConfig.directoryMailConfig.getEnduserEnrollmentUrl();
		// random key so the link cannot be derived from the user data and the time
		byte[] secret = new byte[16];
		// The secret is Base64-encoded because generateChecksum takes its key as a String. The
		// secret is kept nowhere, so the stored checksum is the only record that the link can be
		// matched against.
		RANDOM.nextBytes(secret);
		// Example: row id 7 and user name jdoe followed by the mail give the plaintext "7jdoe"
		// plus the mail, which is then encrypted.
		String checksum = generateChecksum((migrationHistory.Id + migrationHistory.getUserName() + migrationHistory.getMail()), Base64.getEncoder().encodeToString(secret));
		// Saved before the URL is built, so the link is returned only after saveChecksumDetails
		// has committed its checksum row.
		saveChecksumDetails(data, migrationHistory.Id, checksum);
		String EnrollmentUrl = url + "?id=" + URLEncoder.encode(checksum, "UTF-8");
		return EnrollmentUrl;
	}

	/**
	 * This method is used to Save checksum details
	 * 
	 */
	public static void saveChecksumDetails(DirectoryData data, int id, String checksum) {
		data.getDataStore().startTransaction();
		ChecksumHistory checksumHistory = data.ChecksumHistory().getByUserId(id);
		if (checksumHistory != null) {
			checksumHistory.setChecksum(checksum);
			data.ChecksumHistory().save(checksumHistory);
		} else {
			checksumHistory = new ChecksumHistory();
			// The history id is stored as a String; the methods that follow a checksum parse it
			// back with Integer.parseInt.
			checksumHistory.setUserId(String.valueOf(id));
			checksumHistory.setChecksum(checksum);
			data.ChecksumHistory().save(checksumHistory);
		}
		data.getDataStore().commit();
	}

	/**
	 * This method is used to retrive the user details from add target applications
	 * 
	 */
	public static void retrieveUserDetails(DirectoryData data) throws Exception {
		List<Config> vncAppAccessConfigs = data.VncAppAccessConfigs().getAll();
		for (Config vncAppAccessConfig : vncAppAccessConfigs) {
			if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
				List<ZimbraUser> zimbraUsers = MigrationHelper.getAllZimbraUsers(data);
				for (ZimbraUser zimbraUser : zimbraUsers) {
					// Mail users are matched by their server id; the other applications use their
					// own ids, or the user name for the VNCSAFE type.
					ZimbraUser existZimbraUser = data.ZimbraUsers().getByzimbraId(zimbraUser.getZimbraId());
					IDMUser idmUser = data.IDMUsers().getByVNCMailId(zimbraUser.getZimbraId());
					if (existZimbraUser == null && idmUser == null) {
						data.ZimbraUsers().save(zimbraUser);
					}
				}
			} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
				Log.debug(UNIT, String.format("Retrive account details from %s.", VNCPROJECT));
				List<RedmineUser> redmineUsers = VNCProjectHandler.getAllUsers();
				for (RedmineUser redmineUser : redmineUsers) {
					RedmineUser existRedmineUser = data.RedmineUsers().getByRedmineId(redmineUser.getRedmineId());
					// The cached project id is converted with Integer.valueOf because the IDMUser
					// lookup takes a number.
					IDMUser idmUser = data.IDMUsers().getByVNCProjectId(Integer.valueOf(redmineUser.getRedmineId()));
					if (existRedmineUser == null && idmUser == null) {
						data.RedmineUsers().save(redmineUser);
					}
				}
				Log.info(UNIT, String.format("Retrived account details successfully from  %s.", VNCPROJECT));
			} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
				Log.debug(UNIT, String.format("Retrive account details from %s.", VNCPORTAL));
				List<PloneUser> ploneUsers = VNCPloneHandler.getAllUsers();
				for (PloneUser ploneUser : ploneUsers) {
					PloneUser existPloneUser = data.PloneUsers().getByPloneId(ploneUser.getPloneId());
					IDMUser idmUser = data.IDMUsers().getByVNCPortalId(ploneUser.getPloneId());
					if (existPloneUser == null && idmUser == null) {
						data.PloneUsers().save(ploneUser);
					}
				}
				Log.debug(UNIT, String.format("Retrived account details successfully from  %s.", VNCPORTAL));
			} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
				Log.debug(UNIT, String.format("Retrive account details from %s.", VNCERP));
				List<OdooUser> odooUsers = VNCerpHandler.getAllUserList();
				for (OdooUser odooUser : odooUsers) {
					OdooUser existPloneUser = data.OdooUsers().getByOdooId(odooUser.getOdooId());
					IDMUser idmUser = data.IDMUsers().getByVNCerpId(Integer.valueOf(odooUser.getOdooId()));

					if (existPloneUser == null && idmUser == null) {
						data.OdooUsers().save(odooUser);
					}
				}
				Log.debug(UNIT, String.format("Retrived account details successfully from  %s.", VNCERP));
			} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
				Log.debug(UNIT, String.format("Retrive account details from %s.", VNCSAFE));
				List<OwncloudUser> owncloudUsers = VNCSafeHandler.getAllUsers();
				for (OwncloudUser owncloudUser : owncloudUsers) {
					OwncloudUser existOwncloudUser = data.OwncloudUsers().getByUserName(owncloudUser.getUserName());
					IDMUser idmUser = data.IDMUsers().getByVNCSafeId(owncloudUser.getUserName());
					if (existOwncloudUser == null && idmUser == null) {
						data.OwncloudUsers().save(owncloudUser);
					}
				}
				Log.debug(UNIT, String.format("Retrived account details successfully from  %s.", VNCSAFE));
			}
		}
	}

	/**
	 * This method is used to remove the admin user stored in DB
	 * 
	 */
	public static void removeAdminUsers(DirectoryData data, List<Config> vncAppAccessConfigs) {
		data.getDataStore().startTransaction();
		for (Config vncAppAccessConfig : vncAppAccessConfigs) {
			if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
				RedmineUser redmineUser = data.RedmineUsers().getByLogin(vncAppAccessConfig.getUserName());
				if (redmineUser != null) {
					data.RedmineUsers().delete(redmineUser);
				}
			} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
				OdooUser odooUser = data.OdooUsers().getByLogin(vncAppAccessConfig.getUserName());
				if (odooUser != null) {
					data.OdooUsers().delete(odooUser);
				}
			} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
				OwncloudUser owncloudUser = data.OwncloudUsers().getByUserName(vncAppAccessConfig.getUserName());
				if (owncloudUser != null) {
					data.OwncloudUsers().delete(owncloudUser);
				}
			}
		}
		data.getDataStore().commit();
	}

	/**
	 * This method is used to generate the un migrated user list of users who have
	 * not yet enrolled their account
	 * 
	 */
	public static JsonObject generateUnMigrateUserList(DirectoryData data) throws Exception {
		List<Config> vncAppAccessConfigs = data.VncAppAccessConfigs().getAll();
		// Runs first so the deletions are already reflected in the getAll calls below.
		removeAdminUsers(data, vncAppAccessConfigs);
		// Loaded once and reused for every type. It holds migrated and unmigrated rows alike, so a
		// user who is mapped but has not yet enrolled is already left out of the lists.
		List<MigrationHistory> migrationHistories = data.MigrationHistory().getAll();
		JsonObject userList = new JsonObject();
		for (Config vncAppAccessConfig : vncAppAccessConfigs) {
			if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
				JsonArray vncMail = new JsonArray();
				List<ZimbraUser> zimbraUsers = data.ZimbraUsers().getAll();
				for (ZimbraUser zimbraUser : zimbraUsers) {
					boolean isMigrate = false;
					IDMUser idmUser = data.IDMUsers().getByVNCMailId(zimbraUser.getZimbraId());
					if (idmUser == null) {
						for (MigrationHistory migrationHistory : migrationHistories) {
							if ((migrationHistory.getZimbraUser() != null)
									&& (migrationHistory.getZimbraUser().Id == zimbraUser.Id)) {
								isMigrate = true;
								break;
							}
						}
					} else {
						isMigrate = true;
					}
					if (!isMigrate) {
						vncMail.add(new JsonPrimitive(zimbraUser.getName()));
					}
				}
				// The array is added even when empty, so every configured type of these five
				// appears as a key in the result.
				userList.add(VNCMAIL, vncMail);
			} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
				JsonArray vncProject = new JsonArray();
				List<RedmineUser> redmineUsers = data.RedmineUsers().getAll();
				for (RedmineUser redmineUser : redmineUsers) {
					boolean isMigrate = false;
					IDMUser idmUser = data.IDMUsers().getByVNCProjectId(Integer.valueOf(redmineUser.getRedmineId()));
					if (idmUser == null) {
						for (MigrationHistory migrationHistory : migrationHistories) {
							if ((migrationHistory.getRedmineUser() != null)
									&& (migrationHistory.getRedmineUser().Id == redmineUser.Id)) {
								isMigrate = true;
								break;
							}
						}
					} else {
						isMigrate = true;
					}
					if (!isMigrate) {
						vncProject.add(new JsonPrimitive(redmineUser.getLogin()));
					}
				}
				userList.add(VNCPROJECT, vncProject);
			} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
				JsonArray vncPortal = new JsonArray();
				List<PloneUser> ploneUsers = data.PloneUsers().getAll();
				for (PloneUser ploneUser : ploneUsers) {
					boolean isMigrate = false;
					IDMUser idmUser = data.IDMUsers().getByVNCPortalId(ploneUser.getPloneId());
					if (idmUser == null) {
						for (MigrationHistory migrationHistory : migrationHistories) {
							if ((migrationHistory.getPloneUser() != null)
									&& (migrationHistory.getPloneUser().Id == ploneUser.Id)) {
								isMigrate = true;
								break;
							}
						}
					} else {
						isMigrate = true;
					}
					if (!isMigrate) {
						vncPortal.add(new JsonPrimitive(ploneUser.getPloneId()));
					}
				}
				userList.add(VNCPORTAL, vncPortal);
			} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
				JsonArray vncerp = new JsonArray();
				List<OdooUser> odooUsers = data.OdooUsers().getAll();
				for (OdooUser odooUser : odooUsers) {
					boolean isMigrate = false;
					IDMUser idmUser = data.IDMUsers().getByVNCerpId(Integer.valueOf(odooUser.getOdooId()));
					if (idmUser == null) {
						for (MigrationHistory migrationHistory : migrationHistories) {
							if ((migrationHistory.getOdooUser() != null)
									&& (migrationHistory.getOdooUser().Id == odooUser.Id)) {
								isMigrate = true;
								break;
							}
						}
					} else {
						isMigrate = true;
					}
					if (!isMigrate) {
						vncerp.add(new JsonPrimitive(odooUser.getLogin()));
					}
				}
				userList.add(VNCERP, vncerp);
			} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
				JsonArray vncSafe = new JsonArray();
				List<OwncloudUser> owncloudUsers = data.OwncloudUsers().getAll();
				for (OwncloudUser owncloudUser : owncloudUsers) {
					boolean isMigrate = false;
					IDMUser idmUser = data.IDMUsers().getByVNCSafeId(owncloudUser.getUserName());
					if (idmUser == null) {
						for (MigrationHistory migrationHistory : migrationHistories) {
							if ((migrationHistory.getOwncloudUser() != null)
									&& (migrationHistory.getOwncloudUser().Id == owncloudUser.Id)) {
								isMigrate = true;
								break;
							}
						}
					} else {
						isMigrate = true;
					}
					if (!isMigrate) {
						vncSafe.add(new JsonPrimitive(owncloudUser.getUserName()));
					}
				}
				userList.add(VNCSAFE, vncSafe);
			}
		}
		return userList;
	}

	/**
	 * This method is used to generate the user mapped list of users whose account
	 * mapping is stored but who have not yet created their account at vnc
	 * directory
	 * 
	 */
	public static JsonObject getUserMappingList(DirectoryData data) throws Exception {

		List<Config> vncAppAccessConfigs = data.VncAppAccessConfigs().getAll();
		List<MigrationHistory> migrationHistories = data.MigrationHistory().getByIsMigrate(false);
		JsonObject userLists = new JsonObject();
		JsonArray userMappingList = new JsonArray();
		// The early return produces the same shape the loop would produce for an empty list.
		if (migrationHistories.size() == 0) {
			userLists.add("userMappingList", userMappingList);
			return userLists;
		}
		for (MigrationHistory migrationHistory : migrationHistories) {
			JsonObject userList = new JsonObject();
			for (Config vncAppAccessConfig : vncAppAccessConfigs) {
				if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
					if (migrationHistory.getZimbraUser() != null) {
						userList.add(VNCMAIL, new JsonPrimitive(migrationHistory.getZimbraUser().getName()));
					} else {
						// Gson stores a null value as JSON null, so the key is present with value
						// null rather than left out.
						userList.add(VNCMAIL, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
					if (migrationHistory.getRedmineUser() != null) {
						userList.add(VNCPROJECT, new JsonPrimitive(migrationHistory.getRedmineUser().getLogin()));
					} else {
						userList.add(VNCPROJECT, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
					if (migrationHistory.getOdooUser() != null) {
						userList.add(VNCERP, new JsonPrimitive(migrationHistory.getOdooUser().getLogin()));
					} else {
						userList.add(VNCERP, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
					if (migrationHistory.getOwncloudUser() != null) {
						userList.add(VNCSAFE, new JsonPrimitive(migrationHistory.getOwncloudUser().getUserName()));
					} else {
						userList.add(VNCSAFE, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
					if (migrationHistory.getPloneUser() != null) {
						userList.add(VNCPORTAL, new JsonPrimitive(migrationHistory.getPloneUser().getPloneId()));
					} else {
						userList.add(VNCPORTAL, null);
					}
				}
			}
			userList.add(ID, new JsonPrimitive(migrationHistory.Id));
			// The date is sent as the text returned by toString of the stored value, so its format
			// follows that value's type.
			userList.add("mappingDate", new JsonPrimitive(migrationHistory.getLastStateChange().toString()));
			userMappingList.add(userList);
		}
		userLists.add("userMappingList", userMappingList);
		return userLists;
	}

	/**
	 * This method is used to generate the user mapping info using the checksum
	 * 
	 */
	public static JsonObject getUserMappingInfo(DirectoryData data, String id) throws Exception {

		// The id parameter is the checksum taken from the link, not a numeric id.
		ChecksumHistory checksumHistory = data.ChecksumHistory().getByChecksum(id);
		JsonObject userList = new JsonObject();
		JsonObject userConfigList = new JsonObject();
		
		if (checksumHistory == null) {
			userList.add("userConfigList", userConfigList);
			userList.add("isMigrate", new JsonPrimitive(false));
			userList.addProperty("status", "notFound");
			return userList;
		} 
		
		MigrationHistory migrationHistory = data.MigrationHistory().getById(Integer.parseInt(checksumHistory.getUserId()));
		// The history row is loaded before the expiry check because the expired response still
		// reports isMigrate.
		if (isLinkExpired(checksumHistory)) {
			userList.add("userConfigList", userConfigList);
			userList.add("isMigrate", new JsonPrimitive(migrationHistory.isMigrate()));
			userList.addProperty("status", "expired");
			return userList;
		} 
		
		boolean isConfigued = true;
		// Reused by all five checks; only whether each lookup returned null matters.
		Config vncAppAccessConfig = null;
		if (migrationHistory.getZimbraUser() != null) {
			vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCMAIL);
			// The application without a config is left out of userConfigList, and the remaining
			// applications are still checked and listed.
			if (vncAppAccessConfig == null) {
				isConfigued = false;
			} else {
				userConfigList.addProperty(VNCMAIL, migrationHistory.getZimbraUser().getName());
			}
		}
		if (migrationHistory.getRedmineUser() != null) {
			vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCPROJECT);
			if (vncAppAccessConfig == null) {
				isConfigued = false;
			} else {
				userConfigList.addProperty(VNCPROJECT, migrationHistory.getRedmineUser().getLogin());
			}
		}
		if (migrationHistory.getOdooUser() != null) {
			vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCERP);
			if (vncAppAccessConfig == null) {
				isConfigued = false;
			} else {
				userConfigList.addProperty(VNCERP, migrationHistory.getOdooUser().getLogin());
			}
		}
		if (migrationHistory.getOwncloudUser() != null) {
			vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCSAFE);
			if (vncAppAccessConfig == null) {
				isConfigued = false;
			} else {
				userConfigList.addProperty(VNCSAFE, migrationHistory.getOwncloudUser().getUserName());
			}
		}

		if (migrationHistory.getPloneUser() != null) {
			vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCPORTAL);
			if (vncAppAccessConfig == null) {
				isConfigued = false;
			} else {
				userConfigList.addProperty(VNCPORTAL, migrationHistory.getPloneUser().getPloneId());
			}
		}
		// Added whatever its value; addProperty with a null String stores JSON null.
		userConfigList.addProperty(ALTERNATEMAIL, migrationHistory.getAlternateMail());
		userList.add("userConfigList", userConfigList);
		userList.add("isMigrate", new JsonPrimitive(migrationHistory.isMigrate()));
		if (isConfigued) {
			userList.addProperty("status", "success");
		} else {
			userList.addProperty("status", "down");
		}
		
		return userList;
	}

	/**
	 * This method is used to generate the migrated user list of users who enrolled
	 * their account and created their account at vnc directory successfully
	 * 
	 */
	public static JsonObject getMigratedUserList(DirectoryData data) throws Exception {
		List<Config> vncAppAccessConfigs = data.VncAppAccessConfigs().getAll();
		List<MigrationHistory> migrationHistories = data.MigrationHistory().getByIsMigrate(true);
		JsonObject userLists = new JsonObject();
		JsonArray migrateUserList = new JsonArray();
		if (migrationHistories.size() == 0) {
			userLists.add("migrateUserList", migrateUserList);
			return userLists;
		}
		for (MigrationHistory migrationHistory : migrationHistories) {
			JsonObject userList = new JsonObject();
			for (Config vncAppAccessConfig : vncAppAccessConfigs) {
				if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
					if (migrationHistory.getZimbraUser() != null) {
						userList.add(VNCMAIL, new JsonPrimitive(migrationHistory.getZimbraUser().getName()));
					} else {
						userList.add(VNCMAIL, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
					if (migrationHistory.getRedmineUser() != null) {
						userList.add(VNCPROJECT, new JsonPrimitive(migrationHistory.getRedmineUser().getLogin()));
					} else {
						userList.add(VNCPROJECT, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
					if (migrationHistory.getOdooUser() != null) {
						userList.add(VNCERP, new JsonPrimitive(migrationHistory.getOdooUser().getLogin()));
					} else {
						userList.add(VNCERP, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
					if (migrationHistory.getOwncloudUser() != null) {
						userList.add(VNCSAFE, new JsonPrimitive(migrationHistory.getOwncloudUser().getUserName()));
					} else {
						userList.add(VNCSAFE, null);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
					if (migrationHistory.getPloneUser() != null) {
						userList.add(VNCPORTAL, new JsonPrimitive(migrationHistory.getPloneUser().getPloneId()));
					} else {
						userList.add(VNCPORTAL, null);
					}
				}

			}
			userList.add("userName", new JsonPrimitive(migrationHistory.getUserName()));
			// new JsonPrimitive rejects a null String, so each migrated row needs a user name and
			// an alternate mail to be listed.
			userList.add(ALTERNATEMAIL, new JsonPrimitive(migrationHistory.getAlternateMail()));
			userList.add("migrationDate", new JsonPrimitive(migrationHistory.getLastStateChange().toString()));
			migrateUserList.add(userList);
		}
		userLists.add("migrateUserList", migrateUserList);
		return userLists;
	}

	/**
	 * This method is used to create the idm user information
	 * 
	 */
	public static IDMUser generateIDMUser(DirectoryData data, HashMap<String, String> userMap) {
		IDMUser idmUser = new IDMUser();
		// Turns null flags into false, so the Boolean flags read by saveUserMigrationHistories and
		// updateUserName can be unboxed for applications the user is not mapped to.
		setDefaultGroupValue(idmUser);
		if (userMap.containsKey(VNCSAFE)) {
			String value = userMap.get(VNCSAFE);
			if (value != null && !"".equals(value)) {
				OwncloudUser owncloudUser = data.OwncloudUsers().getByUserName(value);
				idmUser.setUid(owncloudUser.getUserName());
				idmUser.setUserName(owncloudUser.getUserName());
				// A VNCSAFE account offers no other name data, so its user name fills uid, user
				// name and every name field.
				idmUser.setGivenName(owncloudUser.getUserName());
				idmUser.setDisplayName(owncloudUser.getUserName());
				idmUser.setSn(owncloudUser.getUserName());
				idmUser.setVncSafe(true);
				idmUser.setVncSafeId(owncloudUser.getUserName());
			}
		}

		if (userMap.containsKey(VNCMAIL)) {
			String value = userMap.get(VNCMAIL);
			if (value != null && !"".equals(value)) {
				ZimbraUser zimbraUser = data.ZimbraUsers().getByName(value);
				idmUser.setDisplayName(zimbraUser.getDisplayName());
				idmUser.setAccountState(zimbraUser.getAccountStatus());
				idmUser.setSn(zimbraUser.getLastName());
				// An empty first name falls back to the last name for the given name.
				if (zimbraUser.getFirstName().equals("")) {
					idmUser.setGivenName(zimbraUser.getLastName());
				} else {
					idmUser.setGivenName(zimbraUser.getFirstName());
				}
				idmUser.setMail(zimbraUser.getMail());
				// Keeps a user name already taken from the VNCSAFE account; otherwise the mail uid
				// becomes both uid and user name.
				if (idmUser.getUserName().equals("")) {
					idmUser.setUid(zimbraUser.getUid());
					idmUser.setUserName(zimbraUser.getUid());
				}
				idmUser.setVncMail(true);
				idmUser.setVncMailId(zimbraUser.getZimbraId());
			}
		}
		if (userMap.containsKey(VNCPROJECT)) {
			String value = userMap.get(VNCPROJECT);
			if (value != null && !"".equals(value)) {
				RedmineUser redmineUser = data.RedmineUsers().getByLogin(value);
				// An empty mail here means no mail account supplied one, so the project names
				// replace whatever the VNCSAFE account set.
				if (idmUser.getMail().equals("")) {
					idmUser.setGivenName(redmineUser.getFirstName());
					idmUser.setSn(redmineUser.getLastName());
					idmUser.setDisplayName(redmineUser.getFullName());
				}
				if (idmUser.getUserName().equals("")) {
					idmUser.setUid(redmineUser.getLogin());
					idmUser.setUserName(redmineUser.getLogin());
				}
				idmUser.setVncProject(true);
				idmUser.setVncProjectId(Integer.valueOf(redmineUser.getRedmineId()));
			}
		}
		if (userMap.containsKey(VNCERP)) {
			String value = userMap.get(VNCERP);
			if (value != null && !"".equals(value)) {
				OdooUser odooUser = data.OdooUsers().getByLogin(value);
				// The ERP user has only a single name, which fills both given name and surname,
				// and only when the given name is still empty.
				if ("".equals(idmUser.getGivenName())) {
					idmUser.setGivenName(odooUser.getName());
					idmUser.setSn(odooUser.getName());
				}
				if ("".equals(idmUser.getDisplayName())) {
					idmUser.setDisplayName(odooUser.getName());
				}
				if (idmUser.getUserName().equals("")) {
					idmUser.setUid(odooUser.getLogin());
					idmUser.setUserName(odooUser.getLogin());
				}
				idmUser.setVncErp(true);
				idmUser.setVncErpId(Integer.valueOf(odooUser.getOdooId()));
			}
		}
		if (userMap.containsKey(VNCPORTAL)) {
			String value = userMap.get(VNCPORTAL);
			if (value != null && !"".equals(value)) {
				PloneUser ploneUser = data.PloneUsers().getByPloneId(value);
				if ("".equals(idmUser.getGivenName())) {
					idmUser.setGivenName(ploneUser.getUserName());
					idmUser.setSn(ploneUser.getUserName());
				}
				if ("".equals(idmUser.getDisplayName())) {
					idmUser.setDisplayName(ploneUser.getFullName());
				}
				if (idmUser.getUserName().equals("")) {
					// The portal user's plone id, not its user name, becomes uid and user name.
					idmUser.setUid(ploneUser.getPloneId());
					idmUser.setUserName(ploneUser.getPloneId());
				}
				idmUser.setVncPortal(true);
				idmUser.setVncPortalId(ploneUser.getPloneId());
			}
		}
		if (userMap.containsKey(ALTERNATEMAIL)) {
			String value = userMap.get(ALTERNATEMAIL);
			if (value != null && !"".equals(value)) {
				idmUser.setAlternateMail(value);
				// The alternate mail stands in as the primary mail only when no mail account
				// supplied one; for a user mapped to VNCSAFE alone it is the only mail the user
				// gets.
				if (idmUser.getMail().equals("")) {
					idmUser.setMail(value);
				}
			}
		}

		if (userMap.containsKey(PASSWORD)) {
			String value = userMap.get(PASSWORD);
			if (value != null && !"".equals(value)) {
				// Copied as given; startMigrateUser removes it from the object before saving it
				// locally and before updating the applications.
				idmUser.setPassword(value);
			}
		}
		return idmUser;
	}

	/**
	 * This method is used to save the user mapping details, create the enrollment
	 * link for users and send it to the mail id of each user
	 * 
	 */
	public static JsonObject saveUserMappingDetails(DirectoryData data, List<HashMap<String, String>> userList) {

		JsonObject response = new JsonObject();
		try {
			List<IDMUser> idmUsers = new ArrayList<>();
			for (HashMap<String, String> userMap : userList) {
				IDMUser idmUser = generateIDMUser(data, userMap);
				idmUsers.add(idmUser);
			}
			// Histories must be committed before mailing, because generateEnduserLink finds each
			// row by the mail stored here.
			saveUserMigrationHistories(data, idmUsers);
			sendUserMappingNotification(data, idmUsers);
			response.addProperty("status", "success");

		} catch (Exception e) {
			response.addProperty("status", "failure");
		}
		return response;
	}

	/**
	 * This method is used to send the mail to admin once anyone of the ADD
	 * application is down
	 * 
	 */
	public static void sendServerDownNotification(DirectoryData data, String server) throws Exception {
		String userMail = getAdminMail(data, SiteConfig.Zimbra.getZimbraUserName());
		String subject = SiteConfig.directoryMailConfig.getEnrollmentServerDownSubject();
		String bodyText = String.format(SiteConfig.directoryMailConfig.getEnrollmentServerDownTextBody(), server);
		String bodyHtml = String.format(SiteConfig.directoryMailConfig.getEnrollmentServerDownHtmlBody(), server);

		sendMail(data, userMail, "", subject, bodyText, bodyHtml);
	}

	/**
	 * This method is used to send the mapping deletion mail to the given mail id
	 * 
	 */
	public static JsonObject sendUserMappingDeleteNotification(DirectoryData data, String userName, String mail) {

		JsonObject response = new JsonObject();
		try {
			String supportMail = SiteConfig.directoryMailConfig.getSupportMailAddress();
			String subject = SiteConfig.directoryMailConfig.getEnrollmentMailSubject();
			String bodyText = String.format(SiteConfig.directoryMailConfig.getEnrollmentUserDeleteTextBody(), userName, supportMail);
			String bodyHtml = String.format(SiteConfig.directoryMailConfig.getEnrollmentUserDeleteHtmlBody(), userName, supportMail);

			sendMail(data, mail, "", subject, bodyText, bodyHtml);
			response.addProperty("status", "success");
		} catch (Exception e) {
			response.addProperty("status", "failure");
		}
		return response;
	}

	/**
	 * This method is used to send the enrollment reminder mail with a new
	 * enrollment link to the mail id of the user
	 * 
	 */
	public static JsonObject sendUserMappingReminderNotification(DirectoryData data, int id) {

		JsonObject response = new JsonObject();
		try {
			MigrationHistory migrationHistory = data.MigrationHistory().getById(id);
			if (migrationHistory == null) {
				response.addProperty("status", "failure");
			} else {

				String userMail = migrationHistory.getMail();
				String userName = migrationHistory.getUserName();
				String enrollmentLink = generateEnduserLink(data, userMail);
				String supportMail = SiteConfig.directoryMailConfig.getSupportMailAddress();
				String subject = SiteConfig.directoryMailConfig.getEnrollmentReminderSubject();
				String bodyText = String.format(SiteConfig.directoryMailConfig.getEnrollmentUserMapTextBody(), userName, enrollmentLink,
						supportMail);
				String bodyHtml = String.format(SiteConfig.directoryMailConfig.getEnrollmentUserMapHtmlBody(), userName, enrollmentLink,
						supportMail);

				sendMail(data, userMail, "", subject, bodyText, bodyHtml);
				response.addProperty("status", "success");
			}
		} catch (Exception e) {
			response.addProperty("status", "failure");
		}
		return response;
	}

	/**
	 * This method is used to send the enrollment link again to the user that
	 * belongs to the given checksum
	 * 
	 */
	public static JsonObject resendLinkNotification(DirectoryData data, String checksum) {

		JsonObject response = null;
		if (checksum != null && !checksum.isEmpty()) {
			ChecksumHistory checksumHistory = data.ChecksumHistory().getByChecksum(checksum);
			if (checksumHistory != null) {
				int id = Integer.parseInt(checksumHistory.getUserId());
				response = sendUserMappingReminderNotification(data, id);
			} else {
				response = new JsonObject();
				response.addProperty("status", "failure");

			}
		} else {
			response = new JsonObject();
			response.addProperty("status", "failure");

		}
		return response;

	}

	/**
	 * This method is used to generate the enrollment link for users and send it to
	 * the mail id of each user
	 * 
	 */
	public static void sendUserMappingNotification(DirectoryData data, List<IDMUser> idmUsers) throws Exception {

		String subject = SiteConfig.directoryMailConfig.getEnrollmentMailSubject();
		String supportMail = SiteConfig.directoryMailConfig.getSupportMailAddress();
		for (IDMUser idmUser : idmUsers) {
			String userMail = idmUser.getMail();
			String userName = idmUser.getUserName();
			// The lookup by mail works because saveUserMigrationHistories stored this same mail on
			// the row.
			String enrollmentLink = generateEnduserLink(data, userMail);
			String bodyText = String.format(SiteConfig.directoryMailConfig.getEnrollmentUserMapTextBody(), userName, enrollmentLink,
					supportMail);
			String bodyHtml = String.format(SiteConfig.directoryMailConfig.getEnrollmentUserMapHtmlBody(), userName, enrollmentLink,
					supportMail);
			sendMail(data, userMail, "", subject, bodyText, bodyHtml);
		}
	}

	/**
	 * This method is used to change the password of user at VNC Directory
	 * 
	 */
	public static JsonObject changePasswordDetail(DirectoryData data, HashMap<String, String> userMap) {
		JsonObject response = new JsonObject();
		if (userMap.containsKey(ID)) {
			if (userMap.get(ID) == null || userMap.get(ID).isEmpty()) {
				response.addProperty("status", "inValidate");
				return response;
			} else {
				ChecksumHistory checksumHistory = data.ChecksumHistory().getByChecksum(userMap.get(ID));
				if (checksumHistory == null || isLinkExpired(checksumHistory)) {
					response.addProperty("status", "inValidate");
					return response;
				} else {
					int id = Integer.parseInt(checksumHistory.getUserId());
					if (userMap.containsKey(PASSWORD)) {
						if (userMap.get(PASSWORD) == null || userMap.get(PASSWORD).isEmpty()) {
							response.addProperty("status", "inValidate");
							return response;
						} else {
							String password = userMap.get(PASSWORD);
							MigrationHistory migrationHistory = data.MigrationHistory().getById(id);
							if (migrationHistory != null) {
								IDMUser idmUser = data.IDMUsers().getByUserName(migrationHistory.getUserName());
								try {
									// getServerMappingStatus also requires the logins of every
									// application this user is mapped to, not only the directory
									// back ends.
									if (getServerMappingStatus(data, idmUser)) {
										VNCOpenIDMHandler.changePassword(idmUser.getUserName(), password);
										// The checksum is deleted only after the change succeeded,
										// so if the change throws the same link can be used again.
										deleteChecksumHistory(data, id);
										response.addProperty("status", "success");
									} else {
										response.addProperty("status", "down");
									}
								} catch (Exception e) {
									response.addProperty("status", "failure");
								}
							} else {
								response.addProperty("status", "inValidate");
							}
						}
					} else {
						response.addProperty("status", "inValidate");
						return response;
					}
				}
			}
		} else {
			response.addProperty("status", "inValidate");
			return response;
		}
		return response;
	}

	/**
	 * This method is used to start the user enrollment process for each user
	 * 
	 */
	public static JsonObject startMigrateUser(DirectoryData data, HashMap<String, String> userMap) {
		JsonObject response = new JsonObject();
		boolean isValidate = false;
		if (userMap.containsKey(ID)) {
			if (userMap.get(ID) == null || userMap.get(ID).isEmpty()) {
				response.addProperty("status", "inValidate");
				return response;
			} else {
				ChecksumHistory checksumHistory = data.ChecksumHistory().getByChecksum(userMap.get(ID));
				if (checksumHistory == null || isLinkExpired(checksumHistory)) {
					response.addProperty("status", "inValidate");
					return response;
				} else {
					int id = Integer.parseInt(checksumHistory.getUserId());
					// The && stops when the entries fail, and isValidateUserEntry fails when no
					// history row exists, so isMigrate is read only for an existing row; a null
					// flag counts as not migrated.
					isValidate = isValidateUserEntry(data, userMap, id)
							&& !Boolean.TRUE.equals(data.MigrationHistory().getById(id).isMigrate());
					if (isValidate) {
						IDMUser idmUser = generateIDMUser(data, userMap);
						if (getServerMappingStatus(data, idmUser)) {
							try {
								// The password is held aside so it is neither stored with the
								// local IDMUser nor pushed to the applications by updateUserName,
								// then put back for creating the directory entries.
								String password = idmUser.getPassword();
								idmUser.setPassword(null);
								updateUserName(data, idmUser);
								saveIDMUser(data, idmUser);
								idmUser.setPassword(password);
								createUsersDJIDM(data, idmUser);
								// Marking the history migrated comes last, so if an earlier step
								// throws the row stays unmigrated and its checksum stays stored.
								updateMigrationHistory(data, idmUser, id);
								JsonObject jsonUser = new JsonObject();
								jsonUser.addProperty("mail", idmUser.getMail());
								jsonUser.addProperty("userName", idmUser.getUserName());
								jsonUser.addProperty(ALTERNATEMAIL, idmUser.getAlternateMail());
								jsonUser.addProperty("link", SiteConfig.directoryMailConfig.getVNCDirectoryUrl());
								response.add("user", jsonUser);
								response.addProperty("status", "success");
							} catch (Exception e) {
								e.printStackTrace();
								Log.debug(UNIT, "RollBack Started for user enrollment");
								// Rollback removes the local user, then the directory user, then
								// resets the applications; the password is cleared first so
								// setUserAccountInfo does not pass it on during the reset.
								deleteIDMUser(data, idmUser);
								rollbackUserOnDJ(idmUser);
								idmUser.setPassword(null);
								rollbackUserOnTargetApp(data, idmUser);
								response.addProperty("status", "failure");
								Log.debug(UNIT, new StringBuilder().append("Rollbacked user enrollment process for user :")
										.append(idmUser.getDisplayName()).toString());
							}
						} else {
							response.addProperty("status", "down");
						}
					} else {
						response.addProperty("status", "inValidate");
					}
				}
			}
		} else {
			response.addProperty("status", "inValidate");
			return response;
		}
		return response;
	}

	/**
	 * This method is used to check if the add applications are running or not
	 * 
	 */
	public static boolean getServerMappingStatus(DirectoryData data, IDMUser idmUser) {
		boolean isValid = true;
		try {
			// Both the flag and the id are required; a flagged user without an id is not checked
			// for that application.
			if (idmUser.isVncMail() && idmUser.getVncMailId() != null) {
				Config vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCMAIL);
				if (!checkLogin(data, vncAppAccessConfig)) {
					isValid = false;
					return isValid;
				}
			}
			if (idmUser.isVncProject() && idmUser.getVncProjectId() != null) {
				Config vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCPROJECT);
				if (!checkLogin(data, vncAppAccessConfig)) {
					isValid = false;
					return isValid;
				}
			}
			if (idmUser.isVncErp() && idmUser.getVncErpId() != null) {
				Config vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCERP);
				if (!checkLogin(data, vncAppAccessConfig)) {
					isValid = false;
					return isValid;
				}
			}
			if (idmUser.isVncPortal() && idmUser.getVncPortalId() != null) {
				Config vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCPORTAL);
				if (!checkLogin(data, vncAppAccessConfig)) {
					isValid = false;
					return isValid;
				}
			}
			if (idmUser.isVncSafe() && idmUser.getVncSafeId() != null) {
				Config vncAppAccessConfig = data.VncAppAccessConfigs().getByType(VNCSAFE);
				if (!checkLogin(data, vncAppAccessConfig)) {
					isValid = false;
					return isValid;
				}
			}
			// The directory back ends are checked for every user whatever the mappings, OpenDJ
			// first and OpenIDM only if that login succeeded.
			Config vncAppAccessConfig = data.VncAppAccessConfigs().getByType(OPENDJ);
			if (!checkLogin(data, vncAppAccessConfig)) {
				isValid = false;
				return isValid;
			} else {
				vncAppAccessConfig = data.VncAppAccessConfigs().getByType(OPENIDM);
				if (!checkLogin(data, vncAppAccessConfig)) {
					isValid = false;
					return isValid;
				}
			}

		} catch (Exception e) {
			isValid = false;
			e.printStackTrace();
		}
		return isValid;
	}

	/**
	 * This method is used to validate account information while user enrolling their
	 * account
	 * 
	 */
	public static boolean isValidateUserEntry(DirectoryData data, HashMap<String, String> userMap, int id) {
		MigrationHistory migrationHistory = data.MigrationHistory().getById(id);
		boolean isValid = true;
		if (migrationHistory != null) {

			if (userMap.containsKey(VNCSAFE)) {
				String value = userMap.get(VNCSAFE);
				if (value == null || value.isEmpty()) {
					isValid = false;
					return isValid;
				} else if (!value.equals(migrationHistory.getOwncloudUser().getUserName())) {
					isValid = false;
					return isValid;
				}
			}
			if (userMap.containsKey(VNCMAIL)) {
				String value = userMap.get(VNCMAIL);
				if (value == null || value.isEmpty()) {
					isValid = false;
					return isValid;
				} else if (!value.equals(migrationHistory.getZimbraUser().getName())) {
					isValid = false;
					return isValid;
				}
			}
			if (userMap.containsKey(VNCPROJECT)) {
				String value = userMap.get(VNCPROJECT);
				if (value == null || value.isEmpty()) {
					isValid = false;
					return isValid;
				} else if (!value.equals(migrationHistory.getRedmineUser().getLogin())) {
					isValid = false;
					return isValid;
				}
			}
			if (userMap.containsKey(VNCERP)) {
				String value = userMap.get(VNCERP);
				if (value == null || value.isEmpty()) {
					isValid = false;
					return isValid;
				} else if (!value.equals(migrationHistory.getOdooUser().getLogin())) {
					isValid = false;
					return isValid;
				}
			}

			if (userMap.containsKey(VNCPORTAL)) {
				String value = userMap.get(VNCPORTAL);
				if (value == null || value.isEmpty()) {
					isValid = false;
					return isValid;
				} else if (!value.equals(migrationHistory.getPloneUser().getPloneId())) {
					isValid = false;
					return isValid;

				}
			}

		} else {
			isValid = false;
		}
		return isValid;
	}

	/**
	 * Below is the list of methods to handle the steps involved in data manipulate
	 * while users are enrolling their account (It include create, update and
	 * delete user information)
	 * 
	 */

	public static void setDefaultGroupValue(IDMUser user) {
		if (user.isVncProject() == null) {
			user.setVncProject(false);
		}
		if (user.isVncMail() == null) {
			user.setVncMail(false);
		}
		if (user.isVncPortal() == null) {
			user.setVncPortal(false);
		}
		if (user.isVncSafe() == null) {
			user.setVncSafe(false);
		}
		if (user.isVncTalk() == null) {
			user.setVncTalk(false);
		}
		if (user.isVncErp() == null) {
			user.setVncErp(false);
		}
	}

	/**
	 * Writes one unmigrated MigrationHistory row per IDMUser in a single transaction, copying
	 * names and mails and linking the cached application users found by the ids generateIDMUser
	 * set. The group flags are unboxed, so each must be non-null, which setDefaultGroupValue
	 * ensures for generated users.
	 */
	public static void saveUserMigrationHistories(DirectoryData data, List<IDMUser> idmUsers) {
		data.getDataStore().startTransaction();
		for (IDMUser idmUser : idmUsers) {
			MigrationHistory migrationHistory = new MigrationHistory();
			migrationHistory.setDisplayName(idmUser.getDisplayName());
			migrationHistory.setFirstName(idmUser.getGivenName());
			migrationHistory.setLastName(idmUser.getSn());
			migrationHistory.setAlternateMail(idmUser.getAlternateMail());
			migrationHistory.setMail(idmUser.getMail());
			migrationHistory.setUserName(idmUser.getUserName());
			migrationHistory.setMigrate(false);

			if (idmUser.isVncMail()) {
				ZimbraUser zimbraUser = data.ZimbraUsers().getByzimbraId(idmUser.getVncMailId());
				migrationHistory.setZimbraUser(zimbraUser);
			}
			if (idmUser.isVncProject()) {
				// The numeric project and ERP ids are turned back into Strings for the cache
				// lookups.
				RedmineUser redmineUser = data.RedmineUsers().getByRedmineId(idmUser.getVncProjectId().toString());
				migrationHistory.setRedmineUser(redmineUser);
			}
			if (idmUser.isVncErp()) {
				OdooUser odooUser = data.OdooUsers().getByOdooId(idmUser.getVncErpId().toString());
				migrationHistory.setOdooUser(odooUser);
			}
			if (idmUser.isVncPortal()) {
				PloneUser ploneUser = data.PloneUsers().getByPloneId(idmUser.getVncPortalId());
				migrationHistory.setPloneUser(ploneUser);
			}
			if (idmUser.isVncSafe()) {
				OwncloudUser owncloudUser = data.OwncloudUsers().getByUserName(idmUser.getVncSafeId());
				migrationHistory.setOwncloudUser(owncloudUser);
			}

			data.MigrationHistory().save(migrationHistory);
		}
		data.getDataStore().commit();
	}

	/**
	 * Marks the history row migrated in one transaction, copying the final mail and alternate mail
	 * onto it and clearing its password field. The row must exist, since its fields are set
	 * without a null check.
	 */
	public static void updateMigrationHistory(DirectoryData data, IDMUser idmUser, int id) {
		data.getDataStore().startTransaction();
		MigrationHistory migrationHistory = data.MigrationHistory().getById(id);
		migrationHistory.setMail(idmUser.getMail());
		migrationHistory.setAlternateMail(idmUser.getAlternateMail());
		migrationHistory.setPassword(null);
		migrationHistory.setMigrate(true);
		data.MigrationHistory().save(migrationHistory);
		data.getDataStore().commit();
	}

	/**
	 * Removes the link checksum for a history id, so the link no longer resolves; when none is
	 * stored it only opens and commits an empty transaction.
	 */
	public static void deleteChecksumHistory(DirectoryData data, int userId) {
		data.getDataStore().startTransaction();
		ChecksumHistory checksumHistory = data.ChecksumHistory().getByUserId(userId);
		if (checksumHistory != null) {
			data.ChecksumHistory().delete(checksumHistory);
		}
		data.getDataStore().commit();
	}

	/**
	 * Saves the IDMUser in its own transaction, separate from the later history update in
	 * startMigrateUser.
	 */
	public static void saveIDMUser(DirectoryData data, IDMUser idmUser) {
		data.getDataStore().startTransaction();
		data.IDMUsers().save(idmUser);
		data.getDataStore().commit();
	}

	/**
	 * Removes the stored row found by user name rather than the object given, so during rollback
	 * it finds the row saved from this user's data; when none exists nothing is deleted.
	 */
	public static void deleteIDMUser(DirectoryData data, IDMUser idmUser) {
		data.getDataStore().startTransaction();
		IDMUser existUser = data.IDMUsers().getByUserName(idmUser.getUserName());
		if (existUser != null) {
			data.IDMUsers().delete(existUser);
		}
		data.getDataStore().commit();
	}

	/**
	 * Creates the directory entries in a fixed order: the user through VNCOpenDJHandler, then
	 * createDomain and createUser through VNCOpenIDMHandler. An exception stops the sequence and
	 * propagates to the rollback in startMigrateUser.
	 */
	public static void createUsersDJIDM(DirectoryData data, IDMUser idmUser) throws Exception {
		/**
		 * Create the user on OpenDJ
		 */
		VNCOpenDJHandler.createUser(idmUser);

		/**
		 * Create the domain for user on OpenIDM
		 */
		VNCOpenIDMHandler.createDomain(idmUser);

		/**
		 * Create the user on OpenIDM
		 */
		VNCOpenIDMHandler.createUser(idmUser);

	}

	/**
	 * Deletes the user through VNCOpenDJHandler only if it exists there; an IOException is printed
	 * and swallowed so the rest of the rollback still runs.
	 */
	public static void rollbackUserOnDJ(IDMUser idmUser) {
		try {
			boolean isExists = VNCOpenDJHandler.isUserExists(idmUser);
			if (isExists) {
				VNCOpenDJHandler.deleteUser(idmUser);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method update the mail id and user name of each user and update the
	 * details to add applications
	 * 
	 */
	public static boolean updateUserName(DirectoryData data, IDMUser idmUser) throws Exception {

		boolean isValid = false;
		// Dispatch follows the stored config list, so an application without a config is not
		// updated even when the user is mapped to it.
		List<Config> configs = data.VncAppAccessConfigs().getAll();
		for (Config vncAppAccessConfig : configs) {
			if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
				if (idmUser.isVncMail()) {
					UserAccount account = new UserAccount();
					setUserAccountInfo(idmUser, account);
					ZimbraInstance zimbraInstance = data.getZimbra();
					if (zimbraInstance != null) {
						// The admin status is read before the modify call and passed to it along
						// with the new account data.
						boolean isZimbraAdmin = zimbraInstance.isZimbraAdminByID(idmUser.getVncMailId());
						if (zimbraInstance.admin_getAccountInfoById(idmUser.getVncMailId(), true) != null) {
							zimbraInstance.admin_modifyIDMAccount(account, idmUser.getVncMailId(), isZimbraAdmin);
						}
					}
				}
			} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {
				if (idmUser.isVncProject()) {
					VNCProjectHandler.updateUser(idmUser);
				}
			} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
				if (idmUser.isVncPortal()) {
					isValid = VNCPloneHandler.updatePloneUser(idmUser);
				}

			} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
				if (idmUser.isVncSafe()) {
					isValid = VNCSafeHandler.updateOwncloudUser(idmUser);
				}
			} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
				if (idmUser.isVncErp()) {
					isValid = VNCerpHandler.updateOdooUser(idmUser);
				}
			}
		}
		return isValid;
	}

	/**
	 * This method is used to reset the user information back to its expected state
	 * when something failed while the user was enrolling their account
	 * 
	 */
	public static boolean rollbackUserOnTargetApp(DirectoryData data, IDMUser idmUser) {

		boolean isValid = false;

		try {
			List<Config> configs = data.VncAppAccessConfigs().getAll();
			for (Config vncAppAccessConfig : configs) {
				if (vncAppAccessConfig.getType().equals(VNCMAIL)) {
					if (idmUser.isVncMail()) {
						UserAccount account = new UserAccount();
						// The cached copy saved during retrieval supplies the values written back
						// to the mail account.
						ZimbraUser zimbraUser = data.ZimbraUsers().getByzimbraId(idmUser.getVncMailId());
						idmUser.setDisplayName(zimbraUser.getDisplayName());
						idmUser.setGivenName(zimbraUser.getFirstName());
						idmUser.setSn(zimbraUser.getLastName());
						idmUser.setMail(zimbraUser.getMail());
						setUserAccountInfo(idmUser, account);
						ZimbraInstance zimbraInstance = data.getZimbra();
						if (zimbraInstance != null) {
							boolean isZimbraAdmin = zimbraInstance.isZimbraAdminByID(idmUser.getVncMailId());
							if (zimbraInstance.admin_getAccountInfoById(idmUser.getVncMailId(), true) != null) {
								zimbraInstance.admin_modifyIDMAccount(account, idmUser.getVncMailId(), isZimbraAdmin);
							}
						}
					}
				} else if (vncAppAccessConfig.getType().equals(VNCPROJECT)) {

					if (idmUser.isVncProject()) {
						RedmineUser redmineUser = data.RedmineUsers().getByRedmineId(String.valueOf(idmUser.getVncProjectId()));
						idmUser.setGivenName(redmineUser.getFirstName());
						idmUser.setSn(redmineUser.getLastName());
						idmUser.setMail(redmineUser.getMail());
						idmUser.setUserName(redmineUser.getLogin());
						VNCProjectHandler.updateUser(idmUser);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCPORTAL)) {
					if (idmUser.isVncPortal()) {
						PloneUser ploneUser = data.PloneUsers().getByPloneId(idmUser.getVncPortalId());
						idmUser.setMail(ploneUser.getEmail());
						idmUser.setUserName(ploneUser.getUserName());
						isValid = VNCPloneHandler.updatePloneUser(idmUser);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCSAFE)) {
					if (idmUser.isVncSafe()) {
						OwncloudUser owncloudUser = data.OwncloudUsers().getByUserName(idmUser.getVncSafeId());
						idmUser.setUserName(owncloudUser.getUserName());
						// A null mail is passed for the VNCSAFE account update.
						idmUser.setMail(null);
						isValid = VNCSafeHandler.updateOwncloudUser(idmUser);
					}
				} else if (vncAppAccessConfig.getType().equals(VNCERP)) {
					if (idmUser.isVncErp()) {
						OdooUser odooUser = data.OdooUsers().getByOdooId(String.valueOf(idmUser.getVncErpId()));
						idmUser.setDisplayName(odooUser.getName());
						idmUser.setUserName(odooUser.getLogin());
						idmUser.setMail(odooUser.getEmail());
						isValid = VNCerpHandler.updateOdooUser(idmUser);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isValid;

	}

	/**
	 * Copies IDMUser fields onto a UserAccount: the names whenever non-null, and the display name,
	 * mail (as the account user name), password and phone only when non-empty. Account state
	 * becomes Active only for the exact string "active"; any other value, including other letter
	 * cases, gives Inactive. The state is compared with equals, so it must be non-null.
	 */
	public static void setUserAccountInfo(IDMUser user, UserAccount account) {
		if (user.getGivenName() != null) {
			account.setFirstName(user.getGivenName());
		}
		if (user.getSn() != null) {
			account.setLastName(user.getSn());
		}
		if (!(StringUtils.isEmpty(user.getDisplayName()))) {
			account.setDisplayName(user.getDisplayName());
		}
		if (!(StringUtils.isEmpty(user.getMail()))) {
			account.setUserName(user.getMail());
		}
		// The password is only set when present, which is why startMigrateUser clears it before
		// the applications are updated or reset.
		if (!(StrUtil.isEmpty(user.getPassword()))) {
			account.setPassword(user.getPassword());
		}
		if (!(StringUtils.isEmpty(user.getTelephoneNumber()))) {
			account.setPhone(user.getTelephoneNumber());
		}
		if (user.getAccountState().equals("active")) {
			account.setAccountState(AccountState.Active);
		} else {
			account.setAccountState(AccountState.Inactive);
		}

	}

	/**
	 * This method is used to send mail to the given user mail id from the admin
	 * account
	 * 
	 */
	public static Boolean sendMail(DirectoryData data, String userMail, String cc, String subject, String bodyText, String bodyHtml) throws Exception {
		MsgToSend msgToSend = new MsgToSend();
		EmailAddrInfo fromEmailAddrInfo = new EmailAddrInfo();
		try {
			fromEmailAddrInfo.setA(getAdminMail(data, SiteConfig.Zimbra.getZimbraUserName()));
			fromEmailAddrInfo.setP(SiteConfig.directoryMailConfig.getEnrollmentMailFormName());
			fromEmailAddrInfo.setT("f");

			EmailAddrInfo toEmailAddrInfo = new EmailAddrInfo();
			toEmailAddrInfo.setA(userMail);
			toEmailAddrInfo.setT("t");

			List<EmailAddrInfo> infos = msgToSend.getE();
			infos.add(fromEmailAddrInfo);
			infos.add(toEmailAddrInfo);

			if (!StrUtil.isEmpty(cc)) {
				EmailAddrInfo ccEmailAddrInfo = new EmailAddrInfo();
				ccEmailAddrInfo.setA(cc);
				ccEmailAddrInfo.setT("c");
				infos.add(ccEmailAddrInfo);
			}

			msgToSend.setSu(subject);

			MimePartInfo mimePartInfo = new MimePartInfo();
			mimePartInfo.setCt("multipart/alternative");

			MimePartInfo textMimePart = new MimePartInfo();
			textMimePart.setCt("text/plain");
			textMimePart.setContent(bodyText);

			MimePartInfo htmlMimePartInfo = new MimePartInfo();
			htmlMimePartInfo.setCt("text/html");
			htmlMimePartInfo.setContent(bodyHtml);

			// The text part is added before the HTML part; in multipart/alternative the last part
			// is the preferred one, so mail clients that render HTML show it.
			mimePartInfo.getMp().add(textMimePart);
			mimePartInfo.getMp().add(htmlMimePartInfo);

			msgToSend.setMp(mimePartInfo);

			// The sent message is logged before the response is checked, so a null response is
			// logged as sent too.
			SendMsgResponse oResponse = data.getZimbra().admin_sendEmail(msgToSend);
			Log.debug(UNIT, new StringBuilder().append("Mail sent to ").append(userMail).toString());
			if (oResponse != null) {
				return true;
			}

		} catch (Exception e) {
			Log.error(UNIT, new StringBuilder().append("Failed to send mail to ").append(userMail).toString());
			e.printStackTrace();
			throw e;
		}
		return false;
	}

	/**
	 * A link expires once more than 24 whole hours have passed since its checksum's link change
	 * time. Integer division truncates the difference, so at 24 hours 59 minutes diffHours is 24,
	 * not above the limit, and the link still counts as valid until 25 hours. A time in the future
	 * gives a negative difference and counts as valid.
	 */
	private static boolean isLinkExpired(ChecksumHistory checksumHistory) {
		long defaultLimitHours = 24; // 1 day
		Date current = new Date();
		long diffHours = (current.getTime() - checksumHistory.getUpdateLinkChangeTime().getTime()) / (60 * 60 * 1000);
		return diffHours > defaultLimitHours;
	}

	/**
	 * Looks up the admin account by name on the mail server and returns its account name as the
	 * mail address; needs a set ZimbraInstance and an existing account.
	 */
	private static String getAdminMail(DirectoryData data, String adminName) {
		AccountInfo acInfo = data.getZimbra().admin_getAccountInfoByUserName(adminName, true);
		return acInfo.getName();
	}

	/**
	 * Encrypts the text with AES under a key derived from the secret: the secret's UTF-8 bytes are
	 * hashed with SHA-1 and the 20-byte digest cut to 16 bytes, an AES-128 key. ECB with PKCS5
	 * padding has no IV, so the same text and secret always give the same output, and the output
	 * is a whole number of 16-byte blocks. Example: a 20-byte text pads to 32 bytes, which is 44
	 * Base64 characters. Any error is logged and null returned.
	 */
	public static String generateChecksum(String strToEncrypt, String secret) {

		MessageDigest sha = null;

		try {

			byte[] key = secret.getBytes("UTF-8");
			sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16); // use only first 128 bit
			SecretKeySpec secretKey = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);
			return Base64.getEncoder().encodeToString(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));

		} catch (Exception e) {
			Log.error(UNIT, new StringBuilder().append("Error while encrypting: ").append(e.toString()).toString());
		}
		return null;
	}

}
