/*
 * Static developer commands for a command-line tool, each marked @CLIDevCommand, that exercise one
 * part of the middleware: SMS sending, session brute-force delays, property values, accounts,
 * companies, folders, DNS, mail auto configuration, the getZimbra() connector and the OwnCloud app
 * config. Every command reaches the backend through the one shared DirectoryData singleton in the
 * field data and prints to standard output through the P helpers. Commands that change data
 * usually end with data.getDataStore().commit(), so their writes persist only once the command
 * finishes. The commands do not depend on each other, except that miscTests calls dumpAuditLog.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.ServiceOperations;
import biz.evvimex.middleware.core.common.DNSHelper;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.dataaccess.swisscomSMS.SMSService;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.OCAppConfigGetter;
import biz.evvimex.middleware.core.model.AccountRecoveryType;
import biz.evvimex.middleware.core.model.ActivationCode;
import biz.evvimex.middleware.core.model.AuditLogEntry;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.Folder;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.OrgUnitType;
import biz.evvimex.middleware.core.model.PropertyDefinition;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.core.model.owncloud.oc_appconfig;
import biz.evvimex.middleware.datarepository.AutoConfigRepository;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.zimbraconnector.zimbraAdmin.Attr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class MiscTests
{
	
	/**
	 * Sends a recovery validation SMS using the token length, text and token type from SiteConfig,
	 * then checks authCode against the same number straight away. Because both steps run in one
	 * call, the code to approve must be known before this message is sent.
	 */
	@CLIDevCommand(description = "sms validation test")
	public static void sms_validation(@CLIDevName("mobilenummer")String mobileNumber, 
	                                  @CLIDevName("authcode")String authCode)
	{
		SMSService smsService = data.getSMSService();
		boolean res = smsService.sendValidationMessage(mobileNumber, SiteConfig.Settings.getAuthTokenLength_Recovery(), SiteConfig.Settings.getMessageText_Recovery(), SiteConfig.Settings.getTokenType_Recovery());
		P("send message result:" + res);
		boolean res2 = smsService.approveValidationCode(mobileNumber, authCode);
		P("validation result: " + res2);
	}

	/**
	 * Sends free text to the given number and prints the boolean result of sendMessage.
	 */
	@CLIDevCommand(description = "send an SMS")
	public static void send_sms(@CLIDevName("mobilenumber")String mobileNumber,
	                            @CLIDevName("text")String text)
	{
		SMSService smsService = data.getSMSService();
		boolean res = smsService.sendMessage(mobileNumber, text);
		P("send message result:" + res);
		
	}
	
	/**
	 * Shared entry point for every command. It is static final, so it is set when the class loads,
	 * before any command method can run.
	 */
	private final static DirectoryData data = DirectoryData.SingletonInstance;
	
	/**
	 * Expects calls 1 to 5 on key "xxx" to pass, calls 6 to 15 to throw IllegalAccessError, and
	 * calls to pass again after a further 2-second pause. With 3-second waits before each call,
	 * the run lasts about 15 + 30 + 2 = 47 seconds.
	 */
	@CLIDevCommand(description = "test the anti brute force delay")
	public static void testAntiBruteForceDelay()
	{
		// Uses a fresh session with an empty UserAccount, so no delay state from earlier calls
		// carries over.
		WebServiceSession session = new WebServiceSession(new UserAccount(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
		int i = 0;
		for (int c = 1; c <= 5; ++c)
		{
			// Joining the current thread cannot finish early, so this simply waits 3000 ms; an
			// interrupt is swallowed and only shortens the wait.
			try {Thread.currentThread().join(3000);} catch (InterruptedException e){}
			P(c + "");
			session.antiBruteForceDelay("xxx", 1, 5, 31);
		}
		P("blocked calls:");
		for (int c = 6; c <= 15; ++c)
		{
			try {Thread.currentThread().join(3000);} catch (InterruptedException e){}
			try
			{
				session.antiBruteForceDelay("xxx", 1, 5, 31);
				P("ERROR: call " + c + " did not throw");
			}
			catch (IllegalAccessError ex) {P("call " + c + " blocked OK");}
		}
		// This shorter pause comes after the last blocked call. The next two calls are expected to
		// pass.
		try {Thread.currentThread().join(2000);} catch (InterruptedException e){}
		P("next calls should not be blocked:");
		session.antiBruteForceDelay("xxx", 1, 5, 31);
		P("OK");
		session.antiBruteForceDelay("xxx", 1, 5, 31);
		P("OK");
	}
	
	
	/**
	 * Writes a random five-character string into the root user's office phone property and prints
	 * the value counts before and after. This shows whether the write adds a value or replaces
	 * one.
	 */
	@CLIDevCommand(description = "test non-durable id delete")
	public static void testNonDurableIDdelete()
	{
		final UserAccount rootUser = data.UserAccounts().RootUser();
		final PropertyDefinition pd_officePhone = data.PropertyDefinitions().StandardProperties.AllTypes_Contact_officePhone();
		
		List<?> pvs1 = data.PropertyValues().get(rootUser, pd_officePhone);
		// The first five characters of a random UUID string are hex digits, for example "3f2a9",
		// so each run writes a different value.
		String s = UUID.randomUUID().toString().substring(0, 5);

		// Counts the values of this property for every owner, not only the root user.
		List<?> allPvs = data.PropertyValues().get(pd_officePhone);
		P(allPvs.size() + " overall values");
		
		P(pvs1.size() + " values before writing '" + s + "'");
		data.PropertyValues().setString(rootUser, pd_officePhone, s);
		List<?> pvs2 = data.PropertyValues().get(rootUser, pd_officePhone);
		P(pvs2.size() + " values after writing '" + s + "'");
		
		// Commits only after the second read, so pvs2 shows the write before it is made durable.
		data.getDataStore().commit();
	}
	
	/**
	 * Measures how long a database connection stays usable. Each pass does one lookup, prints the
	 * time since start and since the last read, then waits for console input.
	 */
	@CLIDevCommand(description = "test a database connection interrupt")
	public static void testDBConnectionInterrupt()
	{
		Date startTime = new Date();
		Date lastTime = startTime;
		
		try
		{
			// read once per line entered on stdin until the connection fails
			while (true)
			{
				data.ActivationCodes().find("abc");
				Date d = new Date();
				// Integer division by 1000 truncates to whole seconds, so 2999 ms prints as 2.
				System.out.println("read ok. " + ((d.getTime() - startTime.getTime())/1000) + " seconds after start, " + ((d.getTime() - lastTime.getTime())/1000) + " seconds after last read");
				lastTime = d;
				// read() blocks until one byte is available and consumes only that byte, so each
				// typed character, including the newline, allows one more lookup.
				System.in.read();
			}
		}
		catch (Exception ex)
		{
			Date d = new Date();
			System.out.println(((d.getTime() - startTime.getTime())/1000) + " seconds after start, " + ((d.getTime() - lastTime.getTime())/1000) + " seconds after last read");
			System.out.println(VNC.toVerboseString(ex));
		}
	}
	
	
	/**
	 * Runs mail auto configuration for an address and prints each returned server config with the
	 * elapsed time. It then checks in DNS whether the address's domain exists.
	 */
	@CLIDevCommand(description = "test mail auto configuration")
	public static void testMailAutoConfig(@CLIDevName("mailaddress")String mailAddress,
	                                      @CLIDevName("password")String password)
	{
		AutoConfigRepository acm = new AutoConfigRepository();
		// The password is never echoed; only placeholder stars are printed.
		P("runnig mail auto config for a='"+mailAddress+"' p='***'");
		Date start = new Date();
		List<MailServerConfigView> res = acm.getAutoConfig(mailAddress, password);
		// Dividing by 1000f keeps fractions, so 1234 ms becomes 1.234, which the format prints as
		// "1.23".
		double sec = (new Date().getTime() - start.getTime())  / 1000f;
		P();
		P(" =================== mail account auto config result for '"+mailAddress+"' after "+String.format("%4.2f seconds ", sec)+" ===================");
		// A null result and an empty list are reported differently: "null returned" versus "0
		// configs returned".
		if (res != null)
		{
			P(res.size() + " configs returned");
			for (MailServerConfigView c : res)
			{
				P(c.toString());
			}
		}
		else P("null returned");
		
		String domain = acm.getDomainNameFromEmail(mailAddress);
		P("domainExists("+domain+") = '" + DNSHelper.domainExists(domain) + "'");
	}
	
	/**
	 * Prints the account id that the getZimbra() connector returns for the user name, quoted so
	 * that a null or empty id is visible.
	 */
	@CLIDevCommand(description = "test looking up user account ID in Zimbra")
	public static void z_getAccountId(@CLIDevName("username")String username)
	{
		P("looking up '"+username+"' in zimbra");
		String id =  data.getZimbra().admin_getAccountId(username, false);
		P("    ===> '" + id + "'");
	}
	
	/**
	 * End-to-end smoke test over the data store. It ensures ten accounts exist, reads them back
	 * several ways, changes a property and account settings, adds an activation code, makes sure a
	 * sample company exists, and dumps the folder tree, shared domains and audit log. Everything
	 * is committed once at the end.
	 */
	@CLIDevCommand(description = "run misc tests")
	public static void miscTests()
	{
		P("MiscTests started, accessing data store");
		// Sets a full root-user session as the thread context, so the data calls below in this
		// thread run under that session.
		data.setThreadContext(new WebServiceSession(data.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full));
		
		P("");
		int numUsers = 10;
		List<UserAccount> users = data.UserAccounts().getAll();
		if (numUsers > users.size())
		{
			List<UserAccount> newUsers = new ArrayList<UserAccount>();
			P("creating "+(numUsers - users.size())+" instances");
			// The loop bound is re-evaluated on each pass, but users does not change inside the
			// loop, so the count stays fixed. With 3 existing accounts it creates u0 to u6. Names
			// always start at u0, whatever names already exist.
			for (int c = 0; c < numUsers - users.size(); ++c)
			{
				newUsers.add(new UserAccount("u" + c, "pwd" + c, "First" + c, "Last" + c,  AccountState.ActiveTemporaryPassword));
			}
			// All new accounts are saved in one call, then the list is reloaded so it includes
			// their ids.
			data.UserAccounts().save(newUsers);
			users = data.UserAccounts().getAll();
			P(users.size() + " of "+numUsers+" instances present");
		}
		else
		{
			P("already " + users.size() + " instances present");
		}
		
		Set<Integer> ids = new HashSet<Integer>();
		for (UserAccount ua : users) ids.add(ua.Id);
		
		P("");
		// Reloads the same accounts by id. It prints whether each is equal to one in the first
		// list and whether a lookup by name returns the very same instance.
		for (UserAccount ua : data.UserAccounts().getByIds(ids))
		{
			P(ua.toString() + "  //  contained_in_all=" + users.contains(ua));
			UserAccount namedUA = data.UserAccounts().getByUserName(ua.getUserName());
			P("    by name: " + namedUA + "  //  refEq to orig = " + (ua == namedUA));
		}
		
		P("property test");
		// Falls back to the first account when no account is named u0.
		UserAccount a = data.UserAccounts().getByUserName("u0");
		if (a == null)
		{
			a = data.UserAccounts().getAll().get(0);
		}
		// Uses the contact email property. The current date text is written into it so that each
		// run stores a new value.
		PropertyDefinition namePd = data.PropertyDefinitions().StandardProperties.AllTypes_Contact_email();
		String txtDate = new Date().toString();
		
		P("old value: " + data.PropertyValues().getString(a, namePd));
		P("new value: " + txtDate);
		data.PropertyValues().setString(a, namePd, txtDate);
		
		List<?> vals = data.PropertyValues().get(a, namePd);
		P(vals.size() + " vals found");
		
		P("property definitions for UserAccount:");
		for (PropertyDefinition pd : data.PropertyDefinitions().get(ObjectTypes.UserAccount))
		{
			P("    " + pd);
		}
		
		// Toggles the recovery type: Email becomes Sms, and any other value becomes Email. The
		// toggled setting and the new password are saved together below.
		a.setPassword("newPass" + new Date().toString());
		
		if (a.getRecoveryType() == AccountRecoveryType.Email) a.setRecoveryType(AccountRecoveryType.Sms);
		else a.setRecoveryType(AccountRecoveryType.Email);
		data.UserAccounts().save(a);
		
		// The current number of activation codes is used as a suffix, so with 4 existing codes
		// every field ends in 4, such as "title4".
		int cnt = data.ActivationCodes().getAll().size();
		ActivationCode.ExtensionData extData =
				new ActivationCode.ExtensionData("title"+cnt, "firstName"+cnt, "lastName"+cnt, "companyName"+cnt, "mail-"+cnt, "mobile-"+cnt, "aux1-"+cnt, "aux2-"+cnt);
		ActivationCode ac = new ActivationCode(UUID.randomUUID().toString(), 1, extData, null, -1);
		data.ActivationCodes().save(ac);
		
		Folder rootFolder = data.Folders().RootFolder();
		P("root user    is " + data.UserAccounts().RootUser());
		P("root company is " + data.OrgUnits().RootCompany());
		P("root folder  is " + rootFolder);
		
		// Looks the company up by short name first, so repeated runs do not create duplicates.
		OrgUnit company = data.OrgUnits().getByShortName("sample.example");
		if (company == null)
		{
			company = new OrgUnit(OrgUnitType.Company, "sample.example", "Sample Company Ltd");
			data.OrgUnits().save(company);
		}
		
		P("dumping object tree");
		dumpFolderRecursive(rootFolder, data);
		
		DnsDomain defaultDomain = data.DnsDomains().DefaultSharedDomain();
		P("Default shared domain is '" + defaultDomain + "'");
		P("All public shared domains:");
		for (DnsDomain d : data.DnsDomains().getPublicSharedDomains())
		{
			P("    " + d + " (" + d.getFullName() + ")");
		}

		dumpAuditLog();

		// A single commit covers every change made above.
		data.getDataStore().commit();
	}
	
	
	@CLIDevCommand(description = "dump audit log")
	public static void dumpAuditLog()
	{
		P("");
		P("--------------------------");
		P("Audit log");
		P("--------------------------");
		// AuditLog is reached as a field on data, not through an accessor method.
		for (AuditLogEntry e : data.AuditLog.getAll())
		{
			P(e.getTime() + " " + e.getActorType() + ":" + e.getActorId() + " : " + e.getMessage());
		}
	}
	
	/**
	 * Starts a full recursive dump at the given folder with no indent.
	 */
	private static void dumpFolderRecursive(Folder f, DirectoryData data)
	{
		dumpFolder(f, data, true, "");
	}
	
	// prints sub folders first, then all other child objects of the folder
	private static void dumpFolder(Folder f, DirectoryData data, boolean isRecursive, String indent)
	{
		Map<ObjectTypes, Collection<? extends AutoIntIdObject>> children = data.Relations().FolderTree.getChildObjects(f);
		// The Folder entry is removed from the children map, so the loop below prints only the
		// other object types after the subfolders.
		Collection<? extends AutoIntIdObject> subFolders = children.remove(ObjectTypes.Folder);
		if (subFolders != null)
		{
			for (AutoIntIdObject o : subFolders)
			{
				Folder childFolder = (Folder)o;
				System.out.println(indent + "+ " + childFolder.getShortName() + " ("+childFolder.getDescription()+")");
				if (isRecursive) dumpFolder(childFolder, data, true, "  " + indent);
			}
		}
		for (Map.Entry<ObjectTypes, Collection<? extends AutoIntIdObject>> e : children.entrySet())
		{
			for (AutoIntIdObject o : e.getValue())
			{
				System.out.println(indent + "  " + o.getObjectType() + " " + o.Id + "  ("+o.toString()+")");
			}
		}
	}

	/**
	 * Prints an empty line.
	 */
	private static void P() {P("");}
	private static void P(String msg) {System.out.println(msg);}

	
	/**
	 * Sends a plain text mail and prints the returned send id. from_mail is passed as both of the
	 * first two arguments.
	 */
	@CLIDevCommand(description = "dump audit log")
	public static void sendEMailTest(@CLIDevName("from")String from_mail, 
	                                 @CLIDevName("to")String to_mail, 
	                                 @CLIDevName("subject")String subject, 
	                                 @CLIDevName("body")String body)
	{
		String sendId = data.serviceOps.sendTextEMail(from_mail, from_mail, to_mail, subject, body);
		P("send result: '" + sendId + "'");
	}

	/**
	 * The address is checked and normalized before the invite is sent, with the root user as
	 * inviter.
	 */
	@CLIDevCommand(description = "trigger invite (for the built in root user) to an arbitrary email address")
	public static void inviteUserTest(String eMailAddress)
	{
		eMailAddress = VNC.assertAndUnifyEMailAddress(eMailAddress);
		data.serviceOps.inviteUser(data.UserAccounts().RootUser(), eMailAddress);
	}
	
	/**
	 * Normalizes the address the same way, then sends the welcome mail on behalf of the root user.
	 */
	@CLIDevCommand(description = "send welcome mail (for the built in root user) to an arbitrary email address")
	public static void sendWelcomeEMailTest(String eMailAddress)
	{
		eMailAddress = VNC.assertAndUnifyEMailAddress(eMailAddress);
		data.serviceOps.sendWelcomeMail(data.UserAccounts().RootUser(), eMailAddress);
	}
	
	/**
	 * Returns early when no Zimbra backend is configured; otherwise it prints the auth token from
	 * a new user session.
	 */
	@CLIDevCommand(description = "test Zimbra login")
	public static void zimbra_login(@CLIDevName("username")String userName,
	                                @CLIDevName("password")String password)
	{
		if (!data.HasZimbra) 
		{
			P("no zimbra configured");
			return;
		}
		ZimbraSession ss = data.getZimbra().createUserSession(userName, password);
		P("login result: '" + ss.getAuthToken() + "'");
	}

	/**
	 * Stores the normalized number in the office phone contact property of the named account and
	 * commits it.
	 */
	@CLIDevCommand(description = "test to set a new mobile number")
	public static void setMobileNumber(@CLIDevName("username")String userName,
                                       @CLIDevName("newmobilenr")String newMTelNr)
	{
		UserAccount acc = data.UserAccounts().getByUserName(userName);
		data.PropertyValues().setString(acc, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_officePhone(), VNC.assertAndNormalizePhoneNumber(newMTelNr));
		data.getDataStore().commit();
	}

	public static void addAllowFromAddress(String userName, String address)
	{
		UserAccount acc = data.UserAccounts().getByUserName(userName);
		data.getZimbra().admin_addAllowedExternalEMailSender(acc, address);
	}
	/**
	 * Reverses addAllowFromAddress for the same account and address pair.
	 */
	public static void removeAllowFromAddress(String userName, String address)
	{
		UserAccount acc = data.UserAccounts().getByUserName(userName);
		data.getZimbra().admin_removeAllowedExternalEMailSender(acc, address);
	}
	

	/**
	 * Prints the account's attributes as name and value pairs. StringUtils.isEmpty treats both
	 * null and "" as no filter, so then every attribute is printed; otherwise only exact name
	 * matches are shown.
	 */
	@CLIDevCommand(description = "dump (all) zimbra account attributes")
	public static void dumpZimbraAccountAttributes(@CLIDevName("username")String userName,
	                                               @CLIDevName("attribute_name (can be null)")String attrName)
	{
		List<Attr> attrs = data.getZimbra().admin_getAccountInfoByUserName(userName, true).getA();
		
		for (Attr a : attrs)
		{
			if (StringUtils.isEmpty(attrName) || attrName.equals(a.getN()))
				P(a.getN() + " = " + a.getValue());
		}
	}

	/**
	 * Does nothing but print a notice when the OwnCloud database is not configured.
	 */
	@CLIDevCommand(description = "add an owncloud domain to LDAP search lists")
	public static void oc_domain_add(@CLIDevName("domainname")String domainName)
	{
		if (!data.isOwnCloudConfigured())
		{
			P("OwnCloud DB not configured");
			return;
		}
		data.OwnCloudAppConfig().addDomainToLDAPSearchLists(domainName);
	}
	
	/**
	 * Accepts several domain names and removes each one in turn from the LDAP search lists.
	 */
	@CLIDevCommand(description = "remove an owncloud domain from LDAP search lists")
	public static void oc_domain_remove(@CLIDevName("domainname")String... domainNames)
	{
		if (!data.isOwnCloudConfigured())
		{
			P("OwnCloud DB not configured");
			return;
		}
		for (String domain : domainNames)
			data.OwnCloudAppConfig().removeDomainFromLDAPSearchLists(domain);
	}

	/**
	 * For three LDAP base keys of the user_ldap app, lists the configured domains, then checks
	 * that parsing the stored config string and formatting it again gives the same text.
	 */
	@CLIDevCommand(description = "dump the owncloud configuration")
	public static void dumpOwncloudConfig()
	{
		if (!data.isOwnCloudConfigured())
		{
			P("OwnCloud DB not configured");
			return;
		}
		for (String configKey : new String[] {"s01ldap_base","s01ldap_base_users","s01ldap_base_groups"})
		{
			P();
			P(configKey);
			for (String domain : data.OwnCloudAppConfig().getDomainList("user_ldap", configKey))
			{
				P("    " + domain);
			}
			oc_appconfig ldapDomainBase = data.OwnCloudAppConfig().getConfigObject("user_ldap", configKey);
			// A missing config object is only reported, and the next key is still processed.
			if (ldapDomainBase == null) P("no config object for '" + configKey + "' present!");
			else
			{
				// parsing and re-formatting the config string must give back the original
				String configString = ldapDomainBase.getConfigvalue();
				List<String> baseDomains = OCAppConfigGetter.domainNamesFromOCLDAPConfigString(ldapDomainBase.getConfigvalue());
				String configString2 = OCAppConfigGetter.domainNamesToOCLDAPConfigString(baseDomains);
				// A mismatch throws, which stops the dump before the remaining keys.
				if (!configString.equals(configString2))
					throw new RuntimeException("resembled ldap config string for '"+configKey+"' does not match:\n" +
							"expected: '" + configString + "'\n" +
							"actual  : '" + configString2 + "'\n");
			}
		}
	}
	
	/**
	 * Rejects a null or empty name, reports an unknown account, and otherwise deletes the account
	 * and commits.
	 */
	@CLIDevCommand(description = "delete an account")
	public static void deleteAccount(@CLIDevName("username")String userName)
	{
		VNC.AssertNotNullOrEmpty(userName, "userName");
		UserAccount userAccount = data.UserAccounts().getByUserName(userName);
		if (userAccount == null)
		{
			P("Account '"+userName+"' not found");
			return;
		}
		data.UserAccounts().delete(userAccount);
		data.getDataStore().commit();
	}
	
	/**
	 * Deletes one org unit by id and commits; an unknown id only prints a message.
	 */
	public static void deleteCompany(int id)
	{
		OrgUnit company = data.OrgUnits().getById(id);
		if (company == null)
		{
			P("OrgUnit with id '"+id+"' not found");
			return;
		}
		data.OrgUnits().delete(company);
		data.getDataStore().commit();
	}

	/**
	 * Each company is reloaded by id before it is deleted, and each deletion is committed on its
	 * own. If one fails, the earlier deletions stay committed.
	 */
	@CLIDevCommand(description = "delete all companies")
	public static void deleteAllCompanies()
	{
		List<OrgUnit> companies = data.OrgUnits().getByType(OrgUnitType.Company);
		for (OrgUnit company : companies)
		{
			company = data.OrgUnits().getById(company.Id);
			data.OrgUnits().delete(company);
			data.getDataStore().commit();
		}
	}
	
	@CLIDevCommand(description = "list all accounts")
	public static void dumpAccountsList()
	{
		// Sorts a copy of the account list by last name, then first name, using the comparator
		// from ServiceOperations.
		UserAccount[] accounts = data.UserAccounts().getAll().toArray(new UserAccount[0]);
		Arrays.sort(accounts, ServiceOperations.UsersByLastThenFirstName);
		for (UserAccount acc : accounts)
		{
			P(acc + "");
		}
	}
	
	@CLIDevCommand(description = "list all companies / org units")
	public static void dumpCompanyList()
	{
		// Prints every org unit that getAll returns, one per line, not only companies.
		for (OrgUnit ou : data.OrgUnits().getAll()) {P(ou + "");}
	}

	/**
	 * Prints three DNS checks for the domain. The MX host list is joined with commas.
	 */
	@CLIDevCommand(description = "print state of DNS domain")
	public static void dnsState(@CLIDevName("domainname")String domainName)
	{
		P("domainExists("+domainName+") = "+DNSHelper.domainExists(domainName));
		P("isMailDomain("+domainName+") = "+DNSHelper.isMailDomain(domainName));
		P("lookupMXHosts("+domainName+") = "+StringUtils.join(DNSHelper.lookupMXHosts(domainName), ", "));
	}

	/**
	 * Both the company and the account must exist before the admin link is set and committed.
	 */
	@CLIDevCommand(description = "set company admin to 'loginname'")
	public static void setCompanyAdmin(@CLIDevName("company_id")Integer companyId,
	                                   @CLIDevName("loginname")String loginname)
	{
		OrgUnit company = data.OrgUnits().getById(companyId);
		if (company == null)
		{
			P("Company with id '"+companyId+"' not found.");
			return;
		}
		UserAccount user = data.UserAccounts().getByUserName(loginname);
		if (user == null)
		{
			P("Account with name '"+loginname+"' not found.");
			return;
		}
		data.Relations().CompanyAdmin.setAdminOf(user, company);
		data.getDataStore().commit();
	}
	
	
	/**
	 * Mirrors setCompanyAdmin, removing the admin link instead.
	 */
	@CLIDevCommand(description = "remove company admin")
	public static void removeCompanyAdmin(@CLIDevName("company_id")Integer companyId,
	                                      @CLIDevName("username")String userName)
	{
		OrgUnit company = data.OrgUnits().getById(companyId);
		if (company == null)
		{
			P("Company with id '"+companyId+"' not found.");
			return;
		}
		UserAccount user = data.UserAccounts().getByUserName(userName);
		if (user == null)
		{
			P("Account with name '"+userName+"' not found.");
			return;
		}
		data.Relations().CompanyAdmin.removeAdminOf(user, company);
		data.getDataStore().commit();
	}
	
	/**
	 * Prints the company, its DNS domains, its user accounts and its admins.
	 */
	public static void dumpCompanyInfo(Integer companyId)
	{
		OrgUnit company = data.OrgUnits().getById(companyId);
		if (company == null)
		{
			P("Company with id '"+companyId+"' not found.");
			return;
		}
		P(company + "");
		P("Domains:");
		for (DnsDomain dom : data.DnsDomains().getForOrgUnit(company))
		{
			P("    " + dom);
		}
		P("");
		P("Users:");
		// Asks only for UserAccount children, so a null map entry means the company has no
		// accounts.
		Collection<? extends AutoIntIdObject> users = data.Relations().OrgUnitStructure.getChildObjects(company, ObjectTypes.UserAccount).get(ObjectTypes.UserAccount);
		if (users != null)
		{
			for (AutoIntIdObject user : users)
			{
				P("    " + user);
			}
		}
		else P("    no accounts");
		P("");
		P("Admins:");
		// Turns the company's admin ids into full accounts in a single lookup.
		for (UserAccount ua : data.UserAccounts().getByIds(data.Relations().CompanyAdmin.getAdminIdsFor(company)))
		{
			P("    " + ua);
		}
		P("");
		
	}

	/**
	 * Prints whether the external domain can still be registered.
	 */
	public static void getExternalDomainAvaliable(String domainName)
	{
		P("isExternalDomainFreeForRegistration("+domainName+") = " + data.serviceOps.isExternalDomainFreeForRegistration(domainName));
	}

	/**
	 * Registers the domain with fixed sample contact data; only the domain name comes from the
	 * caller.
	 */
	public static void registerExternalDomain(String domainName)
	{
		data.serviceOps.registerExternalDomain("Max", "Mustermann", "+490000000000", "SampleCo", domainName, "Example Street 1", "", "Example City", "00000", "contact@mail.example", "de");
	}

	/**
	 * Exports onboarding statistics to the file for the range from the epoch to now, which covers
	 * all recorded history.
	 */
	public static void testOBReport(String filename)
	{
		data.serviceOps.exportOnboardingStatsCSV(new Date(0L), new Date(), filename);
	}

	/**
	 * Exports invitation statistics over the same epoch-to-now range.
	 */
	public static void testINVReport(String filename)
	{
		data.serviceOps.exportInvitationStatsCSV(new Date(0L), new Date(), filename);
	}

}
