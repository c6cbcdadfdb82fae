/*
 * Developer console commands run one-off checks against the middleware's data layer and its
 * outside services: SMS, mail, DNS, the getZimbra() connector and the OwnCloudAppConfig() store.
 * Methods tagged @CLIDevCommand take their arguments under the @CLIDevName labels, and the
 * untagged public methods take plain arguments. Every command works through the one shared
 * DirectoryData singleton in the data field and prints its results to standard output through the
 * P helpers. Commands that change stored objects call getDataStore().commit() themselves after
 * their writes. The pure read and dump commands do not commit.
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
import biz.evvimex.middleware.core.model.PropertyValue;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.core.model.owncloud.oc_appconfig;
import biz.evvimex.middleware.datarepository.AutoConfigRepository;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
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

public class MiscTests {
	
	/**
	 * Sends a validation message built from the recovery settings (token length, text, token
	 * type), then checks the given authcode against the same number. The second call runs whatever
	 * the send result was, and both booleans are printed, so a code from an earlier message can be
	 * checked in the same run.
	 */
	@CLIDevCommand(description = "sms validation test")
	public static void sms_validation(@CLIDevName("mobilenummer") String mobilenumber, @CLIDevName("authcode") String authcode)
	{
		SMSService service = data.getSMSService();
		boolean result = service.sendValidationMessage(mobilenumber, SiteConfig.Settings.getAuthTokenLength_Recovery(), SiteConfig.Settings.getMessageText_Recovery(), SiteConfig.Settings.getTokenType_Recovery());
		P("send message result:" + result);

		result = service.approveValidationCode(mobilenumber, authcode);
		P("validation result: "+result);
	}
	
	@CLIDevCommand(description = "send an SMS")
	public static void send_sms(@CLIDevName("mobilenumber") String mobilenumber, @CLIDevName("text") String text)
	{
		// Sends free text with no token; only the boolean result is reported.
		SMSService service = data.getSMSService();
		boolean result = service.sendMessage(mobilenumber, text);
		P("send message result:" + result);

	}
	
	
	
	
	
	/**
	 * Shared singleton used by every command here, including the static helpers that are also
	 * handed it as a parameter.
	 */
	private static final DirectoryData data = DirectoryData.SingletonInstance;

	
	@CLIDevCommand(description = "test the anti brute force delay")
	public static void testAntiBruteForceDelay()
	{
		// A throwaway session for a blank UserAccount; the whole test reuses this one object, so
		// its throttling state builds up across all the calls below.
		WebServiceSession session = new WebServiceSession(new UserAccount(), UUID.randomUUID(), WebServiceSession.SessionType.Full);
		
		int i = 0;
		for(i=1; i<=5; i++)
		{
			// Joining the current thread can never end by the thread finishing, so this simply
			// waits the full 3000 ms timeout; an interrupt is ignored and just cuts that wait
			// short.
			try {Thread.currentThread().join(3000);} catch(InterruptedException e) {}
			P(""+i);
			// The test expects the first five calls, spaced about three seconds apart, to pass
			// without an exception.
			session.antiBruteForceDelay("xxx", 1, 5, 31);
		}
		
		P("blocked calls:");
		// Calls 6 to 15 keep the same 3-second spacing; each is expected to throw
		// IllegalAccessError, and any call that returns normally is reported as an error.
		for(i=6; i<=15; i++)
		{
			try {Thread.currentThread().join(3000);} catch(InterruptedException e) {}
			try
			{
				session.antiBruteForceDelay("xxx", 1, 5, 31);
				P("ERROR: call "+i+" did not throw");
			}
			catch(IllegalAccessError e)
			{
				P("call "+i+" blocked OK");
			}
		}
		
		// After a further 2-second pause the throttle is expected to have released, so the two
		// calls below should return normally.
		try {Thread.currentThread().join(2000);} catch(InterruptedException e) {}
		
		P("next calls should not be blocked:");
		session.antiBruteForceDelay("xxx", 1, 5, 31);
		P("OK");
		session.antiBruteForceDelay("xxx", 1, 5, 31);
		P("OK");
	}
	

	@CLIDevCommand(description = "test non-durable id delete")
	public static void testNonDurableIDdelete()
	{
		// Writes a 5-character random value into the root user's office phone property, printing
		// the total value count for that definition and the user's own count before and after the
		// write, so the output shows whether the old value was replaced or added to.
		UserAccount u = data.UserAccounts().RootUser();
		PropertyDefinition d = data.PropertyDefinitions().StandardProperties.AllTypes_Contact_officePhone();
		List<PropertyValue> values = data.PropertyValues().get(u, d);
		
		// The first five characters of a random UUID, such as "3f2a9", so each run writes a new
		// value.
		String value = UUID.randomUUID().toString().substring(0, 5);
		P(data.PropertyValues().get(d).size()+" overall values");
		P(values.size()+" values before writing '"+value+"'");
		data.PropertyValues().setString(u, d, value);
		values = data.PropertyValues().get(u, d);
		P(values.size()+" values after writing '"+value+"'");
		// Commit comes only after the counts are printed, so those counts reflect the data layer's
		// view before anything is persisted.
		data.getDataStore().commit();
	}
	
	
	
	@CLIDevCommand(description = "test a database connection interrupt")
	public static void testDBConnectionInterrupt()
	{
		java.util.Date start = new java.util.Date();
		java.util.Date lastRead = start;
		// Loops until the first exception; the read result itself is ignored, and only whether the
		// lookup succeeds matters.
		while(true)
		{
			try
			{
				data.ActivationCodes().find("abc");
				java.util.Date now = new java.util.Date();
				// Elapsed times use integer division of milliseconds, so 125900 ms prints as 125
				// seconds.
				System.out.println("read ok. "+(now.getTime()-start.getTime())/1000+" seconds after start, "+((now.getTime()-lastRead.getTime())/1000)+" seconds after last read");
				lastRead = now;
				// Blocks until a byte arrives on standard input, so the operator controls the pace
				// of reads, for instance waiting past a connection drop before pressing Enter.
				System.in.read();
			}
			catch(Exception e)
			{
				java.util.Date now = new java.util.Date();
				System.out.println((now.getTime()-start.getTime())/1000+" seconds after start, "+((now.getTime()-lastRead.getTime())/1000)+" seconds after last read");
				// On failure both timings are printed with the verbose exception text, and the
				// loop ends.
				System.out.println(VNC.toVerboseString(e));
				break;
			}
		}
	}

	
	

	@CLIDevCommand(description = "test mail auto configuration")
	public static void testMailAutoConfig(@CLIDevName("mailaddress") final String mailAddress, @CLIDevName("password") final String password)
	{
		AutoConfigRepository autoConfig = new AutoConfigRepository();
		P("runnig mail auto config for a='"+mailAddress+"' p='***'");
		Date start = new Date();
		// Timing covers only this lookup; the DNS check further down is not included.
		List<MailServerConfigView> configs = autoConfig.getAutoConfig(mailAddress, password);
		Date finished = new Date();
		// Milliseconds are divided as float and widened to double; for 1234 ms the result is about
		// 1.234, which prints as " 1.23 seconds".
		double duration = (finished.getTime() - start.getTime()) / 1000.0f;
		
		P();
		P(" =================== mail account auto config result for '"+mailAddress+"' after "+String.format("%4.2f seconds ", duration)+" ===================");
		// A null result is reported separately from an empty list, which prints "0 configs
		// returned".
		if(configs != null)
		{
			P(configs.size()+" configs returned");
			for(MailServerConfigView c : configs)
				P(c.toString());
		}
		else
			P("null returned");
		
		// Uses the repository's own domain extraction so the DNS check looks at the same domain
		// the auto config used.
		String domainName = autoConfig.getDomainNameFromEmail(mailAddress);
		P("domainExists("+ domainName+") = '"+DNSHelper.domainExists(domainName)+"'");
	}
	
	@CLIDevCommand(description = "test looking up user account ID in Zimbra")
	public static void z_getAccountId(@CLIDevName("username") String userName)
	{
		P("looking up '"+userName+"' in zimbra");
		// The false argument is passed through unchanged; the returned id is printed in quotes, so
		// a null or empty result is visible.
		String accountId = data.getZimbra().admin_getAccountId(userName, false);
		P("    ===> '"+accountId+"'");
		
	}

	
	
	@CLIDevCommand(description = "run misc tests")
	public static void miscTests()
	{
		P("MiscTests started, accessing data store");
		// Sets a full root-user session as the thread context before any of the reads and writes
		// below.
		data.setThreadContext(new WebServiceSession(data.UserAccounts().RootUser(), UUID.randomUUID(), WebServiceSession.SessionType.Full));
		
		P("");
		final int N = 10;
		List<UserAccount> all = data.UserAccounts().getAll();
		// Tops the store up to N = 10 accounts; with 3 present it creates u0 to u6. The loop bound
		// reads all.size() from the list fetched before saving, so it stays fixed during the loop.
		if(N > all.size())
		{
			List<UserAccount> objects = new ArrayList<UserAccount>();
			P("creating "+(N-all.size())+" instances");
			for(int i=0; i<N-all.size(); i++)
				objects.add(new UserAccount("u"+i, "pwd"+i, "First"+i, "Last"+i, AccountState.ActiveTemporaryPassword));
			data.UserAccounts().save(objects);
			// Re-reads after saving so the id set below includes the new accounts.
			all = data.UserAccounts().getAll();
			P(all.size() + " of "+N+" instances present");
		}
		else
			P("already "+all.size()+" instances present");

		// Ids are gathered into a set so getByIds receives each id only once.
		Set<Integer> keys = new HashSet<Integer>();
		for(UserAccount u : all)
			keys.add(u.Id);
		
		P("");
		for(UserAccount u : data.UserAccounts().getByIds(keys))
		{
			// Prints whether each account from the id lookup equals its entry in getAll, and
			// whether the lookup by user name returns the very same instance (u==u2), which shows
			// if the layer hands back shared objects.
			P(u.toString()+"  //  contained_in_all="+(all.contains(u)));
			UserAccount u2 = data.UserAccounts().getByUserName(u.getUserName());
			P("    by name: "+u2 + "  //  refEq to orig = "+(u==u2));
		}
	
		P("property test");
		UserAccount u0 = data.UserAccounts().getByUserName("u0");
		// Falls back to the first account when "u0" is absent; the top-up above should leave the
		// list non-empty.
		if(u0 == null) u0 = data.UserAccounts().getAll().get(0);
		PropertyDefinition contact_email = data.PropertyDefinitions().StandardProperties.AllTypes_Contact_email();
		// The current date string is the new value, so each run writes something different and the
		// old and new values can be told apart in the output.
		String newValue = new java.util.Date().toString();
		P("old value: "+data.PropertyValues().getString(u0, contact_email));
		
		P("new value: "+newValue);
		data.PropertyValues().setString(u0, contact_email, newValue);
		List<PropertyValue> pvs = data.PropertyValues().get(u0, contact_email);
		P(pvs.size()+" vals found");

		P("property definitions for UserAccount:");
		for(PropertyDefinition def : data.PropertyDefinitions().get(ObjectTypes.UserAccount))
			P("    "+def);

		u0.setPassword("newPass"+new java.util.Date().toString());
		// Flips the recovery type: Email becomes Sms, and any other value, Sms included, becomes
		// Email.
		if(u0.getRecoveryType() == AccountRecoveryType.Email)
			u0.setRecoveryType(AccountRecoveryType.Sms);
		else
			u0.setRecoveryType(AccountRecoveryType.Email);
		data.UserAccounts().save(u0);
		
		List<ActivationCode> allCodes = data.ActivationCodes().getAll();
		// The current count is the suffix for every extension field, so with 4 codes present the
		// new one gets "title4", "mail-4" and so on.
		final int acCount = allCodes.size();
		data.ActivationCodes().save(new ActivationCode(UUID.randomUUID().toString(), 1, new ActivationCode.ExtensionData("title"+acCount, "firstName"+acCount, "lastName"+acCount, "companyName"+acCount, "mail-"+acCount, "mobile-"+acCount, "aux1-"+acCount, "aux2-"+acCount), null, -1));
		
		Folder rootFolder = data.Folders().RootFolder();
		P("root user    is "+data.UserAccounts().RootUser());
		P("root company is "+data.OrgUnits().RootCompany());
		P("root folder  is "+rootFolder);
		
		OrgUnit vnc_de = data.OrgUnits().getByShortName("vnc.de");
		// Creates the org unit only when the short-name lookup finds none, so repeated runs do not
		// add duplicates.
		if(vnc_de == null)
			vnc_de = data.OrgUnits().save(new OrgUnit(OrgUnitType.Company, "vnc.de", "ExampleCorp GmbH"));
		
		P("dumping object tree");
		dumpFolderRecursive(rootFolder, data);

		DnsDomain defaultSharedDomain = data.DnsDomains().DefaultSharedDomain();
		P("Default shared domain is '"+defaultSharedDomain+"'");
		
		P("All public shared domains:");
		for(DnsDomain d : data.DnsDomains().getPublicSharedDomains())
			P("    "+d+" ("+d.getFullName()+")");
		
		dumpAuditLog();
		
		// A single commit persists the users, property value, password, recovery type, activation
		// code and org unit written above.
		data.getDataStore().commit();
	}
	
	
	
	@CLIDevCommand(description = "dump audit log")
	public static void dumpAuditLog()
	{
		P("");
		P("--------------------------");
		P("Audit log");
		P("--------------------------");
		// One line per entry: time, actor type and id, then the message.
		for(AuditLogEntry e : data.AuditLog.getAll())
			P(e.getTime()+" "+e.getActorType()+":"+e.getActorId()+" : "+e.getMessage());
	}
	
	
	

	/**
	 * Starts a full-depth dump with no indent.
	 */
	private static void dumpFolderRecursive(Folder folder, DirectoryData data)
	{
		dumpFolder(folder, data, true, "");
	}
		
	private static void dumpFolder(Folder folder, DirectoryData data, boolean recursive, String indent)
	{
		// The child objects are grouped by type; the Folder group is taken out so that the second
		// loop lists only non-folder children.
		Map<ObjectTypes, Collection<AutoIntIdObject>> childs = data.Relations().FolderTree.getChildObjects(folder);
		Collection<AutoIntIdObject> subFolders = childs.remove(ObjectTypes.Folder);
		if(subFolders != null)
		{
			for(AutoIntIdObject folderAsBase : subFolders)
			{
				Folder f = (Folder)folderAsBase;
				// Subfolders print with "+ " and recurse with two spaces added in front, so a
				// folder two levels down is printed behind four spaces.
				System.out.println(indent+"+ "+f.getShortName()+" ("+f.getDescription()+")");
				if(recursive)
					dumpFolder(f, data, true, "  "+indent);
			}
		}
		
		// Non-folder children print after all subfolders (and their subtrees), indented two spaces
		// beyond the current level.
		for(Map.Entry<ObjectTypes, Collection<AutoIntIdObject>> e : childs.entrySet())
			for(AutoIntIdObject o : e.getValue())
				System.out.println(indent+"  "+o.getObjectType()+" "+o.Id+"  ("+o.toString()+")");
	}
	
	private static void P()
	{
		P("");
	}
	
	private static void P(String s)
	{
		System.out.println(s);
	}

	
	@CLIDevCommand(description = "dump audit log")
	public static void sendEMailTest(@CLIDevName("from") String from, @CLIDevName("to") String to, @CLIDevName("subject") String subject, @CLIDevName("body") String body)
	{
		// The from address is passed for both of the first two parameters.
		String result = data.serviceOps.sendTextEMail(from, from, to, subject, body);
		P("send result: '"+result+"'");
	}
	
	@CLIDevCommand(description = "trigger invite (for the built in root user) to an arbitrary email address")
	public static void inviteUserTest(String inviteEMailAddress)
	{
		// The address is checked and brought to one form before use; the root user is the inviter.
		inviteEMailAddress = VNC.assertAndUnifyEMailAddress(inviteEMailAddress);
		data.serviceOps.inviteUser(data.UserAccounts().RootUser(), inviteEMailAddress);
	}

	@CLIDevCommand(description = "send welcome mail (for the built in root user) to an arbitrary email address")
	public static void sendWelcomeEMailTest(String eMailAddress)
	{
		// The address is checked and brought to one form before the root user's welcome mail is
		// sent to it.
		eMailAddress = VNC.assertAndUnifyEMailAddress(eMailAddress);

		data.serviceOps.sendWelcomeMail(data.UserAccounts().RootUser(), eMailAddress);
	}
	
	@CLIDevCommand(description = "test Zimbra login")
	public static void zimbra_login(@CLIDevName("username") String username, @CLIDevName("password") String password)
	{
		// Reports and returns when the HasZimbra flag is off, before getZimbra() is called.
		if(!data.HasZimbra)
		{
			P("no zimbra configured");
			return;
		}
		ZimbraSession s = data.getZimbra().createUserSession(username, password);
		P("login result: '"+s.getAuthToken()+"'");
	}
	
	@CLIDevCommand(description = "test to set a new mobile number")
	public static void setMobileNumber(@CLIDevName("username") String userName, @CLIDevName("newmobilenr") String newMobileNumber)
	{
		UserAccount a = data.UserAccounts().getByUserName(userName);
		// The number is normalized before storing, and it is written to the office phone property
		// definition.
		data.PropertyValues().setString(a, data.PropertyDefinitions().StandardProperties.AllTypes_Contact_officePhone(), VNC.assertAndNormalizePhoneNumber(newMobileNumber));
		data.getDataStore().commit();
	}
	
	public static void addAllowFromAddress(String userName, String fromAddress)
	{
		// Looks the account up by user name and passes it with the address to the getZimbra()
		// connector to add an allowed external sender.
		UserAccount account = data.UserAccounts().getByUserName(userName);
		data.getZimbra().admin_addAllowedExternalEMailSender(account, fromAddress);
	}
	
	
	public static void removeAllowFromAddress(String userName, String fromAddress)
	{
		// Same lookup as above, this time removing the allowed external sender for that account.
		UserAccount account = data.UserAccounts().getByUserName(userName);
		data.getZimbra().admin_removeAllowedExternalEMailSender(account, fromAddress);
	}
	
	@CLIDevCommand(description = "dump (all) zimbra account attributes")
	public static void dumpZimbraAccountAttributes(@CLIDevName("username") String username, @CLIDevName("attribute_name (can be null)") String attrname)
	{
		AccountInfo ai = data.getZimbra().admin_getAccountInfoByUserName(username, true);
		for(Attr a : ai.getA())
		{
			// A null or empty attrname prints every attribute; otherwise only attributes whose
			// name matches exactly, case included, are printed.
			if(StringUtils.isEmpty(attrname) || attrname.equals(a.getN()))
				P(a.getN()+" = "+a.getValue());
		}
	}
	
	
	
	@CLIDevCommand(description = "add an owncloud domain to LDAP search lists")
	public static void oc_domain_add(@CLIDevName("domainname") String domainName)
	{
		// Does nothing but report when no OwnCloud database is configured.
		if(!data.isOwnCloudConfigured())
		{
			P("OwnCloud DB not configured");
			return;
		}
		data.OwnCloudAppConfig().addDomainToLDAPSearchLists(domainName);
	}

	
	
	@CLIDevCommand(description = "remove an owncloud domain from LDAP search lists")
	public static void oc_domain_remove(@CLIDevName("domainname") String... domainNames)
	{
		if(!data.isOwnCloudConfigured())
		{
			P("OwnCloud DB not configured");
			return;
		}
		// Each name is removed in its own call, in argument order; an empty argument list removes
		// nothing.
		for(String n : domainNames)
			data.OwnCloudAppConfig().removeDomainFromLDAPSearchLists(n);
	}
	
	
	@CLIDevCommand(description = "dump the owncloud configuration")
	public static void dumpOwncloudConfig()
	{
		if(!data.isOwnCloudConfigured())
		{
			P("OwnCloud DB not configured");
			return;
		}
		
		// Each of these three keys under "user_ldap" is listed as parsed domains, then its raw
		// config value is checked.
		String configNames[] = new String[] {"s01ldap_base", "s01ldap_base_users", "s01ldap_base_groups"};
		for(String configName : configNames)
		{
			P();
			P(configName);
			for(String s : data.OwnCloudAppConfig().getDomainList("user_ldap", configName))
				P("    "+s);

			oc_appconfig configObject = data.OwnCloudAppConfig().getConfigObject("user_ldap", configName);
			if(configObject == null)
				P("no config object for '"+configName+"' present!");
			else
			{
				// the parsed domain list must convert back to the identical config string
				String expected = configObject.getConfigvalue();
				// Round trip: parsing the stored string into domain names and formatting them
				// again must give back the exact stored text; a mismatch throws, which stops the
				// loop and skips any remaining keys.
				String actual = OCAppConfigGetter.domainNamesToOCLDAPConfigString(OCAppConfigGetter.domainNamesFromOCLDAPConfigString(configObject.getConfigvalue()));
				if(!expected.equals(actual))
					throw new RuntimeException("resembled ldap config string for '"+ configName + "' does not match:\nexpected: '"+expected+"'\n" + "actual  : '"+actual+"'\n");
			}
			
		}

	}

	@CLIDevCommand(description = "delete an account")
	public static void deleteAccount(@CLIDevName("username") String userName)
	{
		// The name is asserted to be non-empty before the lookup; an unknown name is reported, and
		// nothing is deleted or committed.
		VNC.AssertNotNullOrEmpty(userName, "userName");
		UserAccount account = data.UserAccounts().getByUserName(userName);
		if(account == null)
		{
			P("Account '"+userName+"' not found");
			return;
		}
		data.UserAccounts().delete(account);
		data.getDataStore().commit();
	}
	
	
	public static void deleteCompany(int id)
	{
		// Looks the org unit up by id; a missing id is reported, and nothing is deleted or
		// committed.
		OrgUnit orgUnit  = data.OrgUnits().getById(id);
		if(orgUnit == null)
		{
			P("OrgUnit with id '"+id+"' not found");
			return;
		}
		data.OrgUnits().delete(orgUnit);
		data.getDataStore().commit();
	}
	
	
	@CLIDevCommand(description = "delete all companies")
	public static void deleteAllCompanies()
	{
		for(OrgUnit company : data.OrgUnits().getByType(OrgUnitType.Company))
		{
			// Each company is fetched again by id before deletion, and each deletion is committed
			// on its own, so earlier deletions stay persisted if a later one fails.
			company  = data.OrgUnits().getById(company.Id);
			data.OrgUnits().delete(company);
			data.getDataStore().commit();
		}
	}
	
	@CLIDevCommand(description = "list all accounts")
	public static void dumpAccountsList()
	{
		// Copied into an array so it can be sorted with the service's last-then-first-name
		// comparator.
		UserAccount[] accounts = data.UserAccounts().getAll().toArray(new UserAccount[0]);
		Arrays.sort(accounts, ServiceOperations.UsersByLastThenFirstName);
		for(UserAccount a : accounts)
			P(""+a);
	}
	
	@CLIDevCommand(description = "list all companies / org units")
	public static void dumpCompanyList()
	{
		for(OrgUnit u : data.OrgUnits().getAll())
			P(""+u);
	}
	
	@CLIDevCommand(description = "print state of DNS domain")
	public static void dnsState(@CLIDevName("domainname") String domainName)
	{
		P("domainExists("+domainName+") = "+DNSHelper.domainExists(domainName));
		P("isMailDomain("+domainName+") = "+DNSHelper.isMailDomain(domainName));
		P("lookupMXHosts("+domainName+") = "+StringUtils.join(DNSHelper.lookupMXHosts(domainName), ", "));
	}

	@CLIDevCommand(description = "set company admin to 'loginname'")
	public static void setCompanyAdmin(@CLIDevName("company_id") Integer company_id, @CLIDevName("loginname") String loginname)
	{
		// Both the company and the account must be found before the admin relation is written and
		// committed; either miss only prints a message.
		OrgUnit ou = data.OrgUnits().getById(company_id);
		if(ou == null)
		{
			P("Company with id '"+company_id+"' not found.");
			return;
		}
		
		UserAccount admin = data.UserAccounts().getByUserName(loginname);
		if(admin == null)
		{
			P("Account with name '"+loginname+"' not found.");
			return;
		}
		
		data.Relations().CompanyAdmin.setAdminOf(admin, ou);
		data.getDataStore().commit();
	}

	
	@CLIDevCommand(description = "remove company admin")
	public static void  removeCompanyAdmin(@CLIDevName("company_id") Integer company_id, @CLIDevName("username") String username)
	{
		// Same two lookups as in setCompanyAdmin, followed by the removal of the relation and a
		// commit.
		OrgUnit ou = data.OrgUnits().getById(company_id);
		if(ou == null)
		{
			P("Company with id '"+company_id+"' not found.");
			return;
		}
		
		UserAccount admin = data.UserAccounts().getByUserName(username);
		if(admin == null)
		{
			P("Account with name '"+username+"' not found.");
			return;
		}
		
		data.Relations().CompanyAdmin.removeAdminOf(admin, ou);
		data.getDataStore().commit();
	}
	
	
	public static void dumpCompanyInfo(Integer id)
	{
		OrgUnit ou = data.OrgUnits().getById(id);
		if(ou == null)
		{
			P("Company with id '"+id+"' not found.");
			return;
		}
		
		P(""+ou);
		
		P("Domains:");
		for(DnsDomain d : data.DnsDomains().getForOrgUnit(ou))
			P("    "+d);
		P();

		P("Users:");
		// Child objects are asked for only the UserAccount type, and that entry is read from the
		// returned map; a missing entry means no accounts and prints "no accounts".
		Collection<AutoIntIdObject> accountsInCompany = (Collection<AutoIntIdObject>) data.Relations().OrgUnitStructure.getChildObjects(ou, ObjectTypes.UserAccount).get(ObjectTypes.UserAccount);
		if(accountsInCompany != null)
		{
			for(AutoIntIdObject o : accountsInCompany)
				P("    "+o);
		}
		else
			P("    no accounts");
		P();
		
		P("Admins:");
		// Admin ids from the relation are turned into accounts through getByIds.
		for(UserAccount admin : data.UserAccounts().getByIds(data.Relations().CompanyAdmin.getAdminIdsFor(ou)))
			P("    "+admin);
		
		P();
	}
	
	public static void getExternalDomainAvaliable(String domainName)
	{
		// Prints the service's answer for the given domain name.
		P("isExternalDomainFreeForRegistration("+domainName+") = "+data.serviceOps.isExternalDomainFreeForRegistration(domainName));
	}
	
	
	public static void registerExternalDomain(String domainName)
	{
		// Fixed sample owner contact data; only the domain name varies between calls.
		final String owner_Address_line1 = "Example Street 1";
		final String owner_Address_line2 = "";
		final String owner_City = "Exampletown";
		final String owner_PostalCode = "00000";
		final String owner_Email_Address = "jane.doe@mail.example";
		final String owner_Country_Code = "de";
		
		data.serviceOps.registerExternalDomain("Jane", "Doe", "+490000000000",    "ExampleCorp",  domainName, owner_Address_line1, owner_Address_line2, owner_City, owner_PostalCode, owner_Email_Address, owner_Country_Code);
	}
	
	public static void testOBReport(String dstFile)
	{
		// new Date(0) is the start of the epoch, so the export range runs from 1970 to now and
		// covers all stored onboarding data.
		data.serviceOps.exportOnboardingStatsCSV(new Date(0), new Date(), dstFile);
	}

	public static void testINVReport(String dstFile)
	{
		// Same full range as the onboarding report, for the invitation statistics.
		data.serviceOps.exportInvitationStatsCSV(new Date(0), new Date(), dstFile);
	}

}
