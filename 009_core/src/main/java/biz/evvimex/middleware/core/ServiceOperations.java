/*
 * Provides the service-layer operations that sit on top of the directory data: mobile-number
 * verification by SMS, creating and updating user accounts, companies and mail domains, admin
 * checks, sending notification mails, CSV export and import of invitation and activation-code
 * data, external domain registration, geocoding lookups and license state. Every instance works
 * through the one DirectoryData passed to the constructor, which supplies the repositories, the
 * thread's current session and the optional Zimbra and SMS services. Many methods read the calling
 * user from that thread context, so they must run on a thread whose session is set. Mobile
 * verification is a two-step protocol: a start call stores a pending task in the session, and a
 * later finish call consumes it. Domain registration calls build an XML request, sign it, post it
 * over HTTPS and read the reply after converting it to JSON.
 */
package biz.evvimex.middleware.core;

import biz.evvimex.common.EMailParts;
import biz.evvimex.common.VNC;
import biz.evvimex.common.VNC.Func1;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.SiteConfig.Settings;
import biz.evvimex.middleware.core.common.WebServiceSession;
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
import biz.evvimex.middleware.model.AccountInfo;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.CompanyInfo;
import biz.evvimex.middleware.model.LicenseInfo;
import biz.evvimex.middleware.model.LicenseInfo.LicenseState;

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
import java.util.Map.Entry;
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
 * Stateless apart from the directory data reference, so one instance can serve every call that
 * shares the same DirectoryData.
 */
public class ServiceOperations {
	/**
	 * Source of all repositories, relations, sessions and external services used below; set once
	 * in the constructor and never replaced.
	 */
	private final DirectoryData data;

	/**
	 * Every other method dereferences this field, so the constructor checks the argument before
	 * storing it.
	 */
	public ServiceOperations(final DirectoryData directoryData) {
		VNC.AssertNotNull(directoryData, "directoryData");
		this.data = directoryData;
	}

	/**
	 * Same as the five-argument overload with ignoreValidation set to false, so the SMS service
	 * validates the number as usual.
	 */
	public void currentAccount_startAuthMobileNumber(final int validityMinutes, final String sender,
			final String smsTextPattern, final String eMailSubject) {
		currentAccount_startAuthMobileNumber(validityMinutes, sender, smsTextPattern, eMailSubject, false);
	}

	/**
	 * Takes the number from the current account's standard mobile property and strips all
	 * whitespace before passing it on, so a stored value written with spaces is sent as one run of
	 * characters.
	 */
	public void currentAccount_startAuthMobileNumber(final int validityMinutes, final String smsSenderName,
			final String smsTextPattern, final String eMailSubject, final boolean ignoreValidation) {
		final WebServiceSession session = data.getThreadContextSession();
		final PropertyDefinition pdef = data.PropertyDefinitions().StandardProperties.AllTypes_Contact_mobile();
		final String mobileNumber = data.PropertyValues().getString(session.getAccount(), pdef);
		currentAccount_startAuthMobileNumber(StringUtils.deleteWhitespace(mobileNumber), validityMinutes, smsSenderName,
				smsTextPattern, eMailSubject, ignoreValidation);
	}

	public void currentAccount_startAuthMobileNumber(final String mobileNumber, final int validityMinutes,
			final String smsSenderName, final String smsTextPattern, final String eMailSubject) {
		currentAccount_startAuthMobileNumber(mobileNumber, validityMinutes, smsSenderName, smsTextPattern,
				eMailSubject, false);
	}

	/**
	 * First step of mobile verification; currentAccount_finishAuthMobileNumber is the second, and
	 * it only works after this one has stored its pending task in the same session.
	 */
	public void currentAccount_startAuthMobileNumber(final String mobileNumber, final int validityMinutes,
			final String smsSenderName, final String smsTextPattern, final String eMailSubject,
			final boolean ignoreValidation) {
		final WebServiceSession session = data.getThreadContextSession();
		// Whitespace is removed here as well, because callers may pass the number as a user typed
		// it.
		final String num = StringUtils.deleteWhitespace(mobileNumber);
		// An empty or null number is rejected before any SMS is sent or any delay is applied.
		if (StringUtils.isEmpty(num)) {
			throw new IllegalArgumentException("No mobile number for account.");
		}
		// Throttles repeated starts in this session under its own key, kept apart from the key the
		// finish step uses, so attempts at one step do not slow down the other.
		session.antiBruteForceDelay("startAuthMobileNumber", 5, 15, 1200);
		// The SMS service sends the code; a false result aborts the call before any task is
		// stored, so a failed send leaves no pending verification behind.
		if (!data.getSMSService().sendValidationMessage(num, validityMinutes, smsSenderName, smsTextPattern,
				ignoreValidation))
			throw new RuntimeException("Error sending authorization token via SMS.");
		// Replaces every earlier VerifyMobileNumber task, so only the newest number can be
		// confirmed; the mail subject value and the cleaned number go into the task, and the
		// finish step passes the task's second token to the SMS service.
		session.replaceTaskListForTypeWith(new PendingTask(TaskType.VerifyMobileNumber, session.getAccount(),
				eMailSubject, num, null));
	}

	/**
	 * Same as the three-argument overload with ignoreValidation set to false.
	 */
	public PendingTask currentAccount_finishAuthMobileNumber(final String token, final String purpose) {
		return currentAccount_finishAuthMobileNumber(token, purpose, false);
	}

	/**
	 * Second step of mobile verification; on success it returns the pending task so the caller can
	 * read the verified number and purpose from it.
	 */
	public PendingTask currentAccount_finishAuthMobileNumber(final String token, final String purpose,
			final boolean ignoreValidation) {
		final WebServiceSession session = data.getThreadContextSession();
		// Looks the task up by type and purpose; without a prior start call this throws before any
		// delay is applied or any code is checked.
		final PendingTask pending = session.findTask(TaskType.VerifyMobileNumber, purpose);
		if (pending == null)
			throw new UnsupportedOperationException("No mobile number verification pending");
		// The delay runs before the code check, so every guess in the session is slowed down
		// whether it is right or wrong.
		session.antiBruteForceDelay("finishAuthMobileNumber", 5, 15, 1200);
		// The task's second token, which holds the number stored by the start step, is checked
		// against the code the user entered.
		if (!data.getSMSService().approveValidationCode(pending.getToken2(), token, ignoreValidation))
			throw new RuntimeException("Invalid validation code");
		// The task list is cleared only after a successful check, so a wrong code leaves the
		// verification pending and the user can try again.
		session.removeTaskList(TaskType.VerifyMobileNumber);

		// The returned task has already been removed from the session and cannot be finished a
		// second time.
		return pending;
	}

	/**
	 * This function updates a UserAccount from the per-user data in a
	 * AccountInfo structure and saves it. If the account has no e-mail address
	 * yet, the primary mailbox specified in the AccountInfo is created.
	 *
	 * @param account
	 *            is the existing or a new account to create.
	 * @param data
	 *            is the user info to set or to use to update the account.
	 * @param company
	 *            is the company the user belongs to.
	 * @param temporaryPassword
	 *            will mark the specified AccountInfo.Password as temporary
	 *            password.
	 * @param setupZimbraAccount
	 *            provisions the account and its company to Zimbra, if Zimbra
	 *            is configured.
	 * @param suppressSms
	 *            suppresses the SMS notification about a temporary password.
	 * @return the saved account.
	 * @throws IllegalAccessError
	 *             is thrown if the specified primary mail cannot be used within
	 *             the specified company.
	 */
	public UserAccount userAccount_update(final UserAccount account, final AccountInfo data, final OrgUnit company,
			final boolean temporaryPassword, final boolean setupZimbraAccount, final boolean suppressSms) {
		VNC.AssertNotNull(account, "account");
		VNC.AssertNotNull(data, "accountInfo");
		VNC.AssertNotNull(company, "company");

		// A null field in the AccountInfo keeps the account's current value, so partial updates
		// are possible; an empty string is not null and does overwrite.
		if (data.FirstName != null) {
			account.setFirstName(data.FirstName);
		}
		if (data.LastName != null) {
			account.setLastName(data.LastName);
		}
		if (data.Title != null) {
			account.setTitle(data.Title);
		}
		if (data.JobTitle != null) {
			account.setJobTitle(data.JobTitle);
		}
		// Unlike the fields above, an empty display name counts as unset and is ignored.
		if (!StringUtils.isEmpty(data.DisplayName)) {
			account.setDisplayName(data.DisplayName);
		}

		// Only the first address stored for the account is taken as its primary mailbox.
		EMailAddress eMailAddress = VNC.getFirstOrNull(this.data.EMailAddresses.getForUserAccount(account));

		// A primary mailbox can be set once: if one exists, the request must name the same local
		// part and domain, otherwise the whole update fails before anything is saved.
		if (StringUtils.isNotEmpty(data.PrimaryMailboxLocalPart)) {
			if (eMailAddress != null) {
				if (!data.PrimaryMailboxLocalPart.equals(eMailAddress.getLocalPart())
						|| data.PrimaryMailboxDomainId != eMailAddress.getDomain().Id) {
					throw new UnsupportedOperationException("Account already has primary mailbox.");
				}
			}
			// Only a new mailbox needs its domain resolved and checked against what the company is
			// allowed to use.
			if (eMailAddress == null) {
				final DnsDomain mailDomain = this.data.DnsDomains().getById(data.PrimaryMailboxDomainId);
				if (mailDomain == null) {
					throw new IllegalArgumentException("Mail domain not found");
				}
				// Goes through data.serviceOps, not this instance, so the rule applied is the one
				// configured on the directory data.
				if (!this.data.serviceOps.mayUseMailDomain(company, mailDomain))
					throw new IllegalAccessError("Use of specified mail domain not allowed.");
				eMailAddress = new EMailAddress(data.PrimaryMailboxLocalPart, mailDomain, account);
				this.data.EMailAddresses.save(eMailAddress);
			}
		}
		// Every saved account ends up with a mailbox, either one it already had or one created
		// just above.
		if (eMailAddress == null) {
			throw new UnsupportedOperationException("No e-mail address defined for account");
		}
		// An account without a user name is given its full mail address as the login, and the call
		// fails if another account already uses that name.
		if (StringUtils.isEmpty(account.getUserName())) {
			final UserAccount existingUserName = this.data.UserAccounts()
					.getByUserName(eMailAddress.getFullAddress());
			if (existingUserName != null) {
				throw new UnsupportedOperationException(
						"User name '" + eMailAddress.getFullAddress() + "' is already in use by another account.");
			}
			account.setUserName(eMailAddress.getFullAddress());
		}
		// An empty password leaves the stored one unchanged, unless a temporary password was
		// requested, which needs a value to set.
		if (StringUtils.isNotEmpty(data.Password)) {
			account.setPassword(data.Password);
			if (temporaryPassword) {
				account.setAccountState(AccountState.ActiveTemporaryPassword);
				this.data.AuditLog.log("sets temporary password for " + account.getUserName());
			}
		} else if (temporaryPassword) {
			throw new IllegalArgumentException("Temporary password to set is empty");
		}
		// UNDEFINED and null both mean keep the current state; only a real change is written to
		// the audit log, and this can override the temporary-password state set just above.
		if (data.AccountState != null && data.AccountState != AccountState.UNDEFINED
				&& data.AccountState != account.getAccountState()) {
			account.setAccountState(data.AccountState);
			this.data.AuditLog.log("sets account state for " + account.getUserName() + " to " + data.AccountState);
		}
		// The account is saved before properties and relations are written, since those need the
		// saved entity res.
		final UserAccount res = this.data.UserAccounts().save(account);

		// Writes the final mailbox back into the caller's AccountInfo, so the caller can read the
		// address actually used even if it did not send one.
		data.PrimaryMailboxLocalPart = eMailAddress.getLocalPart();
		data.PrimaryMailboxDomainId = eMailAddress.getDomain().Id;

		// Phone numbers are normalized before storing; null leaves the stored value unchanged.
		if (data.MobilePhoneNumber != null) {
			final PropertyDefinition pdef = this.data.PropertyDefinitions().StandardProperties
					.AllTypes_Contact_mobile();
			this.data.PropertyValues().setString(res, pdef, VNC.assertAndNormalizePhoneNumber(data.MobilePhoneNumber));
		}
		if (data.OfficePhoneNumber != null) {
			final PropertyDefinition pdef = this.data.PropertyDefinitions().StandardProperties
					.AllTypes_Contact_officePhone();
			this.data.PropertyValues().setString(res, pdef,
					VNC.assertAndNormalizePhoneNumber(data.OfficePhoneNumber));
		}
		// Read back after the optional update above, so the SMS below goes to the number now
		// stored, whether it was changed in this call or earlier.
		final String mobPhone = this.data.PropertyValues().getString(res,
				this.data.PropertyDefinitions().StandardProperties.AllTypes_Contact_mobile());

		// The account is placed under the given company every time, whether it was elsewhere
		// before or not.
		this.data.Relations().OrgUnitStructure.moveInto(company, res);
		// Admin rights follow the IsCompanyAdmin flag exactly, so leaving it false removes
		// existing admin rights for this company.
		if (data.IsCompanyAdmin) {
			this.data.Relations().CompanyAdmin.setAdminOf(res, company);
		} else {
			this.data.Relations().CompanyAdmin.removeAdminOf(res, company);
		}

		/** true if pushing the account to Zimbra created a new Zimbra account */
		boolean newAccountToZimbraProvisioned = false;
		// Zimbra provisioning is requested by the caller and skipped with an info log when no
		// Zimbra is configured.
		if (setupZimbraAccount) {
			if (this.data.HasZimbra) {
				final ZimbraInstance zimbra = this.data.getZimbra();
				info("Provisioning account " + res + " to zimbra");
				newAccountToZimbraProvisioned = zimbra.admin_pushUserAccount(res);
				// The temporary password is also set on Zimbra, with the last argument true,
				// because the stored account password alone is not enough for the mail server.
				if (temporaryPassword) {
					this.data.getZimbra().admin_setPassword(res.getUserName(), data.Password, true);
				}

				/** also sync the company (simply push it) */
				zimbra.admin_pushOrgUnit(company);
			} else {
				info("Zimbra not configured. Not provisioning account " + res);
			}
		}

		/** send a text message (if there is SMS service configured) */
		if (temporaryPassword && this.data.HasSMSService && StringUtils.isNotEmpty(mobPhone) && !suppressSms) {
			// A failed SMS only logs an error; the account changes have already been made and are
			// still saved below.
			if (!this.data.getSMSService().sendMessage(mobPhone, SiteConfig.Notification.PasswordResetNotification
					.getSMSTextForNewPassword(res.getPassword()))) {
				error("Sending password-reset-by-admin notification to '" + mobPhone + "' failed");
			}
		}
		// Saved a second time so that changes made during provisioning and notification are kept.
		final UserAccount res2 = this.data.UserAccounts().save(res);
		/**
		 * add "Created_by" property if we actually create a new zimbra account
		 */
		if (newAccountToZimbraProvisioned) {
			// Records the login of the user running the request, taken from the thread context, as
			// creator, and only when Zimbra reported that it created a new account.
			this.data.PropertyValues().setString(res2,
					this.data.PropertyDefinitions().StandardProperties.AllTypes_Created_by(),
					this.data.getThreadContextAccount().getUserName());
		}

		return res2;
	}

	/**
	 * Updates a company from CompanyInfo; empty or null fields are left unchanged, so callers can
	 * send only the fields they want to change.
	 */
	public OrgUnit update(final OrgUnit orgUnit, final CompanyInfo data) {
		VNC.AssertNotNull(orgUnit, "orgUnit");
		VNC.AssertNotNull(data, "companyInfo");

		if (StringUtils.isNotEmpty(data.Name)) {
			orgUnit.setShortName(data.Name);
		}
		if (StringUtils.isNotEmpty(data.Description)) {
			orgUnit.setDescription(data.Description);
		}
		// Saved before the properties are written because they are attached to the saved entity.
		final OrgUnit res = this.data.OrgUnits().save(orgUnit);

		// Postal address and e-mail naming rule are stored as standard properties on the company
		// rather than as fields.
		if (StringUtils.isNotEmpty(data.PostalAddress)) {
			this.data.PropertyValues().setString(res,
					this.data.PropertyDefinitions().StandardProperties.AllTypes_Contact_postal(), data.PostalAddress);
		}
		if (StringUtils.isNotEmpty(data.EMailNamingRule)) {
			this.data.PropertyValues().setString(res,
					this.data.PropertyDefinitions().StandardProperties.OrgUnit_defaultEMailNaming(),
					data.EMailNamingRule);
		}

		return res;
	}

	/**
	 * Saves a mail domain and then makes it known to the other systems that use domains.
	 */
	public DnsDomain update(final DnsDomain data) {
		VNC.AssertNotNull(data, "domain");

		// The saved instance is the one passed on, so later steps see the stored state.
		final DnsDomain res = this.data.DnsDomains().save(data);

		// The domain is created on Zimbra only when Zimbra is configured.
		if (this.data.HasZimbra) {
			this.data.getZimbra().admin_createDomain(res);
		}
		// The domain's full name is added to the LDAP search lists in every case, with or without
		// Zimbra.
		this.data.OwnCloudAppConfig().addDomainToLDAPSearchLists(res.getFullName());

		return res;
	}

	/**
	 * Creates a local account for a user that already exists on Zimbra; the Zimbra lookup comes
	 * first so a failing lookup stops the call before anything is saved locally.
	 */
	public UserAccount userAccount_createFromZimbra(final String userName) {
		VNC.AssertNotNullOrEmpty(userName, "userName");

		// The returned id is not used; the call is made only for its lookup.
		this.data.getZimbra().admin_getAccountId(userName, true);

		// The new account has empty first name, last name and password fields and is Active
		// straight away.
		final UserAccount user = new UserAccount(userName, "", "", "", AccountState.Active);
		return this.data.UserAccounts().save(user);
	}

	/**
	 * @param user
	 *            the user to check
	 * @param company
	 *            the company to check for
	 * @return true if the user is an admin of the specified company.
	 */
	public boolean isAdminOf(final UserAccount user, final OrgUnit company) {
		return data.Relations().CompanyAdmin.isAdminOf(user, company);
	}

	/**
	 * Checks the session's logged-in account.
	 */
	public boolean isAdminOf(final WebServiceSession session, final OrgUnit company) {
		return isAdminOf(session.getAccount(), company);
	}

	/**
	 * The account's company is looked up first; an account outside any company has no admin, so
	 * the result is false.
	 */
	public boolean isAdminOf(final WebServiceSession session, final UserAccount account) {
		final Integer idCompany = data.Relations().OrgUnitStructure.getOrgUnitId(account);
		return idCompany != null && data.Relations().CompanyAdmin.isAdminOf(session.getAccount(), idCompany);
	}

	/**
	 * @param company
	 *            the company in question
	 * @param domain
	 *            the mail domain in question
	 * @return true if the company may create mail accounts at the specified
	 *         domain.
	 */
	public boolean mayUseMailDomain(final OrgUnit company, final DnsDomain domain) {
		VNC.AssertNotNull(company, "company");
		VNC.AssertNotNull(domain, "domain");

		// A public shared system domain may be used by any company.
		if (domain.getDomainType() == DomainType.System_PublicShared)
			return true;

		// A private company domain may be used only by its owner; the check compares references,
		// so it is true only when the owner is the same object as company.
		if (domain.getDomainType() == DomainType.Private_Company) {
			if (company == domain.getOwnerOrgUnit()) {
				return true;
			}
		}

		// Any other domain type, or a private domain owned by another company, is refused.
		return false;
	}

	/**
	 *
	 * @param company
	 *            the company to check for
	 * @param user
	 *            the user to check
	 * @return true if no other active admin of the specified company exists.
	 */
	public boolean isOnlyAdmin(final OrgUnit company, final UserAccount user) {
		VNC.AssertNotNull(company, "company");
		VNC.AssertNotNull(user, "account");

		// Returns false as soon as any other admin of the company is active; inactive admins do
		// not count. Example: admins U and V with V active gives false for U, and true if V is
		// inactive.
		for (final UserAccount admin : data.UserAccounts().getByIds(data.Relations().CompanyAdmin.getAdminIdsFor(company))) {
			if (admin.isActive() && admin.Id != user.Id) {
				debug("isOnlyAdmin(" + company + ", " + user + ") == false because of " + admin);
				return false;
			}
		}

		debug("isOnlyAdmin(" + company + ", " + user + ") == true");
		return true;
	}

	/**
	 * Returns null on success and the mail library's error message if sending fails; invalid
	 * addresses or body throw IllegalArgumentException instead.
	 */
	public String sendTextEMail(final String fromName, final String fromAddress, final String to, final String subject,
			final String body) throws IllegalArgumentException {
		// Create the email message
		final SimpleEmail email = new SimpleEmail();
		email.setSubject(subject);
		try {
			email.setFrom(fromAddress, fromName);
		} catch (final EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}
		try {
			email.addTo(to);
		} catch (final EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}

		try {
			email.setMsg(body);
		} catch (final EmailException e) {
			throw new IllegalArgumentException("Unable to consume mail body: " + e.getMessage());
		}
		// Every mail goes through the relay server from site configuration.
		email.setHostName(SiteConfig.Notification.EMail.RelayServer());

		try {
			// A failed send is logged and reported through the return value, so callers must check
			// for a non-null result.
			email.send();
		} catch (final EmailException e) {
			Log.error("Notification",
					"Failed sending email to '" + to + "' : " + VNC.toShortString(e));
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Builds a mail with inline images, attachments and text and HTML bodies; like sendTextEMail
	 * it returns null on success or the error message when sending fails.
	 */
	public String sendMultiPartEMail(final String fromName, final String fromAddress, final String to,
			final EMailParts data) throws IllegalArgumentException {
		// Create the email message
		final HtmlEmail email = new HtmlEmail();
		// UTF-8 is set so placeholder texts with non-ASCII characters keep their characters.
		email.setCharset("UTF-8");
		email.setSubject(data.Subject);
		// Maps each inline file name to its content id, used below to rewrite references in the
		// HTML.
		final Map<String, String> embeddedCids = new HashMap<>();
		// Inline files are embedded before the HTML is set so their content ids are known for the
		// rewrite.
		for (final File attachment : data.InlineFiles) {
			try {
				final String cid = email.embed(attachment);
				embeddedCids.put(attachment.getName(), cid);
			} catch (final EmailException e) {
				throw new IllegalArgumentException(
						"Unable to embedd file '" + attachment.getName() + "' into email : " + e.getMessage());
			}
		}
		// Attachments are added as separate parts; any file that cannot be attached aborts the
		// whole mail.
		for (final File attachment : data.Attachments) {
			try {
				email.attach(attachment);
			} catch (final EmailException e) {
				throw new IllegalArgumentException(
						"Unable to attach file '" + attachment.getName() + "' to email : " + e.getMessage());
			}
		}
		try {
			email.setFrom(fromAddress, fromName);
		} catch (final EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}
		try {
			email.addTo(to);
		} catch (final EmailException e) {
			throw new IllegalArgumentException("Invalid from-address: " + e.getMessage());
		}

		// The text body is optional; an empty value leaves it out.
		if (StringUtils.isNotEmpty(data.Index_txt)) {
			try {
				email.setTextMsg(data.Index_txt);
			} catch (final EmailException e) {
				throw new IllegalArgumentException("Unable to consume mail text body: " + e.getMessage());
			}
		}
		// Replaces every occurrence of each inline file name with its content id; for example, a
		// reference to "logo.png" becomes "cid:" followed by the id returned for that file. The
		// rewrite is written back into the EMailParts object.
		if (StringUtils.isNotEmpty(data.Index_html)) {
			for (final Entry<String, String> sub : embeddedCids.entrySet()) {
				data.Index_html = data.Index_html.replace(sub.getKey(), "cid:" + sub.getValue());
			}
			try {
				email.setHtmlMsg(data.Index_html);
			} catch (final EmailException e) {
				throw new IllegalArgumentException("Unable to consume mail html body: " + e.getMessage());
			}
		}
		// Uses the same relay server as sendTextEMail.
		email.setHostName(SiteConfig.Notification.EMail.RelayServer());

		try {
			email.send();
		} catch (final EmailException e) {
			Log.error("Notification",
					"Failed sending email to '" + to + "' : " + VNC.toShortString(e));
			return e.getMessage();
		}
		return null;
	}

	/**
	 * Writes one CSV row per user whose invitation date lies within from to to, both ends
	 * included; IO errors are logged, not thrown.
	 */
	public void exportInvitationStatsCSV(final Date from, final Date to, final String csvPath) {
		debug("exportInvitationStatsCSV(" + from + ", " + to + ", " + csvPath + ")");

		// Loads all users and all activation codes up front, so the loop below does not query the
		// code store per user.
		final List<UserAccount> users = data.UserAccounts().getAll();
		// Activation codes are keyed by the account id they belong to, so each user finds their
		// code in one lookup.
		final Map<Integer, ActivationCode> mapAcodes = VNC.toMap(data.ActivationCodes().getAll(),
				new Func1<Integer, ActivationCode>() {
					@Override
					public Integer method(final ActivationCode ac) {
						return ac.getExistingAccountId();
					}
				}, false);
		// Zimbra is queried for every row that gets this far, so this export needs Zimbra to be
		// available.
		final ZimbraInstance zimbra = this.data.getZimbra();

		final File csvFile = new File(csvPath);
		// Any earlier export at the same path is deleted before writing.
		if (csvFile.exists()) {
			csvFile.delete();
		}

		// Header names follow the column order of printRecord below.
		final CSVFormat fmt = CSVFormat.EXCEL.withHeader("ID", "Company name", "First Name", "Last name", "E-Mail",
				"E-Mail Initiator (Admin)", "IV week", "IV Year", "IV Date", "Last login", "State");

		FileWriter fw = null;
		CSVPrinter printer = null;
		try {
			fw = new FileWriter(csvFile);
			printer = fmt.print(fw);
			for (final UserAccount user : users) {
				final ActivationCode ac = mapAcodes.get(user.Id);
				Date invitationDate = null;
				String invitationState = null;
				String initiator = null;
				// All three calendars start at the epoch, so a missing Zimbra value shows as time
				// zero instead of null.
				final Calendar cDate = Calendar.getInstance();
				cDate.setTime(new Date(0));
				final Calendar cCreated = Calendar.getInstance();
				cCreated.setTime(new Date(0));
				final Calendar cLastLogin = Calendar.getInstance();
				cLastLogin.setTime(new Date(0));
				// Only users with no code or with a 36-character code are exported; inviteUser
				// creates codes from UUID.randomUUID().toString(), which are 36 characters, so
				// codes from other sources such as CSV import are left out here.
				if (ac == null || StringUtils.length(ac.Code) == 36) {
					// Waits between Zimbra lookups because one is made per exported user.
					VNC.interruptibleJoin(100);
					final biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo info = zimbra
							.admin_getAccountInfoByUserName(user.getUserName(), false);
					if (info != null) {
						final Date lastLogin = ZimbraHelpers.getAttrValueAsDate(info, "zimbraLastLogonTimestamp",
								"yyyyMMddHHmmssX");
						if (lastLogin != null) {
							cLastLogin.setTime(lastLogin);
						}
						final Date created = ZimbraHelpers.getAttrValueAsDate(info, "zimbraCreateTimestamp",
								"yyyyMMddHHmmssX");
						if (created != null) {
							cCreated.setTime(created);
						}
					}
					// No code means the admin created the account directly; the Created_by
					// property gives the initiator and the Zimbra creation time gives the date.
					if (ac == null) {
						invitationState = "admin created";
						initiator = data.PropertyValues().getString(user,
								data.PropertyDefinitions().StandardProperties.AllTypes_Created_by());
						cDate.setTime(cCreated.getTime());
					} else {
						// A Zimbra account counts as activated, otherwise only invited; the code's
						// last change gives the date.
						invitationState = (info == null ? "invited" : "activated");
						cDate.setTime(ac.getLastChange());
						final ExtensionData ed = ac.getExtData();
						if (ed != null) {
							initiator = ed.Creator;
						}
					}
					invitationDate = cDate.getTime();
					// Both bounds are inclusive.
					if (!invitationDate.before(from) && !invitationDate.after(to)) {
						final OrgUnit compny = this.data.Relations().OrgUnitStructure.getOrgUnit(user);
						final String compnyName = (compny != null ? compny.getShortName() : "");
						// Calendar.MONTH is zero-based, hence the plus one, so January prints as
						// 1; a last-login time still at the epoch prints as an empty cell.
						printer.printRecord(user.Id, compnyName, user.getFirstName(), user.getLastName(),
								user.getUserName(),
								initiator, cDate.get(Calendar.WEEK_OF_YEAR), cDate.get(Calendar.YEAR),
								cDate.get(Calendar.DAY_OF_MONTH) + "/" + (cDate.get(Calendar.MONTH) + 1) + "/"
										+ cDate.get(Calendar.YEAR),
								cLastLogin.getTimeInMillis() == 0 ? ""
										: cLastLogin.get(Calendar.DAY_OF_MONTH) + "/" + (cLastLogin.get(Calendar.MONTH) + 1) + "/"
												+ cLastLogin.get(Calendar.YEAR),
								invitationState);
					}
				}
			}
			// Closing the printer flushes buffered rows; the writer is closed again quietly in
			// finally in case an error left it open.
			printer.close();
			fw.close();
		} catch (final IOException e) {
			error("exportInvitationStatsCSV(" + csvPath + ") io error : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fw);
		}
	}
	/**
	 * Exports activated onboarding codes, one row for each code tied to an existing account whose
	 * Zimbra creation time lies within from to to.
	 */
	public void exportOnboardingStatsCSV(final Date from, final Date to, final String csvPath) {
		final File csvFile = new File(csvPath);
		if (csvFile.exists()) {
			csvFile.delete();
		}

		final CSVFormat fmt = CSVFormat.EXCEL.withHeader("ID", "Company name", "First Name", "Last name", "E-Mail",
				"Onboarding code", "External id", "OB week", "OB Year", "OB Date", "Last login");

		FileWriter fw = null;
		CSVPrinter printer = null;
		try {
			fw = new FileWriter(csvFile);
			printer = fmt.print(fw);
			// Every stored code is checked; codes not tied to an account, with an id below 1, are
			// skipped.
			for (final ActivationCode ac : data.ActivationCodes().getAll()) {
				Date invitationDate = null;
				final Calendar cCreated = Calendar.getInstance();
				cCreated.setTime(new Date(0));
				final Calendar cLastLogin = Calendar.getInstance();
				cLastLogin.setTime(new Date(0));
				if (ac.getExistingAccountId() >= 1) {
					// Skips empty and 36-character codes, which are the invitation codes covered
					// by the other export.
					if (StringUtils.isEmpty(ac.Code) || ac.Code.length() == 36) {
						continue;
					}
					// Codes whose account no longer exists are skipped.
					final UserAccount user = data.UserAccounts().getById(ac.getExistingAccountId());
					if (user == null) {
						continue;
					}
					final OrgUnit compny = this.data.Relations().OrgUnitStructure.getOrgUnit(user);
					final String compnyName = (compny != null ? compny.getShortName() : "");
					// The external id column comes from the code's extension data and is empty
					// when there is none.
					final String externalId = ac.getExtData() != null ? ac.getExtData().Aux1 : "";
					VNC.interruptibleJoin(100);
					final biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo info = data.getZimbra()
							.admin_getAccountInfoByUserName(user.getUserName(), false);
					if (info != null) {
						final Date lastLogin = ZimbraHelpers.getAttrValueAsDate(info, "zimbraLastLogonTimestamp",
								"yyyyMMddHHmmssX");
						if (lastLogin != null) {
							cLastLogin.setTime(lastLogin);
						}
						final Date created = ZimbraHelpers.getAttrValueAsDate(info, "zimbraCreateTimestamp",
								"yyyyMMddHHmmssX");
						if (created != null) {
							cCreated.setTime(created);
						}
					}
					// The date comes from the Zimbra creation time; with no Zimbra account it
					// stays at the epoch and falls within the range only if from is at or before
					// the epoch.
					invitationDate = cCreated.getTime();
					if (!invitationDate.before(from) && !invitationDate.after(to)) {
						printer.printRecord(ac.getExistingAccountId(), compnyName, user.getFirstName(),
								user.getLastName(),
								user.getUserName(),
								ac.Code, externalId, cCreated.get(Calendar.WEEK_OF_YEAR), cCreated.get(Calendar.YEAR),
								cCreated.get(Calendar.DAY_OF_MONTH) + "/" + (cCreated.get(Calendar.MONTH) + 1) + "/"
										+ cCreated.get(Calendar.YEAR),
								cLastLogin.get(Calendar.DAY_OF_MONTH) + "/" + (cLastLogin.get(Calendar.MONTH) + 1)
										+ "/" + cLastLogin.get(Calendar.YEAR));
					}
				}
			}
			// Same close order as the invitation export, with a quiet close in finally.
			printer.close();
			fw.close();
		} catch (final IOException e) {
			error("exportOnboardingStatsCSV(" + csvPath + ") io error : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(fw);
		}
	}

	/**
	 * Imports activation codes from a semicolon-separated CSV file with a header row naming the
	 * columns CODE, TITLE, FIRSTNAME, LASTNAME, COMPANY, EMAIL, MOBILE and EXT_ID. With
	 * ignoreFaulty false the first bad record aborts before anything is saved.
	 */
	public void importActivationCodesFromCSV(final String csvFileNamePath, final boolean ignoreFaulty) {
		System.out.println("Importing activation codes from '" + csvFileNamePath + "' ... ");
		// The header row is taken from the file, so columns are read by name in any order; empty
		// lines are skipped and values trimmed.
		final CSVFormat fmt = CSVFormat.newFormat(';').withRecordSeparator("\r\n").withIgnoreEmptyLines(true)
				.withIgnoreSurroundingSpaces(true).withHeader();

		FileReader fr;
		try {
			fr = new FileReader(csvFileNamePath);
		} catch (final FileNotFoundException e) {
			throw new RuntimeException("Unable to read file '" + csvFileNamePath + "' : " + e.getMessage());
		}
		CSVParser parser;
		try {
			parser = fmt.parse(fr);
		} catch (final IOException e) {
			throw new RuntimeException("Unable to parse CSV file '" + csvFileNamePath + "' : " + e.getMessage());
		}
		final List<ActivationCode> codes = new ArrayList<>();
		int linesRead = 0, codesRead = 0;
		for (final CSVRecord rec : parser) {
			linesRead++;
			ActivationCode ac = null;
			try {
				// Each code is created with 1 as the second argument, no validity date and account
				// id 0, so it is not yet tied to any account.
				ac = new ActivationCode(rec.get("CODE"), 1,
						new ActivationCode.ExtensionData(rec.get("TITLE"), rec.get("FIRSTNAME"), rec.get("LASTNAME"),
								rec.get("COMPANY"), rec.get("EMAIL"), rec.get("MOBILE"), rec.get("EXT_ID"), null),
						null, 0);
			} catch (final Exception e) {
				final String msg = "faulty record #" + rec.getRecordNumber() + " in '" + csvFileNamePath + "': "
						+ e.getMessage();
				if (!ignoreFaulty) {
					throw new RuntimeException(msg);
				}
				System.err.println(msg);
			}
			// Faulty records are skipped before counting.
			if (ac == null) {
				continue;
			}
			codesRead++;
			// Codes already stored are counted as found but not imported again.
			if (data.ActivationCodes().find(ac.Code) != null) {
				continue;
			}
			codes.add(ac);
		}
		// New codes are saved in one batch and committed together at the end.
		this.data.ActivationCodes().save(codes);
		this.data.getDataStore().commit();
		System.out.println("Imported activation code file '" + csvFileNamePath + "'");
		System.out.printf("%6d lines read\n", linesRead);
		// Faulty lines are lines read minus codes found; for example 10 lines with 2 faulty give 8
		// found, and if 3 of them already exist, 5 are imported.
		System.out.printf("%6d codes found (%d faulty lines)\n", codesRead, linesRead - codesRead);
		System.out.printf("%6d codes imported\n", codes.size());
	}

	/**
	 * Registers a domain with the external registration API and throws
	 * UnsupportedOperationException if the service cannot be reached, its reply cannot be parsed,
	 * or it does not report success.
	 */
	public void registerExternalDomain(final String owner_first_name, final String owner_last_name,
			final String owner_phone, final String owner_org_name, final String fullDomainName,
			final String owner_Address_line1, final String owner_Address_line2, final String owner_city,
			final String owner_Postal_code, final String owner_Email_Address, final String owner_Country_Code) {
		String responseText = null;
		String result = null;
		// Only the domain and the address, e-mail and country fields are checked up front; names,
		// phone and organisation go into the request unchecked.
		VNC.AssertNotNullOrEmpty(fullDomainName, "fullDomainName");
		VNC.AssertNotNullOrEmpty(owner_Address_line1, "owner_Address_line1");
		VNC.AssertNotNullOrEmpty(owner_city, "owner_City");
		VNC.AssertNotNullOrEmpty(owner_Postal_code, "owner_PostalCode");
		VNC.AssertNotNullOrEmpty(owner_Email_Address, "owner_Email_Address");
		VNC.AssertNotNullOrEmpty(owner_Country_Code, "owner_Country_Code");
		try {
			final String domainInfoXml = getXmlForRegisterExternalDomain(owner_first_name, owner_last_name,
					owner_phone, owner_org_name, fullDomainName, owner_Address_line1, owner_Address_line2,
					owner_city, owner_Postal_code, owner_Email_Address, owner_Country_Code);
			result = getExternalDomainInformation(domainInfoXml);
			debug("Response from domain registration call: " + result);
			// The XML reply is converted to JSON, and the list of items is read from the
			// envelope's body, data block and association.
			final JSONObject jsonObject = XML.toJSONObject(result);
			final JSONArray jsonArray = jsonObject.getJSONObject("OPS_envelope").getJSONObject("body")
					.getJSONObject("data_block").getJSONObject("dt_assoc").getJSONArray("item");

			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject obj = (JSONObject) jsonArray.get(i);
				// Only the response_text item is checked; a reply with no such item is not treated
				// as a failure and the success log still runs.
				if (obj.get("key") != null && obj.get("key").toString().equals("response_text")) {
					responseText = "" + obj.get("content");
					// Either of two success texts is accepted, compared without regard to case;
					// any other text, including an empty one, fails the call.
					if (StringUtils.isEmpty(responseText)
							|| !responseText.equalsIgnoreCase("Registration successful")
									&& !responseText.equalsIgnoreCase("Domain registration successfully completed.")) {
						error("json answer: " + jsonArray.toString());
						throw new RuntimeException("Reply from service : '" + responseText + "'");
					}
				}
			}
			info("domain " + fullDomainName + " registered successfully.");

		} catch (final Exception e) {
			// The RuntimeException thrown above for a bad reply is caught here too and reaches the
			// last branch, so callers always get UnsupportedOperationException.
			if (e instanceof JSONException) {
				info("Json response text from tucows api :" + result);
				throw new UnsupportedOperationException(
						"Unable to parse external domain registration service response ; " + e.getMessage());
			} else if (e instanceof IOException) {
				throw new UnsupportedOperationException(
						"Unable to contact external domain registration service : " + e.getMessage());
			} else {
				error("Unknown error while registering external domain (responseText=" + responseText
						+ ", excpetion=" + VNC.toVerboseString(e) + ")");
				throw new UnsupportedOperationException("Unable to register external domain : " + e);
			}

		}
	}

	/**
	 * Asks the registration API whether a domain can be registered; the result is true only if the
	 * reply's attributes item says "available", compared without regard to case.
	 */
	public boolean isExternalDomainFreeForRegistration(final String fullDomainName) {
		boolean isFree = false;
		String result = null;
		try {
			final String registrationCheckXml = getXmlForCheckExternalDomain(fullDomainName);
			result = getExternalDomainInformation(registrationCheckXml);
			debug("Response from domain availability check: " + result);
			final JSONObject jsonObject = XML.toJSONObject(result);
			final JSONArray jsonArray = jsonObject.getJSONObject("OPS_envelope").getJSONObject("body")
					.getJSONObject("data_block").getJSONObject("dt_assoc").getJSONArray("item");

			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject obj = (JSONObject) jsonArray.get(i);
				if (obj.get("key") != null && obj.get("key").toString().equals("attributes")) {
					// Reads the attributes association as a single item object; a reply holding
					// several items there would raise a JSONException and end in an exception.
					final JSONObject assoc = obj.getJSONObject("dt_assoc").getJSONObject("item");
					if ((assoc.get("content") != null && assoc.get("content").toString().equalsIgnoreCase("available"))) {
						isFree = true;
						info("domain " + fullDomainName + " free for registration.");
					}
				}
			}

		} catch (final Exception e) {
			// Every failure becomes UnsupportedOperationException, so a failed check cannot be
			// mistaken for a domain that is taken.
			if (e instanceof JSONException) {
				info("Json response text from tucows api : " + result);
				throw new UnsupportedOperationException("unable to parse service response " + e.getMessage());
			} else if (e instanceof IOException) {
				throw new UnsupportedOperationException(
						"unable to contact service or to place registration call: " + e.getMessage());
			} else {
				throw new UnsupportedOperationException("unable to check external domain " + e.getMessage());
			}
		}
		return isFree;
	}

	/**
	 * Asks the registration API to create a DNS zone for the domain from a fixed template; it
	 * throws a RuntimeException unless the reply has an is_success item equal to "1".
	 */
	public void extDomain_create_dns_zone(final String fullDomainName) {
		boolean is_success = false;
		String responseText = "";

		try {
			final String registrationDnsZone = getXmlForCreateDnsZone(fullDomainName);
			final String result = getExternalDomainInformation(registrationDnsZone);
			debug("Response from create_dns_zone call: " + result);
			final JSONObject jsonObject = XML.toJSONObject(result);
			final JSONArray jsonArray = jsonObject.getJSONObject("OPS_envelope").getJSONObject("body")
					.getJSONObject("data_block").getJSONObject("dt_assoc").getJSONArray("item");

			for (int i = 0; i < jsonArray.length(); i++) {
				final JSONObject obj = (JSONObject) jsonArray.get(i);
				final Object objKey = obj.get("key");
				// Adding "" turns a missing key into the text "null", so the comparisons never
				// meet a null value.
				if ("is_success".equals(objKey + "")) {
					final String text = "" + obj.get("content");
					debug("is_success: '" + text + "'");
					// The loop stops at the first success; response_text is kept only to explain a
					// failure.
					if ("1".equals(text)) {
						is_success = true;
						break;
					}
				} else if ("response_text".equals(objKey + "")) {
					final String text = "" + obj.get("content");
					responseText = text;
					debug("response_text: '" + text + "'");
				} else if (obj.has("content")) {
					debug(objKey + " = " + obj.get("content"));
				}
			}
		} catch (final IOException ioe) {
			throw new RuntimeException("Unable to call domain API : '" + ioe.toString() + "'");
		} catch (final JSONException je) {
			throw new RuntimeException("Unable to parse domain API result: '" + je.toString() + "'");
		}
		// A reply without a positive is_success, even one that parsed cleanly, fails with the last
		// response_text seen, which may be empty.
		if (!is_success) {
			throw new RuntimeException("Unable to create dns zone: '" + responseText + "'");
		}
	}

	/**
	 * Replaces the placeholders every notification shares with values from site settings, the user
	 * and the user's company; a user with no company gets an empty company name.
	 */
	private EMailParts fillStandardPlaceHolders(final EMailParts parts, final UserAccount user) {
		final OrgUnit compny = this.data.Relations().OrgUnitStructure.getOrgUnit(user);
		final String compnyName = (compny != null ? compny.getShortName() : "");
		return parts
				.replaceInAllTexts("%PRODUCTNAME%", Settings.ProductName())
				.replaceInAllTexts("%SALUTATION%", user.getTitle())
				.replaceInAllTexts("%ACCOUNTNAME%", user.getDisplayName())
				.replaceInAllTexts("%ACCOUNTLOGIN%", user.getUserName()) // login
				.replaceInAllTexts("%EAWURL%", Settings.EAW_URL())
				.replaceInAllTexts("%ONLINEHELPURL%", Settings.OnlineHelpURL()) // online help url
				.replaceInAllTexts("%PRODUCTURL%", Settings.ProductURL()) // product url
				.replaceInAllTexts("%COMPANYNAME%", compnyName);
	}

	/**
	 * @return
	 * 		null on success. reason string in all other cases.
	 */
	public String inviteUser(final UserAccount user, final String email) {
		// Marks the user as invited and saves before the code is created, because the code needs
		// the saved account's id.
		user.setAccountState(AccountState.Invited);
		final UserAccount updated = data.UserAccounts().save(user);
		// The code is valid for the configured number of hours from now.
		final Date validUntil = DateUtils.addHours(new Date(), Settings.getInvitationValidityHours());
		// An existing code for the account is reused with a new expiry date, so inviting again
		// does not change the token already sent.
		ActivationCode ac = data.ActivationCodes().getForAccountId(updated.Id);
		if (ac == null) {
			// New invitation codes are random UUID strings, 36 characters long, which is how the
			// CSV exports tell them apart from imported codes.
			ac = new ActivationCode(UUID.randomUUID().toString(), 1, null, validUntil, updated.Id);
		} else {
			debug("inviteUser(" + updated + ") : ac exists : " + ac);
			ac.setValidUntil(validUntil);
		}
		// Existing extension data is kept; only the creator field is set to the inviting user.
		ExtensionData ed = ac.getExtData();
		if (ed == null) {
			ed = new ActivationCode.ExtensionData();
		}
		ed.Creator = data.getThreadContextSession().getAccount().getUserName();
		ac.setExtData(ed);
		final ActivationCode updatedAc = data.ActivationCodes().save(ac);
		debug("inviteUser(" + updated + ") : " + updatedAc);

		/** send the invitation mail */
		final String adminName = data.getThreadContextSession().getAccount().getDisplayName();
		final String token = updatedAc.Code;

		// Placeholders are filled in the mail parts from configuration before sending; the token
		// inserted is the code just saved.
		final EMailParts parts = SiteConfig.Notification.InvitedUserNotification.getEMailParts();
		fillStandardPlaceHolders(parts, updated)
				.replaceInAllTexts("%ONBOARDINGURL%", Settings.OnboardingURL())
				.replaceInAllTexts("%TOKEN%", token)
				.replaceInAllTexts("%ADMINNAME%", adminName);
		final String errorStr = data.serviceOps
				.sendMultiPartEMail(SiteConfig.Notification.EMail.FromName(), SiteConfig.Notification.EMail.FromAddress(),
						email, parts);
		// The account and code stay saved even when the mail fails; the error is logged and
		// returned to the caller.
		if (errorStr != null) {
			error("inviteUser(" + updated + ") Unable to send invitation mail to '" + email + "' : " + errorStr);
		}
		return errorStr;
	}

	/**
	 * Sends the welcome mail to the account's user name, which userAccount_update sets to the
	 * primary mail address when the account has none.
	 */
	public String sendWelcomeMail(final UserAccount user) {
		return sendWelcomeMail(user, user.getUserName());
	}

	public String sendWelcomeMail(final UserAccount user, final String toEmailAddress) {
		// The address is checked and unified before any mail is built.
		final String email = VNC.assertAndUnifyEMailAddress(toEmailAddress);
		VNC.AssertNotNull(user, "account");

		final EMailParts parts = SiteConfig.Notification.WelcomeEMail.getEMailParts();
		fillStandardPlaceHolders(parts, user);

		return data.serviceOps
				.sendMultiPartEMail(SiteConfig.Notification.EMail.FromName(), SiteConfig.Notification.EMail.FromAddress(),
						email, parts);
	}


	/**
	 * @param xml
	 *            the request to post to the tucows api
	 * @return returns the XML response from tucows api
	 * @throws IOException
	 */
	private String getExternalDomainInformation(final String xml) throws IOException {
		// Posts the XML request to the configured registration API host and port and returns the
		// whole reply as one string; network errors are thrown as IOException.
		HttpURLConnection conn = null;
		final String port = String.valueOf(SiteConfig.TucowsDomainAPI.getServerPort());
		final String xmlMessage = xml;
		// hash the content message and the private key twice
		final String signature = getSignature(xmlMessage);

		final String serverName = SiteConfig.TucowsDomainAPI.getServerHost();
		final String url = "https://" + serverName + ":" + port + "/";

		final String username = SiteConfig.TucowsDomainAPI.getUserName();
		final URL callURL = new URL(url);
		debug("contacting domain registration service at '" + callURL + "'");

		debug("Content-Length: " + String.valueOf(xmlMessage.length()));
		debug("Content-Type: text/xml");
		debug("X-Username: " + username);

		conn = (HttpURLConnection) callURL.openConnection();

		conn.setDoOutput(true);
		conn.setDoInput(true);
		// Content-Length is the character count of the XML.
		conn.setRequestProperty("Content-Length", String.valueOf(xmlMessage.length()));
		conn.setRequestProperty("Content-Type", "text/xml");
		conn.setRequestProperty("X-Signature", signature);
		conn.setRequestProperty("X-Username", username);

		// The body is written and the stream closed before the response is read, which
		// HttpURLConnection needs when the request has output.
		final OutputStream outputStream = conn.getOutputStream();
		final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		writer.write(xmlMessage.toString());
		writer.flush();
		writer.close();
		outputStream.close();
		try {
			conn.connect();
			debug("domain registration call HTTP response: " + conn.getResponseCode() + " " + conn.getResponseMessage());

			final BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String inputLine;
			final StringBuilder msgResponse = new StringBuilder();
			// Lines are joined without their line breaks, which is enough for the XML parsing done
			// by the callers.
			while ((inputLine = in.readLine()) != null) {
				msgResponse.append(inputLine);
			}
			return msgResponse.toString();
		} finally {
			try {
				conn.disconnect();
			} catch (final Throwable ignored) {
			}
		}
	}

	/**
	 * Check to see if a domain name is available
	 */
	private String getXmlForCheckExternalDomain(final String fullDomainName) {
		// Only the domain name is escaped for XML; everything else is fixed text.
		final String xml = "<?xml version='1.0' encoding='UTF-8' standalone='no' ?>" + "<!DOCTYPE OPS_envelope SYSTEM 'ops.dtd'>" //
				+ "<OPS_envelope>" //
				+ "<header><version>0.9</version><msg_type>standard</msg_type></header>" //
				+ "<body><data_block>" //
				+ "<dt_assoc>" //
				+ "<item key='object'>DOMAIN</item>" //
				+ "<item key='action'>LOOKUP</item>" //
				+ "<item key='protocol'>XCP</item>"//
				+ "<item key='attributes'><dt_assoc>"//
				+ "<item key='domain'>" + StringEscapeUtils.escapeXml10(fullDomainName) + "</item>"//
				+ "</dt_assoc>"//
				+ "</item>"//
				+ "</dt_assoc>" //
				+ "</data_block>"//
				+ "</body>"//
				+ "</OPS_envelope>" //
		;
		return xml;
	}

	/**
	 * Builds the request that creates a DNS zone for the domain.
	 */
	private String getXmlForCreateDnsZone(final String fullDomainName) {
		// Asks for the zone to be built from the fixed template named in the request.
		final String xml = "<?xml version='1.0' encoding=\"UTF-8\" standalone=\"no\" ?>" //
				+ "<!DOCTYPE OPS_envelope SYSTEM \"ops.dtd\">" //
				+ "<OPS_envelope>" + "<header>" + "<version>0.9</version>" + "</header>" //
				+ "<body>" + "<data_block>" + "<dt_assoc>" //
				+ "<item key=\"protocol\">XCP</item>" //
				+ "<item key=\"action\">create_dns_zone</item>" //
				+ "<item key=\"object\">domain</item>" //
				+ "<item key=\"attributes\">" //
				+ "<dt_assoc>" //
				+ "<item key=\"domain\">" + StringEscapeUtils.escapeXml10(fullDomainName) + "</item>" //
				+ "<item key=\"dns_template\">mdo_mx_record</item>" //
				+ "</dt_assoc>" + "</item>" //
				+ "</dt_assoc>" //
				+ "</data_block>" + "</body>" //
				+ "</OPS_envelope>" //
		;
		return xml;
	}

	/**
	 * Builds the registration request from the owner fields, each escaped for XML except the
	 * phone, which is reformatted with qualifyPhoneNumber first.
	 */
	private String getXmlForRegisterExternalDomain(final String owner_first_name, final String owner_last_name,
			final String owner_phone, final String owner_org_name, final String fullDomainName,
			final String owner_Address_line1, final String owner_Address_line2, final String owner_city,
			final String owner_Postal_code, final String owner_Email_Address, final String owner_Country_Code) {
		final String username = SiteConfig.TucowsDomainAPI.getUserName();
		final String password = SiteConfig.TucowsDomainAPI.getUserPassword();
		// The phone number is converted to E.164 form here, so the caller may pass it in national
		// or international notation.
		final String E164_owner_phone = qualifyPhoneNumber(owner_phone);

		final String xml = "<?xml version='1.0' encoding='UTF-8' standalone='no' ?>" //
				+ "<!DOCTYPE OPS_envelope SYSTEM 'ops.dtd'>" //
				+ "<OPS_envelope>" //
				+ "<header><version>0.9</version><msg_type>standard</msg_type></header>" //
				+ "<body><data_block>" //
				+ "<dt_assoc>" //
				+ "<item key='protocol'>XCP</item>" //
				+ "<item key='action'>SW_REGISTER</item>" //
				+ "<item key='object'>DOMAIN</item>" //
				+ "<item key='attributes'><dt_assoc>" //
				+ "<item key='custom_tech_contact'>0</item>" //
				+ "<item key='auto_renew'>0</item>" //
				+ "<item key='reg_type'>new</item>" //
				+ "<item key='reg_username'>" + username + "</item>"//
				+ "<item key='domain'>" + StringEscapeUtils.escapeXml10(fullDomainName) + "</item>"//
				+ "<item key='contact_set'>" //
				+ "<dt_assoc>" //
				+ "<item key='owner'>" //
				+ "<dt_assoc>" //
				+ "<item key='first_name'>" + StringEscapeUtils.escapeXml10(owner_first_name) + "</item>" //
				+ "<item key='last_name'>" + StringEscapeUtils.escapeXml10(owner_last_name) + "</item>" //
				+ "<item key='phone'>" + E164_owner_phone + "</item>" //
				+ "<item key='fax'></item>" //
				+ "<item key='email'>" + StringEscapeUtils.escapeXml10(owner_Email_Address) + "</item>" //
				+ "<item key='org_name'>" + StringEscapeUtils.escapeXml10(owner_org_name) + "</item>" //
				+ "<item key='address1'>" + StringEscapeUtils.escapeXml10(owner_Address_line1) + "</item>" //
				+ "<item key='address2'>" + StringEscapeUtils.escapeXml10(owner_Address_line2) + "</item>" //
				+ "<item key='address3'></item>" //
				+ "<item key='city'>" + StringEscapeUtils.escapeXml10(owner_city) + "</item>" //
				+ "<item key='state'></item>" //
				+ "<item key='country'>" + StringEscapeUtils.escapeXml10(owner_Country_Code) + "</item>" //
				+ "<item key='postal_code'>" + StringEscapeUtils.escapeXml10(owner_Postal_code) + "</item>" //
				+ "</dt_assoc>" //
				+ "</item>" //
				+ "</dt_assoc>" //
				+ "</item>" //
				+ "<item key='domain_description'>created by MDO</item>" //
				+ "<item key='link_domains'>0</item>" //
				+ "<item key='period'>1</item>" //
				+ "<item key='reg_password'>" + password + "</item>" //
				+ "<item key='legal_type'>CCT</item>" //
				+ "<item key='reg_domain'/>" //
				+ "<item key='custom_nameservers'>0</item>" //
				+ "</dt_assoc>" //
				+ "</item>" //
				+ "<item key='nameserver_list'>" + "<dt_array>" + "<item key='0'>" + "<dt_assoc>"
				+ "<item key='sortorder'>1</item>" + "<item key=\'name\'>ns1.systemdns.com</item>"
				+ "</dt_assoc>" + "</item>"
				+ "<item key='1'>" + "<dt_assoc>" + "<item key='sortorder'>2</item>"
				+ "<item key=\'name\'>ns2.systemdns.com</item>" + "</dt_assoc>" + "</item>" + "</dt_array>"
				+ "</item>" // end of nameserver_list

				+ "</dt_assoc>" // end of first dt_assoc
				+ "</data_block>" + "</body>" + "</OPS_envelope>" //
		;
		return xml;
	}

	/**
	 * Computes the request signature: the MD5 sum of the data appended with the
	 * API key, hashed again together with the API key.
	 */
	public String getSignature(final String xmlData) {
		// Hashes the XML with the API key appended, then hashes that hex digest with the key
		// appended again; the result must match what the service computes for the same body.
		final String key = SiteConfig.TucowsDomainAPI.getApiKey();
		return getMd5SumOfXml(getMd5SumOfXml(xmlData + key) + key);
	}

	protected String getMd5SumOfXml(final String xml) {
		String result = new String();
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// %032x pads with leading zeros, so a digest whose first byte is zero still gives 32
			// hex digits; if hashing fails, the empty string is returned.
			result = String.format("%032x", new BigInteger(1, messageDigest.digest(xml.getBytes())));
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * This comparator sorts users by their last name, then by their first name
	 */
	public static Comparator<UserAccount> UsersByLastThenFirstName = new Comparator<UserAccount>() {
		@Override
		public int compare(final UserAccount a, final UserAccount b) {
			// Null names are treated as empty strings, so they sort before every other name; the
			// first name only breaks ties, so "A, B" comes before "A, C".
			int diff = StringUtils.defaultString(a.getLastName()).compareTo(StringUtils.defaultString(b.getLastName()));
			if (diff != 0) {
				return diff;
			}
			diff = StringUtils.defaultString(a.getFirstName()).compareTo(StringUtils.defaultString(b.getFirstName()));
			return diff;
		}
	};

	/**
	 * This function takes a phone number as string and tries to derive a
	 * E164-qualified phone number from it. If the phone number is already
	 * qualified (i.e is starting with plus (+) sign, then the normalized number
	 * is returned with a leading plus sign. If the number has leading zeros, the
	 * first zero group is treated as escape sequence for the country code and
	 * replaced by the plus-sign. If there are no leading zeros, they have to be
	 * added for a sensible number, as it is known from dialing a local number.
	 * The Leading zeros are added by assuming that the user provides a local
	 * number (which is essentially just a national number) and appending it
	 * after the first of the configured mobile number country codes.
	 *
	 * @param phoneNumber
	 *            is the number the user provides when asked for the own phone
	 *            number.
	 * @return E164-qualified version of the provided phone number (see above on
	 *         processing of the input number).
	 */
	public static String qualifyPhoneNumber(final String phoneNumber) {
		String res;
		final String normTelephone = VNC.assertAndNormalizePhoneNumber(phoneNumber);
		// Only the first configured country code is used as the default for national numbers.
		final String cc = Settings.MobileNumberCountryCodes()[0];

		// The prefix checks look at the raw input while the result is built from the normalized
		// number, so normalization is expected to keep leading zeros.
		if (phoneNumber.startsWith("+")) {
			res = "+" + normTelephone;
		} else if (phoneNumber.startsWith("00")) {
			// international format of using leading 00 as escape sequence for
			// the country code
			res = "+" + normTelephone.substring(2);
		} else if (phoneNumber.startsWith("0")) {
			// '0' in the beginning is the national escape sequence that
			// separates the area code from the number
			res = "+" + cc + normTelephone.substring(1);
		} else if (normTelephone.length() > 10) {
			// if there are more than 10 digits, the user had probably dropped
			// the '+'
			res = "+" + normTelephone;
		} else {
			// otherwise, we assume the user just started with the area code
			// skipping the '0'
			res = "+" + cc + normTelephone;
		}
		return res;
	}

	/**
	 * Looks a place name or postal code up with the Google geocoding service and returns the
	 * geometry of the first result as indented JSON, or null on any IO or parsing error.
	 */
	public String getGoogleGeoJSonForLocationName(final String addressOrZipCode) {
		VNC.AssertNotNullOrEmpty(addressOrZipCode, "locationName");
		HttpURLConnection connection = null;
		String geometryJson = null;
		try {
			// The address is URL-encoded so spaces and special characters reach the service
			// intact.
			final String url = "http://maps.googleapis.com/maps/api/geocode/json?address="
					+ URLEncoder.encode(addressOrZipCode, "UTF-8") + "&sensor=false";
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(false);
			connection.setDoInput(true);
			try {
				connection.connect();
				final String responseString = IOUtils.toString(connection.getInputStream());
				debug ("getGoogleGeoJSonForLocationName("+addressOrZipCode+") => ");
				debug(responseString);
				final JSONObject obj = new JSONObject(responseString);
				// An empty results array raises a JSONException, which ends in a null result.
				geometryJson= obj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").toString(2);
				debug("geometry: " + geometryJson);
			} catch (JSONException jsonException) {
				error("getGoogleGeoJSonForLocationName("+addressOrZipCode+") => parsing error: " + jsonException.getMessage());
			} finally {
				try {
					connection.disconnect();
				} catch (Throwable ignored) {
				}
			}
		} catch (IOException ioException) {
			error("getGoogleGeoJSonForLocationName("+addressOrZipCode+") => io error: " + ioException.getMessage());
		}

		return geometryJson;
	}

    /**
     * Builds the license summary: Active if any license is active, Expired if only inactive ones
     * exist, NotPresent if there are none, plus the latest expiry date and the features enabled
     * for the given session number.
     */
    public LicenseInfo getLicenseStateForSessionNumber(final int session) {
        final LicenseInfo state = new LicenseInfo();
        // Expiry starts at the epoch, so with no licenses the reported date is time zero.
        Date expiry = new Date(0);
        boolean hasActive = false;

        final License[] validLicenses = data.LicensesManager.getActiveLicenses();
        final License[] invalidLicenses = data.LicensesManager.getInactiveLicenses();
        // The latest expiry among active licenses wins.
        for (License l : validLicenses) {
            hasActive = true;
            if (expiry.before(l.getNotAfter()))
                expiry = l.getNotAfter();
        }

        if (hasActive)
            state.State = LicenseState.Active;
        else if (validLicenses.length >= 1 || invalidLicenses.length >= 1) {
            state.State = LicenseState.Expired;
            for (License l : invalidLicenses)
            if (expiry.before(l.getNotAfter()))
                expiry = l.getNotAfter();
        } else
            state.State = LicenseState.NotPresent;

        // The date is formatted to seconds in ISO 8601 form.
        state.ExpiryDate = VNC.ISO8601_SECONDS.format(expiry);

        // Features come only from active licenses; a feature is listed when any active license
        // allows it for this session number, so an expired or missing license enables nothing.
        for (String feature : License.CapabilityNames)
            for (License license : validLicenses)
            if (license.mayUse(feature, session))
                state.EnabledFeatures.add(feature);

        return state;
    }

    /**
     * Logs under the runtime class name, so a subclass's messages show that subclass's name.
     */
    protected void debug(final String message) {
        Log.debug(this.getClass().getName(), message);
    }
    protected void info(final String message) {
        Log.info(this.getClass().getName(), message);
    }
    protected void error(final String message) {
        Log.error(this.getClass().getName(), message);
    }
    protected void warn(final String message) {
        Log.warning(this.getClass().getName(), message);
    }

}
