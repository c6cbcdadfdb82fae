/*
 * Integration tests for the admin REST endpoints under /rest/admin, run as an ordered chain in
 * which each step reads static state left by earlier ones. The chain onboards a fresh user, logs
 * in to get a session id, edits and reads back the user's company, then lists, reads, creates,
 * updates and deletes accounts. Finally it seeds a second company straight into DirectoryData and
 * asks the API to delete it. Helper methods build the request objects, send them through the
 * inherited doPost, doPut and doDelete calls, and assert Success. admin_tests replays the same
 * chain outside JUnit.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.OrgUnitType;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountInfo;
import biz.evvimex.middleware.model.CompanyInfo;
import biz.evvimex.middleware.model.CreateAccountResponse;
import biz.evvimex.middleware.model.GenericResponse;
import biz.evvimex.middleware.model.GetAccountDetailsResponse;
import biz.evvimex.middleware.model.GetAccountListResponse;
import biz.evvimex.middleware.model.GetCompanyDetailsResponse;
import biz.evvimex.middleware.model.GetSessionInfoResponse;
import biz.evvimex.middleware.model.SessionedRequest;
import biz.evvimex.middleware.model.SetAccountDetailsRequest;
import biz.evvimex.middleware.model.SetCompanyDetailsRequest;

import java.util.List;
import java.util.UUID;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required: t01 needs tempuser from t00, t10 sets company, t20 onward need sessionId
 * and company, and t23 and t24 need newAccount from t22, so renaming a test can break the chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminTests extends JerseyAPITest
{
    private static final String LOGTAG = AdminTests.class.getSimpleName();
    private static final String BASE_PATH = "/rest/admin";
    
    /**
     * Gives the tests direct access to directory data, so they can read back what the API stored
     * and seed data without a REST call.
     */
    private final DirectoryData data = DirectoryData.SingletonInstance;
    
    private static final OnboardingTests onboardingTests = new OnboardingTests();
    private static final AccountTests accountTests = new AccountTests();
    
    /**
     * The first six characters of a random UUID are six hex digits. They are appended to every
     * generated value so that asserts only match data written by this run.
     */
    private static final String runId = UUID.randomUUID().toString().substring(0, 6);
    
    /**
     * This field and the ones below are static because JUnit 4 creates a new instance for each
     * test method, and only static fields carry state from one step to the next.
     */
    private static String sessionId;
    
    private static UserAccount tempuser;
    private static AccountInfo newAccount;
    private static OrgUnit company;
    private static int subdomainId;
    private static List<AccountInfo> accountlist;

    
    /*
     *  Constructor
     */
    
	public AdminTests()
	{
		Log.debug(LOGTAG, "called: AdminTests()");
		try
		{
			// Called explicitly so that instances built by admin_tests, outside the JUnit runner,
			// are set up too; a failure is only printed, and later calls then fail instead.
			super.setUp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@CLIDevCommand(description = "run all admin controller tests (only works with API on localhost)")
	public static void admin_tests()
	{
		Log.debug(LOGTAG, "called: admin_tests()");
		
		// A single instance runs the steps in the same order JUnit would use. Any failed assert
		// throws, so the success lines below are logged only when every step passed.
		AdminTests tests = new AdminTests();
		
		tests.t00_createAccount();
		tests.t01_login();
		
		tests.t10_setCompanyDetails();
		
		tests.t20_getAccountList();
		tests.t21_getAccountDetails();
		tests.t22_createAccount();
		tests.t23_updateAccount();
		tests.t24_deleteAccount();
		
		tests.t30_deleteCompany();
		
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, "ALL TESTS SUCCESS, runId=" + runId);
		Log.debug(LOGTAG, "");
	}

	@Test
	public void t00_createAccount()
	{
		Log.debug(LOGTAG, "called: t00_createAccount()");
		
		// createNewAccount must run first, because the static CreatedSubDomainId read below is
		// only filled by that call.
		String userName = onboardingTests.createNewAccount();
		tempuser = data.UserAccounts().getByUserName(userName);
		subdomainId = OnboardingTests.CreatedSubDomainId;
	}
	
	@Test
	public void t01_login()
	{
		Log.debug(LOGTAG, "called: t01_login()");
		
		Log.debug(LOGTAG, "  logging in user '" + tempuser.getUserName() + "'");
		// Only the SessionId of the login response is kept; every later request uses it.
		sessionId = new AccountTests().login(tempuser.getUserName(), tempuser.getPassword()).SessionId;
	}
	
	@Test
	public void t10_setCompanyDetails()
	{
		Log.debug(LOGTAG, "called: t10_setCompanyDetails()");
		
		String name = "name-" + runId;
		String description = "description-" + runId;
		String rule = "rule-" + runId;
		String address = "address-" + runId;
		
		// The session info provides the id of the logged-in user's company, which is the company
		// this test edits.
		GetSessionInfoResponse sessionInfo = accountTests.getSessionInfo(sessionId);
		
		Assert.assertTrue(setCompanyDetails(sessionId, sessionInfo.CompanyId, name, description, rule, address).Success);
		// Name and description are checked both in the stored OrgUnit and through the API; the
		// naming rule and postal address are checked only through the API.
		company = data.OrgUnits().getById(sessionInfo.CompanyId);
		Assert.assertEquals(name, company.getShortName());
		Assert.assertEquals(description, company.getDescription());
		
		CompanyInfo info = getCompanyDetails(sessionId, company.Id).CompanyDetails;
		Assert.assertEquals(name, info.Name);
		Assert.assertEquals(description, info.Description);
		Assert.assertEquals(rule, info.EMailNamingRule);
		Assert.assertEquals(address, info.PostalAddress);
	}
	
	@Test
	public void t20_getAccountList()
	{
		Log.debug(LOGTAG, "called: t20_getAccountList()");
		
		// Stored in the static field so that t21 can check each entry.
		accountlist = getAccountList(sessionId, company.Id).Accounts;
	}
	
	@Test
	public void t21_getAccountDetails()
	{
		Log.debug(LOGTAG, "called: t21_getAccountDetails()");
		
		// With an empty list this loop asserts nothing. ignoreState is false here, so state, user
		// name and external address must also match between the list entry and the details.
		for(AccountInfo account : accountlist)
		{
			assertEquals(account, getAccountDetails(sessionId, account.Id).Account, false);
		}
	}
	
	@Test
	public void t22_createAccount()
	{
		Log.debug(LOGTAG, "called: t22_createAccount()");
		
		newAccount = new AccountInfo();
		newAccount.FirstName = "firstName-" + runId;
		newAccount.LastName = "lastName-" + runId;
		newAccount.Password = "pw-" + runId;
		newAccount.Title = "title-" + runId;
		newAccount.JobTitle = "jobtitle-" + runId;
		newAccount.PrimaryMailboxLocalPart = "localpart-" + runId;
		// Uses the subdomain created during onboarding in t00, so t00 must have run.
		newAccount.PrimaryMailboxDomainId = subdomainId;
		newAccount.MobilePhoneNumber = "0123456789";
		newAccount.OfficePhoneNumber = "0987654321";
		newAccount.IsCompanyAdmin = true;
		
		// Arguments: temporary password on, no invitation and no invite address, request sent with
		// the session.
		createAccount(sessionId, company.Id, true, newAccount, false, null, true);
		
		// The expected object has no id or state yet. checkForAccount finds the account by first
		// name, copies its Id, compares while ignoring state, and returns the server's copy, which
		// then replaces newAccount.
		newAccount = checkForAccount(newAccount, true);
	}
	
	@Test
	public void t23_updateAccount()
	{
		Log.debug(LOGTAG, "called: t23_updateAccount()");
		
		// Mailbox local part and domain stay unchanged, so the account keeps the mailbox created
		// in t22.
		newAccount.FirstName = "firstName-2-" + runId;
		newAccount.LastName = "lastName-2-" + runId;
		newAccount.Password = "pw-2-" + runId;
		newAccount.Title = "title-2-" + runId;
		newAccount.JobTitle = "jobtitle-2-" + runId;
		newAccount.MobilePhoneNumber = "20123456789";
		newAccount.OfficePhoneNumber = "20987654321";
		newAccount.IsCompanyAdmin = true;
		
		updateAccount(sessionId, newAccount, true);

		// Now the state fields are compared too. newAccount was the server copy from t22, so the
		// update must leave account state, user name and external address unchanged.
		newAccount = checkForAccount(newAccount, false);
	}

	@Test
	public void t24_deleteAccount()
	{
		Log.debug(LOGTAG, "called: t24_deleteAccount()");
		
		// newAccount.Id was filled in by checkForAccount during t22.
		String apiPath = BASE_PATH + "/account/" + newAccount.Id;

		Assert.assertTrue(doDelete(apiPath, sessionId, GenericResponse.class).Success);
	}
	
	@Test
	public void t30_deleteCompany()
	{
		Log.debug(LOGTAG, "called: t30_deleteCompany()");
		
		String name = "company-" + runId;
		
		Log.debug(LOGTAG, "  creating new company");
		// The company is built directly in the data store rather than through the API. tempuser is
		// moved into it and made its admin so that the current session may act on it. commit
		// persists these changes before the REST call refers to the new id.
		OrgUnit unit = new OrgUnit(OrgUnitType.Company, name, name);
		unit = data.OrgUnits().save(unit);
		data.Relations().OrgUnitStructure.moveInto(unit, tempuser);
		data.Relations().CompanyAdmin.setAdminOf(tempuser, unit);
		data.getDataStore().commit();
		
		Log.debug(LOGTAG, "  deleting company");
		String apiPath = BASE_PATH + "/company/" + unit.Id + "/request-delete/";
		// The last argument matches the withSession flag that the other helpers pass through.
		Assert.assertTrue(doPost(apiPath, new SessionedRequest(sessionId), GenericResponse.class, true).Success);
	}
	
	GenericResponse setCompanyDetails(String sessionId, int companyId, String name, String description, String rule, String address)
	{
		Log.debug(LOGTAG, "called: setCompanyDetails(" + sessionId + ", " + companyId + ", " + description + ", " + rule + ", " + address + ")");
		
		String apiPath = BASE_PATH + "/company/" + companyId;
		
		SetCompanyDetailsRequest request = new SetCompanyDetailsRequest();
		request.SessionId = sessionId;
		request.CompanyDetails.Name = name;
		request.CompanyDetails.Description = description;
		request.CompanyDetails.EMailNamingRule = rule;
		request.CompanyDetails.PostalAddress = address;

		return doPut(apiPath, request, GenericResponse.class, true);
	}
	
	GetCompanyDetailsResponse getCompanyDetails(String sessionId, int companyId)
	{
		Log.debug(LOGTAG, "called: getCompanyDetails(" + sessionId + ", " + companyId + ")");
		
		String apiPath = BASE_PATH + "/company/" + companyId + "/get-details";
		
		// Each helper asserts Success itself, so callers only get a response back when the call
		// succeeded.
		GetCompanyDetailsResponse response = doPost(apiPath, new SessionedRequest(sessionId), GetCompanyDetailsResponse.class);
		Assert.assertTrue(response.Success);
		
		return response;
	}
	
	GetAccountDetailsResponse getAccountDetails(String sessionId, int accountId)
	{
		Log.debug(LOGTAG, "called: getAccountDetails(" + sessionId + ", " + accountId + ")");
		
		String apiPath = BASE_PATH + "/account/" + accountId + "/get-details/";
		
		GetAccountDetailsResponse response = doPost(apiPath, new SessionedRequest(sessionId), GetAccountDetailsResponse.class);
		Assert.assertTrue(response.Success);
		
		return response;
	}
	
	/**
	 * The account list is fetched again and the first entry whose FirstName equals
	 * expected.FirstName is used. The caller's object gets that entry's Id before the comparison,
	 * and the server's detailed record is returned.
	 */
	public AccountInfo checkForAccount(AccountInfo expected, boolean ignoreState)
	{
		Log.debug(LOGTAG, "called: checkForAccount(" + expected + ")");
		
		boolean found = false;

		accountlist = getAccountList(sessionId, company.Id).Accounts;

		for(AccountInfo account : accountlist)
		{
			if(expected.FirstName.equals(account.FirstName))
			{
				found = true;
				
				GetAccountDetailsResponse accountDetails = getAccountDetails(sessionId, account.Id);
				expected.Id = account.Id;
				assertEquals(expected, accountDetails.Account, ignoreState);
				
				return accountDetails.Account;
			}
		}

		// Reached only when no entry matched, because a match returns from inside the loop; found
		// is therefore false here and the assert fails with this message.
		Assert.assertTrue("account not found!", found);
		
		return null;
	}
	
	GetAccountListResponse getAccountList(String sessionId, int companyId)
	{
		Log.debug(LOGTAG, "called: getAccountList(" + sessionId + ", " + companyId + ")");
		
		String apiPath = BASE_PATH + "/company/" + companyId + "/get-account-list";
		
		GetAccountListResponse response = doPost(apiPath, new SessionedRequest(sessionId), GetAccountListResponse.class);
		Assert.assertTrue(response.Success);
		
		// Lists the user names of all returned accounts so the log shows what the company holds.
		for (AccountInfo account : response.Accounts)
		{
			Log.debug(LOGTAG, "  account: " + account.UserName);
		}
		
		return response;
	}

	/**
	 * A flat overload that packs its arguments into an AccountInfo and delegates to the overload
	 * below.
	 */
	CreateAccountResponse createAccount(String sessionId, int companyId, boolean setTemporaryPassword, String firstName, String lastName, String password, String title, String jobTitle, String primaryMailboxLocalPart, int primaryMailboxDomainId, String mobilePhoneNumber, String officePhoneNumber, boolean isCompanyAdmin, boolean inviteIfCreated, String inviteEMailAddress, boolean withSession)
	{
		Log.debug(LOGTAG, "called: createAccount(" + sessionId + ", " + companyId + ", " + setTemporaryPassword + ", " + firstName + ", " + lastName + ", " + password + ", " + title + ", " + jobTitle + ", " + primaryMailboxLocalPart + ", " + primaryMailboxDomainId + ", " + mobilePhoneNumber + ", " + officePhoneNumber + ", " + isCompanyAdmin + ", " + inviteIfCreated + ", " + inviteEMailAddress + ", " + withSession);
		
		AccountInfo info = new AccountInfo();
		info.FirstName = firstName;
		info.LastName = lastName;
		info.Password = password;
		info.Title = title;
		info.JobTitle = jobTitle;
		info.PrimaryMailboxLocalPart = primaryMailboxLocalPart;
		info.PrimaryMailboxDomainId = primaryMailboxDomainId;
		info.MobilePhoneNumber = mobilePhoneNumber;
		info.OfficePhoneNumber = officePhoneNumber;
		info.IsCompanyAdmin = isCompanyAdmin;
		
		return createAccount(sessionId, companyId, setTemporaryPassword, info, inviteIfCreated, inviteEMailAddress, withSession);
	}
	
	CreateAccountResponse createAccount(String sessionId, int companyId, boolean setTemporaryPassword, AccountInfo info, boolean inviteIfCreated, String inviteEMailAddress, boolean withSession)
	{
		Log.debug(LOGTAG, "called: createAccount(" + sessionId + ", " + companyId + ", " + setTemporaryPassword + ", " + info + ", " + inviteIfCreated + ", " + inviteEMailAddress + ", " + withSession);
		
		// The request is built from the account info; the password and invitation flags are set on
		// it afterwards.
		SetAccountDetailsRequest request = new SetAccountDetailsRequest(info);
		request.SessionId = sessionId;
		request.SetTemporaryPassword = setTemporaryPassword;
		request.InviteIfCreated = inviteIfCreated;
		request.InviteEMailAddress = inviteEMailAddress;
		
		String apiPath = BASE_PATH + "/company/" + companyId + "/accounts/";

		CreateAccountResponse response = doPost(apiPath, request, CreateAccountResponse.class, withSession);
		Assert.assertTrue(response.Success);

		return response;
	}

	GenericResponse updateAccount(String sessionId, AccountInfo account, boolean withSession)
	{
		Log.debug(LOGTAG, "called: updateAccount(" + sessionId + ", " + account + ")");
		
		// Unlike createAccount, no temporary-password or invitation flags are set, so the request
		// carries only the account info and the session id.
		SetAccountDetailsRequest request = new SetAccountDetailsRequest(account);
		request.SessionId = sessionId;
		
		String apiPath = BASE_PATH + "/account/" + account.Id;

		GenericResponse response = doPut(apiPath, request, GenericResponse.class, withSession);
		Assert.assertTrue(response.Success);

		return response;
	}
	
	/**
	 * Fields are compared one by one. Roles are checked in both directions: every expected role
	 * must be in actual and every actual role in expected, so order and duplicates do not matter.
	 * A null role list on either side skips its direction.
	 */
	public static void assertEquals(AccountInfo expected, AccountInfo actual, boolean ignoreState)
	{
		Log.debug(LOGTAG, "called: assertEquals(" + expected + ", "+ actual + ")");
		
		Assert.assertEquals(expected.Id, actual.Id);
		Assert.assertEquals(expected.FirstName, actual.FirstName);
		Assert.assertEquals(expected.LastName, actual.LastName);
		Assert.assertEquals(expected.Title, actual.Title);
		Assert.assertEquals(expected.JobTitle, actual.JobTitle);
		Assert.assertEquals(expected.DisplayName, actual.DisplayName);
		Assert.assertEquals(expected.OfficePhoneNumber, actual.OfficePhoneNumber);
		Assert.assertEquals(expected.MobilePhoneNumber, actual.MobilePhoneNumber);
		Assert.assertEquals(expected.PrimaryMailboxLocalPart, actual.PrimaryMailboxLocalPart);
		Assert.assertEquals(expected.PrimaryMailboxDomainId, actual.PrimaryMailboxDomainId);
		Assert.assertEquals(expected.IsCompanyAdmin, actual.IsCompanyAdmin);
		Assert.assertEquals(expected.Password, actual.Password);
		
		// Account state, user name and external address are skipped when ignoreState is true,
		// which is how t22 checks an expected object that has no values for them.
		if(!ignoreState)
		{
			Assert.assertEquals(expected.AccountState, actual.AccountState);
			Assert.assertEquals(expected.UserName, actual.UserName);
			Assert.assertEquals(expected.ExternalEMailAddress, actual.ExternalEMailAddress);
		}
		
		if(null != expected.AccountRoles)
		{
			for(String role : expected.AccountRoles)
			{
				Assert.assertTrue("role " + role + " does not exists", actual.AccountRoles.contains(role));
			}
		}
		
		if(null != actual.AccountRoles)
		{
			for(String role : actual.AccountRoles)
			{
				Assert.assertTrue("role " + role + " does not exists", expected.AccountRoles.contains(role));
			}
		}
	}
}
