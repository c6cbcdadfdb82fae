/*
 * Bundles account, session, notification, reporting and domain-registration operations on top of a
 * DirectoryData instance, which most methods reach through the data field. Sessions are looked up
 * in or added to the static DirectoryData.Sessions pool and, when Zimbra is configured, tied to a
 * Zimbra auth token. The mobile-number verification, inviteUser and the Created_by step of
 * userAccount_update read the current thread's context, so it must be set first, for example by
 * startSession with setThreadContext true. Account updates persist to the directory stores, then
 * optionally push to Zimbra and send SMS or mail through the relay host from SiteConfig. Domain
 * methods build XML requests, sign them with a double MD5 checksum, post them over HTTPS and walk
 * the reply after converting it to JSON, while the CSV helpers export invitation and onboarding
 * statistics and import activation codes.
 */
package biz.evvimex.middleware.core;

import biz.evvimex.common.EMailParts;
import biz.evvimex.common.VNC;
import biz.evvimex.common.VNC.Func1;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.common.WebServiceSession.SessionType;
import biz.evvimex.middleware.core.dataaccess.ZimbraHelpers;
import biz.evvimex.middleware.core.dataaccess.ZimbraInstance;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.licensing.License;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ActivationCode;
import biz.evvimex.middleware.core.model.ActivationCode.ExtensionData;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.DomainType;
import biz.evvimex.middleware.core.model.EMailAddress;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.PendingTask;
import biz.evvimex.middleware.core.model.PendingTask.TaskType;
import biz.evvimex.middleware.core.model.PropertyDefinition;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.AccountInfo;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.CompanyInfo;
import biz.evvimex.middleware.model.LicenseInfo;
import biz.evvimex.middleware.model.exceptions.SessionException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;
import org.apache.commons.mail.SimpleEmail;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Contains higher level service operations.
 */
public class ServiceOperations {
	
	/**
	 * Directory store behind most methods; assigned once in the constructor, which passes it
	 * through VNC.AssertNotNull first.
	 */
	private final DirectoryData data;

	public ServiceOperations(DirectoryData directoryData) {
		VNC.AssertNotNull(directoryData, "directoryData");
		this.data = directoryData;
	}

	/**
	 * Starts a service session for the user account with the given user name,
	 * creating a Zimbra session with the given password.
	 * 
	 * @param userName belongs to {@link UserAccount}
	 * @param setThreadContext : if <code>true</code>, the created session instance will be set as the
	 *        thread's current session. 
	 * @return created session (registered in directory data's session pool)
	 */
	public WebServiceSession startSession(String userName, String zimbraPassword, boolean setThreadContext) {
		// An unknown user name is rejected before any Zimbra session is attempted; the Zimbra
		// password is handed to createUserSession unchanged.
		UserAccount account = data.UserAccounts().getByUserName(userName);
		if (account == null)
			throw new SessionException("Invalid credentils.");
		ZimbraSession zSession = data.getZimbra().createUserSession(userName,zimbraPassword);
		return startSession(account, zSession, setThreadContext);
	}

	/**
	 * Starts a service session for an already authorized user account,
	 * creating a Zimbra session if a Zimbra password is given.
	 * 
	 * @param account : already-authenticated principal
	 * @param setThreadContext : if <code>true</code>, the created session instance will be set as the
	 *        thread's current session. 
	 * @return created session (registered in directory data's session pool)
	 */
	public WebServiceSession startSession(UserAccount account, String zimbraUserName, String zimbraPassword, boolean setThreadContext) {
		// With a non-empty password the Zimbra session is created for zimbraUserName, which need
		// not equal the account's user name, and the work goes to the overload taking a
		// ZimbraSession; with a null or empty password the session is pooled without any Zimbra
		// session.
		if(StringUtils.isNotEmpty(zimbraPassword))
			return startSession(account, data.getZimbra().createUserSession(zimbraUserName, zimbraPassword), setThreadContext);
		
		WebServiceSession result =  DirectoryData.Sessions.newSession(account, SessionType.Full);
		if (setThreadContext)
			data.setThreadContext(result);
		return result;
	}

	/**
	 * Common end point of the other startSession overloads: rejects a null account, registers a
	 * Full-type session carrying the given Zimbra session, and binds it to the current thread only
	 * when asked.
	 */
	public WebServiceSession startSession(UserAccount account, ZimbraSession zimbraSession, boolean setThreadContext) {
		VNC.AssertNotNull(account, "account");
		WebServiceSession result = DirectoryData.Sessions.newSession(account, SessionType.Full, zimbraSession);
		if (setThreadContext)
			data.setThreadContext(result);
		return result;
	}

	/**
	 * Searches the VNC or Zimbra session pool for the requested combination of
	 * session ID and zm_auth_token. If found, the contexts are synced so both
	 * cookies eventually point to the same session-context.
	 */
	public WebServiceSession getAndSyncSession(String vncId, String zmAuthToken) {
		// Lookup order is the VNC session ID first, then, only if that finds nothing and a token
		// is present, the Zimbra auth token.
		WebServiceSession vncSession = DirectoryData.Sessions.getByVNCId(vncId);
		if (vncSession == null && StringUtils.isNotBlank(zmAuthToken)) {
			vncSession = DirectoryData.Sessions.getByZmId(zmAuthToken);
		}
		// A found session is returned unchanged when the token is blank, Zimbra is not configured,
		// or its token equals the caller's; otherwise it either adopts the token or is replaced by
		// a session built from the token. With no session found, a token alone yields a new
		// session from Zimbra and no token yields null.
		if (vncSession != null) {
			if (StringUtils.isNotBlank(zmAuthToken) && data.HasZimbra) {
				if (vncSession.ZimbraSession == null) {
					String zmUserName = data.getZimbra().getUserNameForAuthToken(zmAuthToken);
					// The token is adopted only if Zimbra resolves it to this session's user name;
					// otherwise the session is dropped, the pool is cleared for the token and its
					// user, and a fresh session is built from the token, so the caller's Zimbra
					// identity wins.
					if (StringUtils.equals(zmUserName, vncSession.getAccount().getUserName())) {
						debug("Adding presented zm_auth_token for user " + zmUserName + " to session " + vncSession);
						vncSession.ZimbraSession = new ZimbraSession(zmAuthToken);
						DirectoryData.Sessions.put(vncSession);
					} else {
						warn("got vnc session " + vncSession + " but zimbra cookie is from user " + zmUserName
								+ " continuing with zimbra cookie session.");
						DirectoryData.Sessions.drop(vncSession);
						DirectoryData.Sessions.drop(null, zmAuthToken, zmUserName);
						vncSession = createSessionFromZimbra(zmAuthToken);
					}
				} else if (!StringUtils.equals(vncSession.getZmAuthToken(), zmAuthToken)) {
					warn("VNC session " + vncSession.Id + " is associated with\n" //
							+ "  zm_auth '" + StringUtils.left(vncSession.getZmAuthToken(), 10) + "' but caller carries\n" //
							+ "  zm_auth '" + StringUtils.left(zmAuthToken, 10) + "'");
					DirectoryData.Sessions.drop(vncSession);
					DirectoryData.Sessions.drop(null, zmAuthToken, null);
					vncSession = createSessionFromZimbra(zmAuthToken);
				}
			}
		} else {
			if (StringUtils.isNotBlank(zmAuthToken)) {
				debug("No vnc session but zm_auth_token. creating new session");
				vncSession = createSessionFromZimbra(zmAuthToken);
			} else
				debug2("No session context at all");
		}
		return vncSession;
	}


	/**
	 * Reads the singleton DirectoryData instead of the data field. Returns null when Zimbra is not
	 * configured or resolves the token to an empty user name; an account missing locally is
	 * created through userAccount_createFromZimbra before the session is pooled, so a valid token
	 * always leads to a local account.
	 */
	public WebServiceSession createSessionFromZimbra(String zmAuthToken) {
		DirectoryData data = DirectoryData.SingletonInstance;
		if (data.HasZimbra) {
			String userName = data.getZimbra().getUserNameForAuthToken(zmAuthToken);
			if (StringUtils.isNotEmpty(userName)) {
				UserAccount account = data.UserAccounts().getByUserName(userName);
				ZimbraSession zSession = new ZimbraSession(zmAuthToken);
				if (account == null) {
					info("Valid zm_auth but account not found. Auto-creating account.");
					account = data.serviceOps.userAccount_createFromZimbra(userName);
				}
				WebServiceSession newSession = DirectoryData.Sessions.newSession(account, SessionType.Full, zSession);
				info("transparently created session " + newSession);
				return newSession;
			}
		} else {
			warn("unable to create session from zm_auth_token - Zimbra not configured");
		}
		return null;
	}
	
	/**
	 * Sends an authorisation token per SMS to the mobile number of the current account.
	 * 
	 * @param authorizationTokenLength >0
	 * @param purposeIdentifier identifies the pending mobile number verification
	 */
	public void currentAccount_startAuthMobileNumber(int authorizationTokenLength, String message, String tokenType, String purposeIdentifier) {
		// Delegates with dontSendSMS set to false.
		currentAccount_startAuthMobileNumber(authorizationTokenLength, message, tokenType, purposeIdentifier, false);
	}
	public void currentAccount_startAuthMobileNumber(int authorizationTokenLength, String message, String tokenType,
			String purposeIdentifier, boolean dontSendSMS) {
		// The number comes from the account's mobile contact property; an empty value makes the
		// overload below throw before any delay or SMS.
		WebServiceSession session = data.getThreadContextSession();
		PropertyDefinition smsProperty = data.PropertyDefinitions().StandardProperties.AllTypes_Contact_mobile();
		String mobileNumber = data.PropertyValues().getString(session.getAccount(), smsProperty);
		currentAccount_startAuthMobileNumber(StringUtils.deleteWhitespace(mobileNumber), authorizationTokenLength, message, tokenType, purposeIdentifier, dontSendSMS);
	}
		
	public void currentAccount_startAuthMobileNumber(String mobileNumber, int authorizationTokenLength, String message, String tokenType, String purposeIdentifier) {
		currentAccount_startAuthMobileNumber(mobileNumber, authorizationTokenLength, message, tokenType, purposeIdentifier, false);
	}
	public void currentAccount_startAuthMobileNumber(String mobileNumber, int authorizationTokenLength, String message, String tokenType,
			String purposeIdentifier, boolean dontSendSMS) {
		// Requires a thread context session. The order is validate the number, apply the
		// brute-force delay, send the code, and only after a successful send record the pending
		// task, so a failed send leaves the earlier task list untouched.
		WebServiceSession session = data.getThreadContextSession();
		mobileNumber = StringUtils.deleteWhitespace(mobileNumber);
		if(StringUtils.isEmpty(mobileNumber))
			throw new IllegalArgumentException("No mobile number for account.");
		// The delay is keyed by the name startAuthMobileNumber, separate from the key used by the
		// finish step.
		session.antiBruteForceDelay("startAuthMobileNumber", 5, 15, 1200);
		if (!data.getSMSService().sendValidationMessage(mobileNumber, authorizationTokenLength, message, tokenType, dontSendSMS))
			throw new RuntimeException("Error sending authorization token via SMS.");
		// Replaces every earlier VerifyMobileNumber task of this session, so only the latest
		// request can be finished; purposeIdentifier is what the finish step looks the task up by.
		session.replaceTaskListForTypeWith(
				new PendingTask(TaskType.VerifyMobileNumber, 
						session.getAccount(),
						purposeIdentifier,
						mobileNumber,
						null));

	}

	/**
	 * Anti-brute-force-enhanced frontend for the SMS service's validation code approval.
	 */
	public PendingTask currentAccount_finishAuthMobileNumber(String authCode, String purposeIdentifier) {
		// Delegates with dontSendSMS set to false.
		return currentAccount_finishAuthMobileNumber(authCode, purposeIdentifier, false);
	}
	public PendingTask currentAccount_finishAuthMobileNumber(String authCode, String purposeIdentifier, boolean dontSendSMS) {
		WebServiceSession session = data.getThreadContextSession();
		// The pending task must exist before the delay and the code check run, so a call without a
		// started verification fails at once.
		PendingTask verifySmsTask = session.findTask(TaskType.VerifyMobileNumber, purposeIdentifier);
		if(verifySmsTask == null)
			throw new UnsupportedOperationException("No mobile number verification pending");
		session.antiBruteForceDelay("finishAuthMobileNumber", 5, 15, 1200);
		// The SMS service gets the task's getToken2() value together with the entered code; on a
		// wrong code the task stays pending so the user can try again.
		if (!data.getSMSService().approveValidationCode(verifySmsTask.getToken2(), authCode, dontSendSMS))
			throw new RuntimeException("Invalid validation code");
		// Success clears all VerifyMobileNumber tasks of the session, not only the one for this
		// purpose; the returned task still holds the verified data.
		session.removeTaskList(TaskType.VerifyMobileNumber);
		return verifySmsTask;
	}


	/**
	 * Sets account data as specified by <code>accountInfo</code> and persists
	 * it, then moves the account into <code>company</code>, optionally making
	 * it a company admin and then optionally provisions it to zimbra, setting a temporary
	 * password if <code>setTempPassword</code> is set to true.
	 * 
	 * If an account state is present in <code>accountInfo</code> AND different
	 * from the existing account state, it will also be updated on
	 * <code>account</code>.
	 * 
	 * The caller should <b>never</b> call {@link UserAccount#setPassword(String)}
	 * but rather make use of <code>setTempPassword</code>.
	 * 
	 * @param setTempPassword <code>true</code> means that the password
	 *        is also set on Zimbra after
	 *        {@link ZimbraInstance#admin_pushUserAccount(UserAccount)}. If
	 *        <code>true</code>, this method will also set the account state to
	 *        {@link AccountState#ActiveTemporaryPassword}.
	 *        
	 * @return updated account object
	 *        
	 * @throws UnsupportedOperationException if the account already has a different primary mailbox,
	 * has none, or if its user name is already in use by another account.
	 */
	public UserAccount userAccount_update(UserAccount account, AccountInfo accountInfo, OrgUnit company, boolean setTempPassword, boolean updateZimbra, boolean dontSendSMS) {
		// Null fields mean leave unchanged; DisplayName is also skipped when empty, so a blank
		// display name cannot be set here.
		VNC.AssertNotNull(account, "account");
		VNC.AssertNotNull(accountInfo, "accountInfo");
		VNC.AssertNotNull(company, "company");
		if (accountInfo.FirstName != null)
			account.setFirstName(accountInfo.FirstName);
		if (accountInfo.LastName != null)
			account.setLastName(accountInfo.LastName);
		if (accountInfo.Title != null)
			account.setTitle(accountInfo.Title);
		if (accountInfo.JobTitle != null)
			account.setJobTitle(accountInfo.JobTitle);
		if (!StringUtils.isEmpty(accountInfo.DisplayName))
			account.setDisplayName(accountInfo.DisplayName);
		// Only the first address returned for the account is treated as its primary mailbox.
		EMailAddress emailAddr = VNC.getFirstOrNull(data.EMailAddresses.getForUserAccount(account));
		// A requested mailbox must equal the existing one in both local part and domain ID; it is
		// never changed here. Example: existing first.last in domain 7 with a request for
		// first.last in domain 8 throws.
		if (StringUtils.isNotEmpty(accountInfo.PrimaryMailboxLocalPart)) {
			if (emailAddr != null &&
					(!accountInfo.PrimaryMailboxLocalPart.equals(emailAddr.getLocalPart())
							|| accountInfo.PrimaryMailboxDomainId != emailAddr.getDomain().Id))
				throw new UnsupportedOperationException("Account already has primary mailbox.");
			// A new address needs an existing domain that the company may use, and it is saved
			// before the account so the user name below can be derived from it.
			if (emailAddr == null) {
				DnsDomain mailDomain = data.DnsDomains().getById(accountInfo.PrimaryMailboxDomainId);
				if (mailDomain == null)
					throw new IllegalArgumentException("Mail domain not found");
				if (!data.serviceOps.mayUseMailDomain(company, mailDomain))
					throw new IllegalAccessError("Use of specified mail domain not allowed.");
				emailAddr = new EMailAddress(accountInfo.PrimaryMailboxLocalPart, mailDomain, account);				
				data.EMailAddresses.save(emailAddr);
			}
		}
		if (emailAddr == null) {
			throw new UnsupportedOperationException("No e-mail address defined for account");	// happens if the existing account does not already have a primary mailbox and none is set
		}
		// The user name is derived only once, from the full address, and must not belong to
		// another account; an existing user name is never changed.
		if (StringUtils.isEmpty(account.getUserName())) {
			if (data.UserAccounts().getByUserName(emailAddr.getFullAddress()) != null)
				throw new UnsupportedOperationException("User name '" + emailAddr.getFullAddress() + "' is already in use by another account.");
			account.setUserName(emailAddr.getFullAddress());
		}
		// A temporary password needs a non-empty Password in accountInfo. setTempPassword forces
		// ActiveTemporaryPassword, but a differing explicit AccountState checked next still
		// overrides it.
		if (StringUtils.isNotEmpty(accountInfo.Password)) {
			account.setPassword(accountInfo.Password);
			if (setTempPassword) {
				account.setAccountState(AccountState.ActiveTemporaryPassword);
				data.AuditLog.log("sets temporary password for " + account.getUserName());
			}
		} else if (setTempPassword) {
			throw new IllegalArgumentException("Temporary password to set is empty");
		}
		// Null and UNDEFINED both mean no state change, and an unchanged state is not written to
		// the audit log.
		if (accountInfo.AccountState != null && accountInfo.AccountState != AccountState.UNDEFINED
				&& accountInfo.AccountState != account.getAccountState()) {
			account.setAccountState(accountInfo.AccountState);
			data.AuditLog.log("sets account state for " + account.getUserName() + " to " + accountInfo.AccountState);
		}
		// The first save persists the field changes before property values and relations are
		// written for the account.
		account = data.UserAccounts().save(account);
		// The effective mailbox is written back into accountInfo so the caller sees it even when
		// none was supplied.
		accountInfo.PrimaryMailboxLocalPart = emailAddr.getLocalPart();
		accountInfo.PrimaryMailboxDomainId = emailAddr.getDomain().Id;
		// Null leaves a phone number as stored; any other value passes
		// VNC.assertAndNormalizePhoneNumber before it is stored.
		if (accountInfo.MobilePhoneNumber != null) {
			data.PropertyValues().setString(account, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_mobile(),
					VNC.assertAndNormalizePhoneNumber(accountInfo.MobilePhoneNumber));
		}
		if (accountInfo.OfficePhoneNumber != null) {
			data.PropertyValues().setString(account, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_officePhone(),
					VNC.assertAndNormalizePhoneNumber(accountInfo.OfficePhoneNumber));
		}
		// Read after the updates, so the SMS below goes to the number just stored, or to the
		// earlier one if none was given.
		String mobileNumber = data.PropertyValues().getString(account, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_mobile());
		
		// The account is moved into company on every call, and its admin right for company is set
		// or removed to match IsCompanyAdmin.
		data.Relations().OrgUnitStructure.moveInto(company, account);
		if (accountInfo.IsCompanyAdmin)
			data.Relations().CompanyAdmin.setAdminOf(account, company);
		else
			data.Relations().CompanyAdmin.removeAdminOf(account, company);
		boolean newZimbraUserCreated = false;
		// Provisioning pushes the account, then the temporary password, then the company org unit;
		// newZimbraUserCreated keeps whether the push reported a new Zimbra user. Without Zimbra
		// configured it is only logged.
		if (updateZimbra) {
			if (data.HasZimbra) {
				ZimbraInstance zimbra = data.getZimbra();
				info("Provisioning account " + account + " to zimbra");
				newZimbraUserCreated = zimbra.admin_pushUserAccount(account);
				if(setTempPassword)
					data.getZimbra().admin_setPassword(account.getUserName(), accountInfo.Password, true);
				zimbra.admin_pushOrgUnit(company);
			} else {
				info("Zimbra not configured. Not provisioning account " + account);
			}
		}
		// The new-password SMS goes out only for temporary passwords with an SMS service
		// configured, a stored mobile number and dontSendSMS false; a failed send is logged and
		// the update still completes.
		if (setTempPassword && data.HasSMSService && StringUtils.isNotEmpty(mobileNumber) && !dontSendSMS) {
			if (!data.getSMSService().sendMessage(mobileNumber,
					SiteConfig.Notification.PasswordResetNotification.getSMSTextForNewPassword(account.getPassword())))
				error("Sending password-reset-by-admin notification to '" + mobileNumber + "' failed");
		}
		account = data.UserAccounts().save(account);
		// Created_by is set to the current thread's account only for newly provisioned Zimbra
		// users, so this path needs a thread context account.
		if(newZimbraUserCreated)
			data.PropertyValues().setString(account, data.PropertyDefinitions().StandardProperties.AllTypes_Created_by(),
					data.getThreadContextAccount().getUserName());
		return account;
	}
	
	/**
	 * Empty name or description keeps the stored value. The postal address and e-mail naming rule
	 * are written as property values after the save, and empty inputs leave them as they are.
	 */
	public OrgUnit update(OrgUnit orgUnit, CompanyInfo companyInfo) {
		VNC.AssertNotNull(orgUnit, "orgUnit");
		VNC.AssertNotNull(companyInfo, "companyInfo");
		if (StringUtils.isNotEmpty(companyInfo.Name))
			orgUnit.setShortName(companyInfo.Name);
		if (StringUtils.isNotEmpty(companyInfo.Description))
			orgUnit.setDescription(companyInfo.Description);
		orgUnit = data.OrgUnits().save(orgUnit);
		if (StringUtils.isNotEmpty(companyInfo.PostalAddress))
			data.PropertyValues().setString(orgUnit, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_postal(),
					companyInfo.PostalAddress);

		if (StringUtils.isNotEmpty(companyInfo.EMailNamingRule))
			data.PropertyValues().setString(orgUnit, data.PropertyDefinitions().StandardProperties.OrgUnit_defaultEMailNaming(),
					companyInfo.EMailNamingRule);

		return orgUnit;
	}

	/**
	 * After saving, the domain is created on Zimbra when configured, and its full name is added to
	 * the app configuration's LDAP search lists whether or not Zimbra exists.
	 */
	public DnsDomain update(DnsDomain domain) {
		VNC.AssertNotNull(domain,  "domain");
		domain = data.DnsDomains().save(domain);
		if (data.HasZimbra)
			data.getZimbra().admin_createDomain(domain);
		data.OwnCloudAppConfig().addDomainToLDAPSearchLists(domain.getFullName());
		return domain;
	}


	/**
	 * Creates and saves a user account for a user name known to the Zimbra
	 * server; first and last name are left empty.
	 * 
	 * @return the saved account
	 */
	public UserAccount userAccount_createFromZimbra(String userName) {
		// The user is looked up on Zimbra through admin_getAccountId before anything is saved; the
		// local account gets empty strings for every value but the user name and starts Active.
		VNC.AssertNotNullOrEmpty(userName, "userName");
		data.getZimbra().admin_getAccountId(userName, true);
		String firstName = "";
		String lastName = "";
		UserAccount result = new UserAccount(userName, "", firstName, lastName, AccountState.Active);
		return data.UserAccounts().save(result);
	}

	/**
	 * Same as userAccount_createFromZimbra but without any Zimbra lookup.
	 */
	public UserAccount userAccount_createLocal(String userName) {
		VNC.AssertNotNullOrEmpty(userName, "userName");
		UserAccount ubo = new UserAccount(userName, "", "", "", AccountState.Active);
		return data.UserAccounts().save(ubo);
	}


	/**
	 * Returns whether the specified <code>account</code> is an admin of
	 * <code>company</code>.
	 */
	public boolean isAdminOf(UserAccount account, OrgUnit company) {
		return data.Relations().CompanyAdmin.isAdminOf(account, company);
	}


	/**
	 * Returns whether the session's user is an admin of <code>company</code>
	 */
	public boolean isAdminOf(WebServiceSession session, OrgUnit company) {
		return isAdminOf(session.getAccount(), company);
	}

	/**
	 * Returns whether the session's user is the company admin of the specified account
	 */
	public boolean isAdminOf(WebServiceSession session, UserAccount account) {
		// An account placed in no org unit yields false; otherwise the session user must be an
		// admin of the org unit ID the account is placed in.
		Integer accountOrgUnitId = data.Relations().OrgUnitStructure.getOrgUnitId(account);
		if (accountOrgUnitId != null) {
			if (data.Relations().CompanyAdmin.isAdminOf(session.getAccount(), accountOrgUnitId))
				return true;
		}
		return false;
	}

	/**
	 * Returns whether an organial unit may, for accounts moved into it, use e-mail addresses based on a certain given <code>domain</code>.
	 * 
	 * @return <code>true</code> if either the domain is system-wide public, or if it is a domain for which the given <code>company</code> is the owner company.
	 */
	public boolean mayUseMailDomain(OrgUnit company, DnsDomain domain) {
		VNC.AssertNotNull(company, "company");
		VNC.AssertNotNull(domain, "domain");
		// Public shared domains are open to any company, a private company domain only to its
		// owner, and any other domain type yields false. The owner check uses ==, so it matches
		// only when getOwnerOrgUnit returns the same object as company.
		if (domain.getDomainType() == DomainType.System_PublicShared)
			return true;
		else if (domain.getDomainType() == DomainType.Private_Company && company == domain.getOwnerOrgUnit())
			return true;
		else
			return false;
	}


	/**
	 * Returns whether <code>company</code> has no active administrator other
	 * than <code>account</code>.
	 */
	public boolean isOnlyAdmin(OrgUnit company, UserAccount account) {
		VNC.AssertNotNull(company, "company");
		VNC.AssertNotNull(account, "account");
		// Inactive admins and the account itself are ignored; a company with no other active
		// admin, including one with no admins at all, yields true.
		for (UserAccount admin : data.UserAccounts().getByIds(data.Relations().CompanyAdmin.getAdminIdsFor(company))) {
			if (admin.isActive() && admin.Id != account.Id) {
				debug("isOnlyAdmin(" + company + ", " + account + ") == false because of " + admin);
				return false;
			}
		}
		debug("isOnlyAdmin(" + company + ", " + account + ") == true");
		return true;
	}


	/**
	 * Sends an e-mail.
	 * 
	 * This uses clear text only, no HTML/MIME.
	 * 
	 * @return <code>null</code> if successful or error message
	 */
	public String sendTextEMail(String fromName, String fromAddress, String toAddress, String subject, String body) throws IllegalArgumentException
	{
		// Each builder step throws IllegalArgumentException on bad input, while a failure in send
		// is only logged and returned as text, so callers must check the return value.
		SimpleEmail email = new SimpleEmail();
		email.setSubject(subject);
		try {
			email.setFrom(fromAddress, fromName);
		} catch (EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}
		try {
			email.addTo(toAddress);
		} catch (EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}
		try {
			email.setMsg(body);
		} catch (EmailException e) {
			throw new IllegalArgumentException("Unable to consume mail body: " + e.getMessage());
		}
		// The relay host is read from SiteConfig on each call.
		email.setHostName(SiteConfig.Notification.EMail.RelayServer());
		try {
			email.send();
			return null;
		} catch (EmailException e) {
			Log.error("Notification", "Failed sending email to '" + toAddress + "' : " + VNC.toShortString(e));
			return e.getMessage();
		}
	}

	/**
	 * Sends a multi-part e-mail with inline-files and attachments. Names of inline files
	 * occurring in the HTML body are replaced by "cid:" references to the embedded files.
	 * 
	 * @return <code>null</code> if successful or error message
	 */
	public String sendMultiPartEMail(String fromName, String fromAddress, String toAddress,
			EMailParts parts) throws IllegalArgumentException { 
		// UTF-8 is set before content is added; inline files are embedded first so their content
		// IDs exist before the HTML body is rewritten.
		HtmlEmail email = new HtmlEmail();
		email.setCharset("UTF-8");
		email.setSubject(parts.Subject);
		HashMap<String, String> cids = new HashMap<String, String>();
		for(File f : parts.InlineFiles) {
			try {
				String cid = email.embed(f);
				// Keyed by bare file name, so two inline files with the same name in different
				// folders keep only the last content ID.
				cids.put(f.getName(), cid);
			} catch (EmailException e) {
				throw new IllegalArgumentException("Unable to embedd file '" + f.getName() + "' into email : " + e.getMessage());
			}
		}
		for(File f : parts.Attachments) {
			try {
				email.attach(f);
			} catch (EmailException e) {
				throw new IllegalArgumentException("Unable to attach file '" + f.getName() + "' to email : " +  e.getMessage());
			}
		}
		try {
			email.setFrom(fromAddress, fromName);
		} catch (EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}
		try {
			email.addTo(toAddress);
		} catch (EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}
		// Text and HTML bodies are each optional; an empty one is skipped.
		if (StringUtils.isNotEmpty(parts.Index_txt)) {
			try {
				email.setTextMsg(parts.Index_txt);
			} catch (EmailException e) {
				throw new IllegalArgumentException("Unable to consume mail text body: " + e.getMessage());
			}
		}
		if (StringUtils.isNotEmpty(parts.Index_html)) {
			// Plain substring replacement over the whole HTML: with logo.png embedded under
			// content ID abc, src="logo.png" becomes src="cid:abc", and any other occurrence of
			// that name is replaced too. The rewritten HTML is stored back into parts.
			for(Map.Entry<String, String> e : cids.entrySet()) {
				parts.Index_html = parts.Index_html.replace(e.getKey(), "cid:" + e.getValue());
			}
			try {
				email.setHtmlMsg(parts.Index_html);
			} catch (EmailException e) {
				throw new IllegalArgumentException("Unable to consume mail html body: " + e.getMessage());
			}
		}
		// Send failures are logged under the Notification category and returned, never thrown.
		email.setHostName(SiteConfig.Notification.EMail.RelayServer());
		try {
			email.send();
			return null;
		} catch (EmailException e) {
			Log.error("Notification", "Failed sending email to '" + toAddress + "' : " + VNC.toShortString(e));
			return e.getMessage();
		}
	}

	/**
	 * Exports params for invitation states of all existing accounts into a CSV file. 
	 */
	public void exportInvitationStatsCSV(Date begin, Date end, String destinationPath) {
		debug("exportInvitationStatsCSV(" + begin + ", " + end + ", " + destinationPath + ")");
		// All accounts and all activation codes are loaded up front, and the codes are indexed by
		// the account ID they belong to.
		final List<UserAccount> allAccounts = data.UserAccounts().getAll();
		Map<Integer, ActivationCode> codesByAccount = VNC.toMap(data.ActivationCodes().getAll(), new Func1<Integer,ActivationCode>() {
			@Override
			public Integer method(ActivationCode arg1) { return arg1.getExistingAccountId(); }
		}, false);
		ZimbraInstance zimbra = data.getZimbra();
		// Any earlier file at the path is deleted before writing.
		File output = new File(destinationPath);
		if (output.exists())
			output.delete();
		// EXCEL format with a header row; the column order here must match the values passed to
		// printRecord below.
		CSVFormat format = CSVFormat.EXCEL.withHeader(
				"ID",
				"Company name",
				"First Name",
				"Last name",
				"E-Mail",
				"E-Mail Initiator (Admin)",
				"IV week",
				"IV Year",
				"IV Date",
				"Last login",
				"State");
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(output);
			CSVPrinter printer = format.print(fileWriter);
			for (UserAccount account : allAccounts) {
				ActivationCode ac = codesByAccount.get(account.Id);
				String accountInviteState = null;
				String creatorUserName = null;
				// All three calendars start at the epoch, which the checks below treat as no
				// timestamp.
				Calendar inviteTime = Calendar.getInstance();
				inviteTime.setTime(new Date(0));
				
				Calendar onboardingTime = Calendar.getInstance();
				onboardingTime.setTime(new Date(0));
				Calendar lastLoginTime = Calendar.getInstance();
				lastLoginTime.setTime(new Date(0));
				biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo zAI = null;
				
				// skip accounts whose code is not an invitation code (invitation codes have length 36)
				if (ac != null && StringUtils.length(ac.Code) != 36)
					continue;
				VNC.interruptibleJoin(100);
				// Every remaining account is looked up on the Zimbra instance, so a large export
				// makes one admin call per account.
				zAI = zimbra.admin_getAccountInfoByUserName(account.getUserName(), false);
				if(zAI != null) {
					// Both timestamps use the pattern yyyyMMddHHmmssX; a null result leaves the
					// epoch in place.
					Date lastLogonDate = ZimbraHelpers.getAttrValueAsDate(zAI, "zimbraLastLogonTimestamp", "yyyyMMddHHmmssX");
					if (lastLogonDate != null) {
						lastLoginTime.setTime(lastLogonDate);
					}
					Date createDate = ZimbraHelpers.getAttrValueAsDate(zAI, "zimbraCreateTimestamp", "yyyyMMddHHmmssX");
					if (createDate != null) {
						onboardingTime.setTime(createDate);
					}
				}
				// Without a code the account counts as admin created and its invite time is the
				// Zimbra creation time; with a code the invite time is the code's last change, and
				// the state reads activated once the account exists on Zimbra.
				if (ac == null) {
					accountInviteState = "admin created";
					creatorUserName = data.PropertyValues().getString(account, data.PropertyDefinitions().StandardProperties.AllTypes_Created_by());
					inviteTime.setTime(onboardingTime.getTime());
						
				} else {
					accountInviteState = (zAI==null)?"invited":"activated";
					inviteTime.setTime(ac.getLastChange());
					ExtensionData extData = ac.getExtData();
					if(extData!=null)
					{
						creatorUserName = extData.Creator;
					}
				}

				Date inviteTimeStamp = inviteTime.getTime();
				// Both bounds are inclusive, since only times strictly before begin or after end
				// are skipped. An admin-created account without a Zimbra creation time keeps the
				// epoch and is dropped unless begin is at or before the epoch.
				if (inviteTimeStamp.before(begin) || inviteTimeStamp.after(end)) {
					continue;
				}
				OrgUnit company = data.Relations().OrgUnitStructure.getOrgUnit(account);
				String companyName = company != null ? company.getShortName() : "";
				// Dates print as day/month/year with Calendar.MONTH shifted by one because it
				// counts from zero: day 5 in month index 2 prints 5/3 and the year. An epoch last
				// login prints as an empty cell, and week numbers follow the default locale's
				// calendar rules.
				printer.printRecord(
						account.Id,
						companyName,
						account.getFirstName(),
						account.getLastName(),
						account.getUserName(),
						creatorUserName,
						inviteTime.get(Calendar.WEEK_OF_YEAR),
						inviteTime.get(Calendar.YEAR),
						"" + inviteTime.get(Calendar.DATE) + "/" + (inviteTime.get(Calendar.MONTH) + 1) + "/" + inviteTime.get(Calendar.YEAR),
						lastLoginTime.getTimeInMillis() != 0 ?
								"" + lastLoginTime.get(Calendar.DATE) + "/" + (lastLoginTime.get(Calendar.MONTH) + 1) + "/" + lastLoginTime.get(Calendar.YEAR)
								: "",
						accountInviteState);
			}
			// Closing the printer before the writer flushes the buffered records. IO errors are
			// only logged, so a partial file can remain, and the finally block closes the writer
			// when these lines were skipped.
			printer.close();
			fileWriter.close();
		} catch (IOException e) {
			error("exportInvitationStatsCSV(" + destinationPath + ") io error : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fileWriter);
		}
	}

	/**
	 * Exports params for onboarding states of all accounts with onboarding codes into a CSV file. 
	 */
	public void exportOnboardingStatsCSV(Date begin, Date end, String destinationPath) {
		// Unlike the invitation export, this one starts from the activation codes and loads each
		// linked account; any earlier file at the path is deleted first.
		File output = new File(destinationPath);
		if (output.exists()) {
			output.delete();
		}
		CSVFormat format = CSVFormat.EXCEL.withHeader(
				"ID",
				"Company name",
				"First Name",
				"Last name",
				"E-Mail",
				"Onboarding code",
				"External id",
				"OB week",
				"OB Year",
				"OB Date",
				"Last login");
		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(output);
			CSVPrinter printer = format.print(fileWriter);

			List<ActivationCode> codes = data.ActivationCodes().getAll();
			for (ActivationCode ac: codes) {
				// A code is kept only if it is linked to an account ID of 1 or more, is non-empty
				// and is not 36 characters long, the length of the UUID codes that inviteUser
				// creates.
				if (ac.getExistingAccountId() < 1
						|| StringUtils.isEmpty(ac.Code)
						// Only iterate onboarding codes
						|| ac.Code.length() == 36) {
					continue;
				}
				UserAccount account = data.UserAccounts().getById(ac.getExistingAccountId());
				// Codes pointing at an account that no longer exists are skipped.
				if(account == null) continue;
				OrgUnit company = data.Relations().OrgUnitStructure.getOrgUnit(account);
				String companyName = company != null ? company.getShortName() : "";
				// The external ID comes from Aux1 of the code's extension data; without extension
				// data the cell is empty.
				String externalId = ac.getExtData() != null ? ac.getExtData().Aux1 : "";

				Calendar onboardingTime = Calendar.getInstance();
				onboardingTime.setTime(new Date(0));
				Calendar lastLoginTime = Calendar.getInstance();
				lastLoginTime.setTime(new Date(0));
				VNC.interruptibleJoin(100);
				biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo ai = data.getZimbra().admin_getAccountInfoByUserName(account.getUserName(), false);
				if (ai != null) {
					Date lastLogonDate = ZimbraHelpers.getAttrValueAsDate(ai, "zimbraLastLogonTimestamp", "yyyyMMddHHmmssX");
					if (lastLogonDate != null) {
						lastLoginTime.setTime(lastLogonDate);
					}
					Date createDate = ZimbraHelpers.getAttrValueAsDate(ai, "zimbraCreateTimestamp", "yyyyMMddHHmmssX");
					if (createDate != null) {
						onboardingTime.setTime(createDate);
					}
				}
				// Filtered by Zimbra creation time with inclusive bounds; accounts without that
				// timestamp keep the epoch and are kept only when begin is at or before it.
				if (onboardingTime.getTime().before(begin) || onboardingTime.getTime().after(end)) {
					continue;
				}
				// Unlike the invitation export, the last-login cell is always formatted, so an
				// account without a login timestamp shows the epoch's day/month/year in local
				// time.
				printer.printRecord(
						ac.getExistingAccountId(),
						companyName,
						account.getFirstName(),
						account.getLastName(),
						account.getUserName(),
						ac.Code,
						externalId,
						onboardingTime.get(Calendar.WEEK_OF_YEAR),
						onboardingTime.get(Calendar.YEAR),
						"" + onboardingTime.get(Calendar.DATE) + "/" + (onboardingTime.get(Calendar.MONTH) + 1) + "/" + onboardingTime.get(Calendar.YEAR),
						"" + lastLoginTime.get(Calendar.DATE) + "/" + (lastLoginTime.get(Calendar.MONTH) + 1) + "/" + lastLoginTime.get(Calendar.YEAR));
			}
			printer.close();
			fileWriter.close();
		} catch (IOException e) {
			error("exportOnboardingStatsCSV(" + destinationPath + ") io error : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fileWriter);
		}
	}

	/**
	 * Imports activation codes from a CSV file with the following format (";" as
	 * field separator):
	 * ;"CODE";"TITLE";"FIRSTNAME";"LASTNAME";"COMPANY";"EMAIL";"MOBILE";"EXT_ID"
	 * 
	 * This writes messages to <code>System.out</code>.
	 * 
	 * @param ignoreFaultyLines : if <code>true</code>, lines/recors containing
	 *        wrong data will be logged to <code>System.err</code> but otherwise
	 *        ignored. If <code>false</code>, a runtime error (RuntimeException)
	 *        will be thrown on the first wrong line/record.
	 */
	public void importActivationCodesFromCSV(String fileName, boolean ignoreFaultyLines) {
		System.out.println("Importing activation codes from '" + fileName + "' ... ");
		// Semicolon-separated, blank lines skipped, surrounding spaces trimmed, and the first
		// record read as the header, which is what lets record.get look columns up by name.
		CSVFormat swisscomFormat = CSVFormat.newFormat(';')
				.withRecordSeparator("\r\n")
				.withIgnoreEmptyLines(true)
				.withIgnoreSurroundingSpaces(true)
				.withHeader();
		Reader in;
		try {
			in = new FileReader(fileName);
		} catch (FileNotFoundException e) {
			throw new RuntimeException("Unable to read file '" + fileName + "' : " + e.getMessage());
		}
		CSVParser parser;
		try {
			parser = swisscomFormat.parse(in);
		} catch (IOException e) {
			throw new RuntimeException("Unable to parse CSV file '" + fileName + "' : " + e.getMessage());
		}
		List<ActivationCode> codes = new ArrayList<ActivationCode>();
		int linesRead = 0;
		int codesFound = 0;
		for (CSVRecord record : parser) {
			linesRead++;
			ActivationCode ac = null;
			try {
				// A record lacking one of the named columns throws here; with ignoreFaultyLines it
				// is reported on System.err and skipped, otherwise the import stops before
				// anything is saved.
				ac = new ActivationCode(record.get("CODE"), 1, new ExtensionData(
						record.get("TITLE"),
						record.get("FIRSTNAME"),
						record.get("LASTNAME"),
						record.get("COMPANY"),
						record.get("EMAIL"),
						record.get("MOBILE"),
						record.get("EXT_ID"),
						null),
						null, 0);
			} catch (Exception e) {
				String message = "faulty record #" + record.getRecordNumber() + " in '" + fileName + "': " + e.getMessage();
				if (!ignoreFaultyLines)
					throw new RuntimeException(message);
				else
					System.err.println(message);
			}
			if (ac == null)
				continue;
			codesFound++;
			// A code already stored is counted as found but not imported; the lookup sees only
			// saved codes, because new ones are saved together after the loop.
			ActivationCode existing = data.ActivationCodes().find(ac.Code);
			if (existing == null)
				codes.add(ac);
		}
		// One batch save followed by an explicit commit on the data store.
		data.ActivationCodes().save(codes);
		data.getDataStore().commit();
		System.out.println("Imported activation code file '" + fileName + "'");
		System.out.printf("%6d lines read\n", linesRead);
		// Faulty lines are derived as read minus found: 10 records with 2 faulty give 8 found and
		// 2 faulty, and if 3 of the 8 already exist, 5 are imported.
		System.out.printf("%6d codes found (%d faulty lines)\n", codesFound, (linesRead - codesFound));
		System.out.printf("%6d codes imported\n", codes.size());
	}


	/**
	 * Registers a domain at an external DNS registrar.
	 * 
	 * @param ownerFirstName Firstname of domain owner.
	 * @param ownerLastName Lastname of domain owner
	 * @param ownerMobilePhoneNumber Phone number of domain owner
	 * @param ownerOrgName Name of Organization of domain owner
	 * @param fullDomainName Domain which should be registered
	 * @param owner_Address_line1 Address line 1 of the owner (e.g street and number).
	 * @param owner_Address_line2 Address line 2 of the owner.
	 * @param owner_City City of the owner.
	 * @param owner_PostalCode PLZ of the owner.
	 * @param owner_Email_Address EMail-Address of the owner.
	 * @param owner_Country_Code ISO Country Code of the contact for example CH for Switzerland.
	 */
	public void registerExternalDomain(String ownerFirstName, String ownerLastName, String ownerMobilePhoneNumber, String ownerOrgName,
			String fullDomainName,
			String owner_Address_line1,
			String owner_Address_line2,
			String owner_City,
			String owner_PostalCode,
			String owner_Email_Address,
			String owner_Country_Code) {
		String xmlRequest = null;
		String jsonInformation = null;
		String responseText = null;
		// Names, phone number and organisation are not asserted here; the phone number still goes
		// through qualifyPhoneNumber while the XML is built.
		VNC.AssertNotNullOrEmpty(fullDomainName, "fullDomainName");
		VNC.AssertNotNullOrEmpty(owner_Address_line1, "owner_Address_line1");
		VNC.AssertNotNullOrEmpty(owner_City, "owner_City");
		VNC.AssertNotNullOrEmpty(owner_PostalCode, "owner_PostalCode");
		VNC.AssertNotNullOrEmpty(owner_Email_Address, "owner_Email_Address");
		VNC.AssertNotNullOrEmpty(owner_Country_Code, "owner_Country_Code");

		try {
			xmlRequest = getXmlForRegisterExternalDomain(
					ownerFirstName,
					ownerLastName,
					ownerMobilePhoneNumber,
					ownerOrgName,
					fullDomainName,
					owner_Address_line1,
					owner_Address_line2,
					owner_City,
					owner_PostalCode,
					owner_Email_Address,
					owner_Country_Code);
			jsonInformation = getExternalDomainInformation(xmlRequest);
			debug("Response from domain registration call: " + jsonInformation);
			// org.json turns the XML reply into nested objects; repeated item elements become a
			// JSONArray, and an item with a key attribute and text becomes an object holding key
			// and content.
			JSONObject xmlJSONObj = XML.toJSONObject(jsonInformation);
			JSONObject envelopeJSONObj = xmlJSONObj.getJSONObject("OPS_envelope");
			JSONObject bodyJSONObj = envelopeJSONObj.getJSONObject("body");
			JSONObject dataBlock1JSONObj = bodyJSONObj.getJSONObject("data_block");
			JSONObject dataAssociate1JSONObj = dataBlock1JSONObj.getJSONObject("dt_assoc");
			JSONArray itemAssociate1JSONObj = dataAssociate1JSONObj.getJSONArray("item");
			for (int i = 0; i < itemAssociate1JSONObj.length(); i++) {
				JSONObject itemAssociateObject = (JSONObject) itemAssociate1JSONObj.get(i);
				// Only a response_text item is inspected; its text must equal one of the two
				// success phrases, ignoring case, otherwise the raw items are logged and the call
				// fails.
				if (itemAssociateObject.get("key") != null && itemAssociateObject.get("key").toString().equals("response_text")) {
					responseText = itemAssociateObject.get("content") + "";
					if (StringUtils.isEmpty(responseText) || (!responseText.equalsIgnoreCase("Registration successful")
							&& !responseText.equalsIgnoreCase("Domain registration successfully completed."))) {
						error("json answer: " + itemAssociate1JSONObj.toString());
						throw new RuntimeException("Reply from service : '" + responseText + "'");
					}
				}
			}
			info("domain " + fullDomainName + " registered successfully.");
		} catch (Exception e) {
			if (e instanceof JSONException) {
				info("Json response text from tucows api :" + jsonInformation);
				throw new UnsupportedOperationException("Unable to parse external domain registration service response ; " + e.getMessage());
			} else if (e instanceof IOException) {
				throw new UnsupportedOperationException("Unable to contact external domain registration service : " + e.getMessage());
			} else {
				error("Unknown error while registering external domain (responseText=" + responseText + ", excpetion=" + VNC.toVerboseString(e) + ")");
				throw new UnsupportedOperationException("Unable to register external domain : " + e);
			}
		}
	}

	/**
	 * @return if the domain name is free for registration at external registrar.
	 */
	public boolean isExternalDomainFreeForRegistration(String domainName) {
		// Stays false unless an attributes item has a nested item whose content is available,
		// ignoring case.
		boolean isDomainAvailable = false;
		String xmlRequest = null;
		String jsonInformation = null;
		try {
			xmlRequest = getXmlForCheckExternalDomain(domainName);
			jsonInformation = getExternalDomainInformation(xmlRequest);
			debug("Response from domain availability check: " + jsonInformation);
			JSONObject xmlJSONObj = XML.toJSONObject(jsonInformation);
			JSONObject envelopeJSONObj = xmlJSONObj.getJSONObject("OPS_envelope");
			JSONObject bodyJSONObj = envelopeJSONObj.getJSONObject("body");
			JSONObject dataBlock1JSONObj = bodyJSONObj.getJSONObject("data_block");
			JSONObject dataAssociate1JSONObj = dataBlock1JSONObj.getJSONObject("dt_assoc");
			JSONArray itemAssociate1JSONObj = dataAssociate1JSONObj.getJSONArray("item");
			for (int i = 0; i < itemAssociate1JSONObj.length(); i++) {
				JSONObject itemAssociateObject = (JSONObject) itemAssociate1JSONObj.get(i);
				if (itemAssociateObject.get("key") != null && itemAssociateObject.get("key").toString().equals("attributes")) {
					// getJSONObject expects exactly one nested item; several would become an array
					// under org.json, throw JSONException and surface as an unparsable response.
					JSONObject statusAssociateJSONObj = itemAssociateObject.getJSONObject("dt_assoc");
					JSONObject statusItemJSONObj = statusAssociateJSONObj.getJSONObject("item");
					if (statusItemJSONObj.get("content") != null && statusItemJSONObj.get("content").toString().equalsIgnoreCase("available")) {
						isDomainAvailable = true;
						info("domain " + domainName + " free for registration.");
					}
				}
			}
			return isDomainAvailable;
		} catch (Exception e) {
			if (e instanceof JSONException) {
				info("Json response text from tucows api : " + jsonInformation);
				throw new UnsupportedOperationException("unable to parse service response " + e.getMessage());
			} else if (e instanceof IOException) {
				throw new UnsupportedOperationException("unable to contact service or to place registration call: " + e.getMessage());
			} else {
				throw new UnsupportedOperationException("unable to check external domain " + e.getMessage());
			}
		}
	}


	/**
	 * Throws RuntimeException unless the reply has an is_success item with content 1; a
	 * response_text seen before that point is kept for the error message, and other items are only
	 * logged.
	 */
	public void extDomain_create_dns_zone(String domainName) {
		boolean success = false;
		String responseText = "";
		try {
			String jsonInformation = getExternalDomainInformation(getXmlForCreateDnsZone(domainName));
			debug("Response from create_dns_zone call: " + jsonInformation);
			JSONObject xmlJSONObj = XML.toJSONObject(jsonInformation);
			JSONObject envelopeJSONObj = xmlJSONObj.getJSONObject("OPS_envelope");
			JSONObject bodyJSONObj = envelopeJSONObj.getJSONObject("body");
			JSONObject dataBlock1JSONObj = bodyJSONObj.getJSONObject("data_block");
			JSONObject dataAssociate1JSONObj = dataBlock1JSONObj.getJSONObject("dt_assoc");
			JSONArray itemAssociate1JSONObj = dataAssociate1JSONObj.getJSONArray("item");
			for (int i = 0; i < itemAssociate1JSONObj.length(); i++) {
				JSONObject itemAssociateObject = (JSONObject) itemAssociate1JSONObj.get(i);
				Object key = itemAssociateObject.get("key");
				
				if(("is_success").equals(key + "")) {
					// Appending an empty string turns the content into text whether org.json
					// parsed it as the number 1 or kept it as a string, so the comparison works
					// either way.
					String successFlag = itemAssociateObject.get("content") + "";
					debug("is_success: '" + successFlag + "'");
					if ("1".equals(successFlag)) {
						success = true;
						// Stops at the first success; a response_text after it is never read,
						// which is harmless because that text is used only on failure.
						break;
					}
				} else if (("response_text").equals(key + "")) {
					responseText = itemAssociateObject.get("content") + "";
					debug("response_text: '" + responseText + "'");
				} else {
					if(itemAssociateObject.has("content"))
						debug(key + " = " + itemAssociateObject.get("content"));
				}
			}
		} catch (IOException e) {
			throw new RuntimeException("Unable to call domain API : '" + e.toString() + "'");
		} catch (JSONException e) {
			throw new RuntimeException("Unable to parse domain API result: '" + e.toString() + "'");
		}
		if(!success)
			throw new RuntimeException("Unable to create dns zone: '" + responseText + "'");
	}


	/** Adds standard placeholders; non-standard ones are left for method-specific code. */
	private EMailParts fillStandardPlaceHolders(EMailParts template, UserAccount account) {
		// Accounts in no org unit get an empty company name. Method-specific placeholders such as
		// the onboarding URL and token are replaced by the callers.
		OrgUnit ou = data.Relations().OrgUnitStructure.getOrgUnit(account);
		String ouName = ou != null ? ou.getShortName() : "";
		return template
				.replaceInAllTexts("%PRODUCTNAME%", SiteConfig.Settings.ProductName())
				.replaceInAllTexts("%SALUTATION%", account.getTitle())
				.replaceInAllTexts("%ACCOUNTNAME%", account.getDisplayName())
				.replaceInAllTexts("%ACCOUNTLOGIN%", account.getUserName())
				.replaceInAllTexts("%EAWURL%", SiteConfig.Settings.EAW_URL())
				.replaceInAllTexts("%ONLINEHELPURL%", SiteConfig.Settings.OnlineHelpURL())
				.replaceInAllTexts("%PRODUCTURL%", SiteConfig.Settings.ProductURL())
				.replaceInAllTexts("%COMPANYNAME%", ouName);
	}

	/**
	 * Issues an invitation mail (with onboarding URL and activation token) for a user account.
	 * 
	 * The admin name is taken from the session user name associated with the
	 * current thread.
	 * 
	 * @return the SendMail error message if sending failed ; <code>null</code>
	 *         otherwise
	 */
	public String inviteUser(UserAccount account, String inviteEMailAddress) {
		// The Invited state is saved first; the code is then looked up by the saved account's ID.
		account.setAccountState(AccountState.Invited);
		account = data.UserAccounts().save(account);
		// Expiry is the current time plus the configured invitation validity hours, for example 72
		// hours later for a setting of 72.
		Date validUntil = DateUtils.addHours(new Date(), SiteConfig.Settings.getInvitationValidityHours());
		ActivationCode ac = data.ActivationCodes().getForAccountId(account.Id);
		// An existing code for the account is reused with a new expiry, so a repeated invitation
		// sends the same token again; only the first one generates a 36-character UUID token.
		if(ac == null) {
			ac = new ActivationCode(UUID.randomUUID().toString(), 1, null, validUntil, account.Id);
		} else {
			debug("inviteUser(" + account + ") : ac exists : " + ac);
			ac.setValidUntil(validUntil);
		}
		ExtensionData extData = ac.getExtData();
		if(extData == null) {
			extData =  new ExtensionData();
		}
		// Records the inviting session user as creator, which exportInvitationStatsCSV reports in
		// its initiator column; this needs a thread context session.
		extData.Creator = data.getThreadContextSession().getAccount().getUserName();
		ac.setExtData(extData);
		ac = data.ActivationCodes().save(ac);
		debug("inviteUser(" + account + ") : " + ac);
		String adminName = data.getThreadContextSession().getAccount().getDisplayName();
		String activationCodeToken = ac.Code;

		EMailParts emailParts = SiteConfig.Notification.InvitedUserNotification.getEMailParts();
		fillStandardPlaceHolders(emailParts, account)
				.replaceInAllTexts("%ONBOARDINGURL%", SiteConfig.Settings.OnboardingURL())
				.replaceInAllTexts("%TOKEN%", activationCodeToken)
				.replaceInAllTexts("%ADMINNAME%", adminName);

		// send the mail with attachments
		String sendMailResult = data.serviceOps.sendMultiPartEMail(SiteConfig.Notification.EMail.FromName(),
				SiteConfig.Notification.EMail.FromAddress(), inviteEMailAddress, emailParts);

		// A send failure is logged and returned, but the Invited state and the saved code stay in
		// place.
		if (sendMailResult != null)
			error("inviteUser(" + account + ") Unable to send invitation mail to '" + inviteEMailAddress + "' : " + sendMailResult);
		return sendMailResult;
	}


	/**
	 * Sends the welcome e-mail to the account's user name.
	 * 
	 * @return the SendMail error message if sending failed ; <code>null</code>
	 *         otherwise
	 */
	public String sendWelcomeMail(UserAccount account) {
		// The account's user name serves as the recipient address.
		return sendWelcomeMail(account, account.getUserName());
	}
	
	public String sendWelcomeMail(UserAccount account, String emailAddress) {
		// The address is unified through VNC.assertAndUnifyEMailAddress before the account null
		// check runs.
		emailAddress = VNC.assertAndUnifyEMailAddress(emailAddress);
		VNC.AssertNotNull(account, "account");
		EMailParts mailParts = SiteConfig.Notification.WelcomeEMail.getEMailParts();
		fillStandardPlaceHolders(mailParts, account);
		String sendMailResult = data.serviceOps.sendMultiPartEMail(SiteConfig.Notification.EMail.FromName(),
				SiteConfig.Notification.EMail.FromAddress(), emailAddress, mailParts);
		return sendMailResult;
	}


	/**
	 * Posts a request to the tucows domain api interface.
	 * 
	 * @param xmlRequest
	 *            to post in the request body
	 * @return response body
	 * @throws IOException
	 */
	private String getExternalDomainInformation(String xmlRequest) throws IOException {
		String urlString;
		String resultString = null;
		String portStr = String.valueOf(SiteConfig.TucowsDomainAPI.getServerPort());
		String signature = getSignature(xmlRequest);
		String host = SiteConfig.TucowsDomainAPI.getServerHost();
		urlString = "https://" + host + ":" + portStr + "/";
		String userName = SiteConfig.TucowsDomainAPI.getUserName();
		URL url = new URL(urlString);

		debug("contacting domain registration service at '" + url + "'");
		debug("Content-Length: " + String.valueOf(xmlRequest.length()));
		debug("Content-Type: text/xml");
		debug("X-Signature: " + signature);
		debug("X-Username: " + userName);
		// The (?s) flag lets the non-greedy match span line breaks, so the registrar password is
		// masked in the logged body.
		debug("Request body:\n" + xmlRequest.replaceAll("(?s)<item key='reg_password'>.*?</item>", "<item key='reg_password'>***</item>"));

		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestProperty("Content-Length", String.valueOf(xmlRequest.length()));
		connection.setRequestProperty("Content-Type", "text/xml");
		connection.setRequestProperty("X-Signature", signature);
		connection.setRequestProperty("X-Username", userName);

		// The body is written and the stream closed before connect; getOutputStream has already
		// opened the connection, and HttpURLConnection ignores connect on an open connection. A
		// response code of 400 or more makes getInputStream throw IOException, which callers
		// report as a contact failure.
		OutputStream os = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		writer.write(xmlRequest.toString());
		writer.flush();
		writer.close();
		os.close();
		try {
			connection.connect();
			debug("domain registration call HTTP response: " + connection.getResponseCode() + " " + connection.getResponseMessage());
			BufferedReader inputStream = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			// Response lines are joined without line breaks.
			while ((resultString = inputStream.readLine()) != null) {
				builder.append(resultString);
			}
			resultString = builder.toString();
			return resultString;
		} finally {
			// Disconnect failures are swallowed so they never hide the result or the original
			// exception.
			try {
				connection.disconnect();
			} catch (Throwable th) {
			}
		}
	}

	/**
	 * @return xml for domain registration status.
	 */
	private String getXmlForCheckExternalDomain(String domainName) {
		// A LOOKUP request on the domain object; the domain name is XML-escaped.
		String checkExternalDomainXml = new StringBuilder(
				"<?xml version='1.0' encoding='UTF-8' standalone='no' ?><!DOCTYPE OPS_envelope SYSTEM 'ops.dtd'>")
				.append("<OPS_envelope><header><version>0.9</version><msg_type>standard</msg_type></header>")
				.append("<body><data_block><dt_assoc><item key='object'>DOMAIN</item><item key='action'>LOOKUP</item>")
				.append("<item key='protocol'>XCP</item>").append("<item key='attributes'>").append("<dt_assoc>")
				.append("<item key='domain'>")
				.append(StringEscapeUtils.escapeXml(domainName)).append("</item>")
				.append("</dt_assoc>").append("</item>").append("</dt_assoc>").append("</data_block>").append("</body>")
				.append("</OPS_envelope>").toString();

		return checkExternalDomainXml;
	}

	/**
	 * @return xml for creating a DNS zone for the domain.
	 */
	private String getXmlForCreateDnsZone(String domainName) {
		// The domain name is XML-escaped and the DNS template name is fixed.
		return new StringBuilder(
				"<?xml version='1.0' encoding=\"UTF-8\" standalone=\"no\" ?><!DOCTYPE OPS_envelope SYSTEM \"ops.dtd\">")
				.append("<OPS_envelope><header><version>0.9</version></header>")
				.append("<body><data_block><dt_assoc><item key=\"protocol\">XCP</item>")
				.append("<item key=\"action\">create_dns_zone</item>")
				.append("<item key=\"object\">domain</item><item key=\"attributes\"><dt_assoc>")
				.append("<item key=\"domain\">").append(StringEscapeUtils.escapeXml(domainName)).append("</item>")
				.append("<item key=\"dns_template\">mdo_mx_record</item>")
				.append("</dt_assoc>").append("</item>").append("</dt_assoc>").append("</data_block>").append("</body>")
				.append("</OPS_envelope>").toString();
	}

	/**
	 * @return xml for domain registration.
	 */
	private String getXmlForRegisterExternalDomain(String ownerFirstName,
			String ownerLastName,
			String ownerMobilePhoneNumber,
			String ownerOrganisation,
			String domainName,
			String owner_Address_line1,
			String owner_Address_line2,
			String owner_City,
			String owner_PostalCode,
			String owner_Email_Address,
			String owner_Country_Code)
	{
		// Owner fields supplied by the caller are XML-escaped; the phone number is first brought
		// into international + form by qualifyPhoneNumber, and the nameserver list is fixed.
		String userName = SiteConfig.TucowsDomainAPI.getUserName();
		String userPassword = SiteConfig.TucowsDomainAPI.getUserPassword();
		ownerMobilePhoneNumber = qualifyPhoneNumber(ownerMobilePhoneNumber);
		String registerExternalDomainXml = new StringBuilder(
				"<?xml version='1.0' encoding='UTF-8' standalone='no' ?><!DOCTYPE OPS_envelope SYSTEM 'ops.dtd'>")
				.append("<OPS_envelope><header><version>0.9</version><msg_type>standard</msg_type></header><body>")
				.append("<data_block><dt_assoc><item key='protocol'>XCP</item>")
				.append("<item key='action'>SW_REGISTER</item>").append("<item key='object'>DOMAIN</item>")
				.append("<item key='attributes'>").append("<dt_assoc><item key='custom_tech_contact'>0</item>")
				.append("<item key='auto_renew'>0</item><item key='reg_type'>new</item>")
				.append("<item key='reg_username'>").append(userName).append("</item>")
				.append("<item key='domain'>").append(StringEscapeUtils.escapeXml(domainName)).append("</item>").append("<item key='contact_set'>")
				.append("<dt_assoc>").append("<item key='owner'>").append("<dt_assoc>")
				.append("<item key='first_name'>").append(StringEscapeUtils.escapeXml(ownerFirstName)).append("</item>")
				.append("<item key='last_name'>").append(StringEscapeUtils.escapeXml(ownerLastName)).append("</item>").append("<item key='phone'>")
				.append(ownerMobilePhoneNumber).append("</item>").append("<item key='fax'></item>")
				.append("<item key='email'>").append(StringEscapeUtils.escapeXml(owner_Email_Address)).append("</item>")
				.append("<item key='org_name'>").append(StringEscapeUtils.escapeXml(ownerOrganisation)).append("</item>")
				.append("<item key='address1'>").append(StringEscapeUtils.escapeXml(owner_Address_line1)).append("</item>")
				.append("<item key='address2'>").append(StringEscapeUtils.escapeXml(owner_Address_line2)).append("</item>")
				.append("<item key='address3'></item>").append("<item key='city'>").append(StringEscapeUtils.escapeXml(owner_City)).append("</item>")
				.append("<item key='state'></item>").append("<item key='country'>").append(StringEscapeUtils.escapeXml(owner_Country_Code)).append("</item>")
				.append("<item key='postal_code'>").append(StringEscapeUtils.escapeXml(owner_PostalCode)).append("</item>").append("</dt_assoc>")
				.append("</item>").append("</dt_assoc>").append("</item>")
				.append("<item key='domain_description'>created by MDO</item>")
				.append("<item key='link_domains'>0</item>").append("<item key='period'>1</item>")
				.append("<item key='reg_password'>").append(userPassword).append("</item>")
				.append("<item key='legal_type'>CCT</item>").append("<item key='reg_domain'/>")
				.append("<item key='custom_nameservers'>0</item>").append("</dt_assoc>").append("</item>")
				.append("<item key='nameserver_list'>").append("<dt_array>").append("<item key='0'>")
				.append("<dt_assoc>").append("<item key='sortorder'>1</item>")
				.append("<item key='name'>ns1.systemdns.com</item>").append("</dt_assoc>").append("</item>")
				.append("<item key='1'>").append("<dt_assoc>").append("<item key='sortorder'>2</item>")
				.append("<item key='name'>ns2.systemdns.com</item>").append("</dt_assoc>").append("</item>")
				.append("</dt_array>").append("</item>").append("</dt_assoc>").append("</data_block>").append("</body>")
				.append("</OPS_envelope>").toString();
		// Logs the request with the registrar password masked by the same pattern used for request
		// bodies.
		debug(" registerExternalDomainXml: " + registerExternalDomainXml.replaceAll("(?s)<item key='reg_password'>.*?</item>", "<item key='reg_password'>***</item>"));

		return registerExternalDomainXml;
	}


	/**
	 * @param xml to be send in post
	 * @return signature of xml
	 */
	public String getSignature(String xml) {
		String privateKey = SiteConfig.TucowsDomainAPI.getApiKey(); // private key
		// the signature is the MD5 checksum of (the MD5 checksum of the XML
		// data plus API key) plus API key

		String innerSum = getMd5SumOfXml(xml + privateKey); // one MD5 sum plus API key
		// Both rounds use the lowercase 32-digit hex text from getMd5SumOfXml, so the key is
		// appended to hex text rather than to raw digest bytes; the result goes into the
		// X-Signature header.
		return getMd5SumOfXml(innerSum + privateKey); // two MD5 checksums plus API key
	}


	/**
	 * Util method to calculate md5 sum of xml.
	 */
	protected String getMd5SumOfXml(String xmlString) {
		// The digest is read as a positive BigInteger and padded to 32 hex digits; without the
		// padding a digest whose first byte is 0x0a would print only 31. Input bytes come from the
		// platform default charset, and on failure the empty string is returned.
		String sum = new String();
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			sum = String.format("%032x", new BigInteger(1, md5.digest(xmlString.getBytes())));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return sum;
	}


	/**
	 * Orders by last name, then first name; null names count as empty and sort first, and the
	 * comparison is case-sensitive by character code, so a last name starting with lowercase a
	 * sorts after one starting with Z.
	 */
	public static Comparator<UserAccount> UsersByLastThenFirstName = new Comparator<UserAccount>() {
		@Override
		public int compare(UserAccount arg0, UserAccount arg1) {
			String ln0 = StringUtils.defaultString(arg0.getLastName());
			String ln1 = StringUtils.defaultString(arg1.getLastName());
			int result = ln0.compareTo(ln1);
			if (result != 0)
				return result;
			String fn0 = StringUtils.defaultString(arg0.getFirstName());
			String fn1 = StringUtils.defaultString(arg1.getFirstName());
			return fn0.compareTo(fn1);
		}
	};

	/**
	 * The raw input picks the branch while the normalized form supplies the digits, and only the
	 * first configured mobile country code is used. Assuming normalization keeps the digits as
	 * entered and the main code is 49: 0301234567 and 0049301234567 both give +49301234567, a bare
	 * 301234567 has no more than 10 digits and also gets +49, while a bare number of 11 or more
	 * digits is taken as already international.
	 */
	public static String qualifyPhoneNumber(String phoneNumber) {
		String normalizedNumber = VNC.assertAndNormalizePhoneNumber(phoneNumber);
		String mainCountryCode = SiteConfig.Settings.MobileNumberCountryCodes()[0];
		if(phoneNumber.startsWith("+")) {
			phoneNumber = "+" + normalizedNumber;
		}
		else if(phoneNumber.startsWith("00")) {
			phoneNumber = "+" + normalizedNumber.substring(2);
		}
		else if(phoneNumber.startsWith("0")) {
			phoneNumber = "+" + mainCountryCode + normalizedNumber.substring(1);
		}
		else {
			if(normalizedNumber.length() > 10)
				phoneNumber = "+" + normalizedNumber;
			else
				phoneNumber = "+" + mainCountryCode + normalizedNumber;
		}
		return phoneNumber;
	}

	/**
	 * Returns the geometry of the first result of the Google geocoding API for a location name.
	 * 
	 * @param locationName like Zurich
	 * @return the JSON with geometry from Google API, or <code>null</code> on errors
	 */
	public String getGoogleGeoJSonForLocationName(String locationName){
		// The query is the configured geocoding URL plus the URL-encoded address, where a space
		// becomes +, and sensor=false. An empty results array makes getJSONObject(0) throw
		// JSONException, so unknown places, parse errors and IO errors all end in a logged error
		// and null; the geometry is returned pretty-printed with an indent of 2.
		VNC.AssertNotNullOrEmpty(locationName, "locationName");
		String urlString;
		try {
			urlString = SiteConfig.Settings.getGeocodingUrl() + "?address=" + URLEncoder.encode(locationName, "UTF-8") + "&sensor=false";
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoOutput(false);
			connection.setDoInput(true);
			String response = null;
			try {
				connection.connect();

				response = IOUtils.toString(connection.getInputStream());
				debug("getGoogleGeoJSonForLocationName("+locationName+") => "); debug(response);
				JSONObject responseData = new JSONObject(response);
				JSONArray results = responseData.getJSONArray("results");
				JSONObject firstResult = results.getJSONObject(0);
				JSONObject geometry = firstResult.getJSONObject("geometry");
				String s = geometry.toString(2);
				debug("geometry: " + s);
				return s;
			} catch (JSONException e) {
				error("getGoogleGeoJSonForLocationName("+locationName+") => parsing error: " + e.getMessage());
			} finally {
				try { connection.disconnect(); } catch (Throwable th) {}
			}
		} catch (IOException e) {
			error("getGoogleGeoJSonForLocationName("+locationName+") => io error: " + e.getMessage());
		}
		return null;
	}


	/**
	 * Active licenses win: the state is Active and the expiry is the latest notAfter among them.
	 * With no active license but some inactive ones the state is Expired with the latest inactive
	 * notAfter, and with none at all it is NotPresent and the expiry stays the epoch.
	 */
	public LicenseInfo getLicenseStateForSessionNumber(int sessionOrderNumber) {
		LicenseInfo result = new LicenseInfo();
		Date lastExpiry = new Date(0);
		boolean licenseActive = false;
		License[] activeLicenses = data.LicensesManager.getActiveLicenses();
		License[] inactiveLicenses = data.LicensesManager.getInactiveLicenses();
		for(License l : activeLicenses) {
			licenseActive = true;
			if(lastExpiry.before(l.getNotAfter()))
				lastExpiry = l.getNotAfter();
		}
		if(licenseActive) {
			result.State = LicenseInfo.LicenseState.Active;
		} else  if (activeLicenses.length >= 1 || inactiveLicenses.length >= 1) {
			result.State = LicenseInfo.LicenseState.Expired;
			for(License l : inactiveLicenses) {
				if(lastExpiry.before(l.getNotAfter()))
					lastExpiry = l.getNotAfter();
			}
		} else {
			result.State = LicenseInfo.LicenseState.NotPresent;
		}
		result.ExpiryDate = VNC.ISO8601_SECONDS.format(lastExpiry);
		// Features come only from active licenses; a capability name is added once for each active
		// license that allows it for this session order number.
		for (String featureName : License.CapabilityNames) {
			for(License l : activeLicenses) {
				if(l.mayUse(featureName, sessionOrderNumber))
					result.EnabledFeatures.add(featureName);
			}
		}
		return result;
	}


	/**
	 * Logging helpers use the runtime class name as category, so a subclass logs under its own
	 * name.
	 */
	protected void debug2(String s) {
		Log.debug2(getClass().getName(), s);
	}

	protected void debug(String s) {
		Log.debug(getClass().getName(), s);
	}

	protected void info(String s) {
		Log.info(getClass().getName(), s);
	}

	protected void error(String s) {
		Log.error(getClass().getName(), s);
	}

	protected void warn(String s) {
		Log.warning(getClass().getName(), s);
	}
}
