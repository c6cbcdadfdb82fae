/*
 * Runs the admin REST endpoints under /rest/admin end to end against a running API and checks the
 * effects both in the HTTP responses and directly in the directory data store. The tests run in
 * name order and pass state to each other through static fields. t00 creates a fresh account and
 * subdomain through the onboarding tests, and t01 logs in and keeps the session id. t10 sets and
 * reads back company details, t20 to t24 list, read, create, update and delete accounts, and t30
 * builds a second company and requests its deletion. The request helpers build request bodies,
 * send them through the inherited do* calls and, apart from setCompanyDetails, assert Success
 * before returning.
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
import biz.evvimex.middleware.model.LoginResponse;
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
 * Name-ascending order is required because later tests read static fields filled by earlier ones:
 * t20 needs company from t10 and sessionId from t01. Renaming a test so it sorts differently
 * breaks that chain.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminTests extends JerseyAPITest {

	private static final String LOGTAG = AdminTests.class.getSimpleName();
	private static final String BASE_PATH = "/rest/admin";

	/**
	 * The store is read directly to confirm what the API persisted, and written directly in t30 to
	 * set up a company without the API.
	 */
	private final DirectoryData data = DirectoryData.SingletonInstance;

	
	/**
	 * Kept static so every JUnit instance of this class shares the same helper objects; each of
	 * them is prepared by its own constructor.
	 */
	private static final OnboardingTests onboardingTests = new OnboardingTests();
	private static final AccountTests accountTests = new AccountTests();
	
	/**
	 * Appended to the generated names so repeated runs don't collide; it is the first six
	 * characters of a random UUID string, such as "3f9a1c".
	 */
	private final static String runId = UUID.randomUUID().toString().substring(0, 6);

	/**
	 * Static because JUnit 4 creates a new instance for each test method, so instance fields would
	 * not carry values from one test to the next.
	 */
	private static String sessionId;
	private static UserAccount tempuser;
	private static AccountInfo newAccount;
	private static OrgUnit company;
	private static int subdomainId;
	private static List<AccountInfo> accountlist;

	
	/**
	 * Calls the inherited setUp itself so that an instance built outside JUnit, as in admin_tests,
	 * is prepared as well. Exceptions are printed and not rethrown, so the object is still
	 * returned.
	 */
	public AdminTests() {
		Log.debug(LOGTAG, "called: AdminTests(" + ")");
		try {
			super.setUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Calls the tests in the same order the name sort gives under JUnit. A failing assertion
	 * throws AssertionError, which ends the run before the success lines are logged.
	 */
	@CLIDevCommand(description = "run all admin controller tests (only works with API on localhost)")
	public static void admin_tests() {
			
		Log.debug(LOGTAG, "called: admin_tests(" + ")");
		AdminTests t = new AdminTests();
		
		t.t00_createAccount();
		t.t01_login();
		
		t.t10_setCompanyDetails();
		
		t.t20_getAccountList();
		t.t21_getAccountDetails();
		
		t.t22_createAccount();
		t.t23_updateAccount();
		t.t24_deleteAccount();
		
		t.t30_deleteCompany();
		
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, "ALL TESTS SUCCESS, runId=" + runId);
		Log.debug(LOGTAG, "");
	}	

	
	
	
	@Test
	public void t00_createAccount() {
		Log.debug(LOGTAG, "called: t00_createAccount(" + ")");
		// CreatedSubDomainId is a static field read after createNewAccount returns, so the two
		// calls must stay in this order.
		String username = onboardingTests.createNewAccount();
		tempuser = data.UserAccounts().getByUserName(username);
		subdomainId = OnboardingTests.CreatedSubDomainId;
	}

	
	
	@Test
	public void t01_login() {
		Log.debug(LOGTAG, "called: t01_login(" + ")");
		Log.debug(LOGTAG, "  logging in user '" + tempuser.getUserName() + "'");
		// Logs in with the password held on the stored user record; only the session id of the
		// response is kept.
		LoginResponse r = new AccountTests().login(tempuser.getUserName(), tempuser.getPassword());
		sessionId = r.SessionId;
	}
	
	
	
	@Test
	public void t10_setCompanyDetails() {
		Log.debug(LOGTAG, "called: t10_setCompanyDetails(" + ")");
		
		String name = "name-" + runId;
		String description = "description-" + runId;
		String rule = "rule-" + runId;
		String address = "address-" + runId;
		
		// The session info supplies the id of the company that the logged-in user belongs to.
		GetSessionInfoResponse sessionInfo = accountTests.getSessionInfo(sessionId);
		
		GenericResponse r = setCompanyDetails(sessionId, sessionInfo.CompanyId, name, description, rule, address);
		Assert.assertTrue(r.Success);
		
		// Reads the company back from the store: the name is checked against the short name, while
		// rule and address are checked only through the API read below.
		company = data.OrgUnits().getById(sessionInfo.CompanyId);
		Assert.assertEquals(name, company.getShortName());
		Assert.assertEquals(description, company.getDescription());
		
		
		GetCompanyDetailsResponse cdr = getCompanyDetails(sessionId, company.Id);
		CompanyInfo ci = cdr.CompanyDetails;
		Assert.assertEquals(name, ci.Name);
		Assert.assertEquals(description, ci.Description);
		Assert.assertEquals(rule, ci.EMailNamingRule);
		Assert.assertEquals(address, ci.PostalAddress);
	}
	
	
	
	@Test
	public void t20_getAccountList() {
		Log.debug(LOGTAG, "called: t20_getAccountList(" + ")");
		
		// Kept for t21, which fetches details for each listed account.
		accountlist = getAccountList(sessionId, company.Id).Accounts;
	}
	

	
	@Test
	public void t21_getAccountDetails() {
		Log.debug(LOGTAG, "called: t21_getAccountDetails(" + ")");
		
		for (AccountInfo ai : accountlist) {
			GetAccountDetailsResponse r = getAccountDetails(sessionId, ai.Id);
			// Full comparison, including state, user name and external address, because both sides
			// come from the server.
			assertEquals(ai, r.Account, false);
		}
	}
	
	
	@Test
	public void t22_createAccount() {
		Log.debug(LOGTAG, "called: t22_createAccount(" + ")");
		
		// The account is created as a company admin whose primary mailbox is on the subdomain from
		// t00.
		newAccount = new AccountInfo();
		newAccount.FirstName = "firstName-" + runId;
		newAccount.LastName = "lastName-" + runId;
		newAccount.Password = "pw-" + runId;
		newAccount.Title = "title-" + runId;
		newAccount.JobTitle = "jobtitle-" + runId;
		newAccount.PrimaryMailboxLocalPart = "localpart-" + runId;
		newAccount.PrimaryMailboxDomainId = subdomainId;
		newAccount.MobilePhoneNumber = "0123456789";
		newAccount.OfficePhoneNumber = "0987654321";
		newAccount.IsCompanyAdmin = true;
		
		
		// Only the Success flag of the response is checked, inside createAccount; the new account
		// is then found by its first name.
		createAccount(sessionId,
					  company.Id,
					  true, // setTempPasswd
					  newAccount,
					  false, // invite, 
					  null, // email address
					  true); // dontSendSMS
		
		// Replaces the local object with the server's copy, so t23 and t24 work with its Id and
		// server-set fields. Those fields are skipped here because the local object had none.
		newAccount = checkForAccount(newAccount, true);
	}
	
	
	
	@Test
	public void t23_updateAccount() {
		Log.debug(LOGTAG, "called: t23_updateAccount(" + ")");
		
		
		// Every changed name gets a "-2-" marker, so checkForAccount finds the account by its new
		// first name, while the Id from the server copy addresses it.
		newAccount.FirstName = "firstName-2-" + runId;
		newAccount.LastName = "lastName-2-" + runId;
		newAccount.Password = "pw-2-" + runId;
		newAccount.Title = "title-2-" + runId;
		newAccount.JobTitle = "jobtitle-2-" + runId;
		newAccount.MobilePhoneNumber = "20123456789";
		newAccount.OfficePhoneNumber = "20987654321";
		newAccount.IsCompanyAdmin = true;


		updateAccount(sessionId, newAccount, true);
		
		// Generated fields are compared this time because newAccount already holds the values the
		// server returned in t22.
		newAccount = checkForAccount(newAccount, false);
	}
	

	
	@Test
	public void t24_deleteAccount() {
		Log.debug(LOGTAG, "called: t24_deleteAccount(" + ")");
		
		// Deletes by the Id that t22 and t23 took from the server.
		GenericResponse r = doDelete(BASE_PATH + "/account/" + newAccount.Id, sessionId, GenericResponse.class);
		Assert.assertTrue(r.Success);
	}
	
	
	
	
	@Test
	public void t30_deleteCompany() {
		Log.debug(LOGTAG, "called: t30_deleteCompany(" + ")");
		
		
		// request delete for company
		String companyName = "company-" + runId;
		Log.debug(LOGTAG, "  creating new company");
		// The company is made only in the data store. The temp user is moved into it and made its
		// admin, and the change is committed before the API is asked to delete it.
		OrgUnit ou = new OrgUnit(OrgUnitType.Company, companyName, companyName);
		ou = data.OrgUnits().save(ou);
		
		data.Relations().OrgUnitStructure.moveInto(ou, tempuser);
		data.Relations().CompanyAdmin.setAdminOf(tempuser, ou);
		data.getDataStore().commit();
		
		Log.debug(LOGTAG, "  deleting company");
		GenericResponse gr = doPost(BASE_PATH + "/company/" + ou.Id + "/request-delete/", new SessionedRequest(sessionId), GenericResponse.class, true);
		Assert.assertTrue(gr.Success);
	}
	
	
	
	
	
	
	
	
	/**
	 * Unlike the other helpers, this one does not assert Success; the caller checks it. It writes
	 * into request.CompanyDetails directly, so it relies on the request constructor having created
	 * that object.
	 */
	GenericResponse setCompanyDetails(String sessionId, int companyId, String name, String description, String emailNamingRule, String postalAddress) {
		
		Log.debug(LOGTAG, "called: setCompanyDetails(" + sessionId + ", " + companyId + ", " + description + ", " + emailNamingRule + ", " + postalAddress + ")");
		
		SetCompanyDetailsRequest request = new SetCompanyDetailsRequest();
		request.SessionId = sessionId;
		request.CompanyDetails.Name = name;
		request.CompanyDetails.Description = description;
		request.CompanyDetails.EMailNamingRule = emailNamingRule;
		request.CompanyDetails.PostalAddress = postalAddress;
		
		return doPut(BASE_PATH + "/company/" + companyId, request, GenericResponse.class, true);
	}
	
	
	
	GetCompanyDetailsResponse getCompanyDetails(String sessionId, int companyId) {
		
		Log.debug(LOGTAG, "called: getCompanyDetails(" + sessionId + ", " + companyId + ")");
		
		// Asserts Success before returning, so callers can read CompanyDetails without checking.
		GetCompanyDetailsResponse r = doPost(BASE_PATH + "/company/" + companyId + "/get-details", new SessionedRequest(sessionId), GetCompanyDetailsResponse.class);
		Assert.assertTrue(r.Success);
		return r;
	}
	
	
	GetAccountDetailsResponse getAccountDetails(String sessionId, int accountId) {
		
		Log.debug(LOGTAG, "called: getAccountDetails(" + sessionId + ", " + accountId + ")");
		
		GetAccountDetailsResponse r =  doPost(BASE_PATH + "/account/" + accountId + "/get-details/", new SessionedRequest(sessionId), GetAccountDetailsResponse.class);
		Assert.assertTrue(r.Success);
		return r;
	}
	
	
	
	/**
	 * Reloads the account list, which overwrites accountlist, and needs sessionId and company to
	 * be set already. The first entry whose first name matches is taken. Its Id is copied into a
	 * before comparing because a locally built account has none. If nothing matches, the assertion
	 * fails, so null is returned only when assertions are not thrown.
	 */
	public AccountInfo checkForAccount(AccountInfo a, boolean isNewAccount) {
		Log.debug(LOGTAG, "called: checkForAccount(" + a + ")");

		boolean found = false;
		accountlist = getAccountList(sessionId, company.Id).Accounts;
		for (AccountInfo ai : accountlist) {
			if (a.FirstName.equals(ai.FirstName)) {
				found = true;
				// replace ref to Account object with new object
				GetAccountDetailsResponse r = getAccountDetails(sessionId, ai.Id);
				a.Id = ai.Id;
				assertEquals(a, r.Account, isNewAccount);
				return r.Account;
			}
		}
		Assert.assertTrue("account not found!", found);
		return null;
	}
	
	
	
	GetAccountListResponse getAccountList(String sessionId, int companyId) {
		
		Log.debug(LOGTAG, "called: getAccountList(" + sessionId + ", " + companyId + ")");
		
		// Asserts Success, then logs every user name in the list.
		GetAccountListResponse r = doPost(BASE_PATH + "/company/" + companyId + "/get-account-list",  new SessionedRequest(sessionId), GetAccountListResponse.class);
		Assert.assertTrue(r.Success);
		for (AccountInfo ai : r.Accounts) {
			Log.debug(LOGTAG, "  account: " + ai.UserName);
		}
		return r;
	}
	
	
	
	/**
	 * A flattened form of createAccount that packs the separate values into an AccountInfo and
	 * delegates to the overload below.
	 */
	CreateAccountResponse createAccount(String sessionId, int companyId, boolean setTempPassword, String firstName, String lastName, String password,
										String title, String jobTitle, String primaryMailboxLocalPart, int primaryMailboxDomainId, String mobileNr, String officeNr,
										boolean isCompanyAdmin, boolean inviteIfCreated, String inviteEMailAddress, boolean dontSendSMS) {
		
		Log.debug(LOGTAG, "called: createAccount(" + sessionId + ", " + companyId + ", " + setTempPassword + ", " +
				  firstName + ", " + lastName + ", " + password + ", " + title + ", " + jobTitle + ", " +
				  primaryMailboxLocalPart + ", " + primaryMailboxDomainId + ", " + mobileNr + ", " +
				  officeNr + ", " + isCompanyAdmin + ", " + inviteIfCreated + ", " + inviteEMailAddress + ", " +
				  dontSendSMS);
		
		AccountInfo details = new AccountInfo();
		details.FirstName = firstName;
		details.LastName = lastName;
		details.Password = password;
		details.Title = title;
		details.JobTitle = jobTitle;
		details.PrimaryMailboxLocalPart = primaryMailboxLocalPart;
		details.PrimaryMailboxDomainId = primaryMailboxDomainId;
		details.MobilePhoneNumber = mobileNr;
		details.OfficePhoneNumber = officeNr;
		details.IsCompanyAdmin = isCompanyAdmin;
		
		return createAccount(sessionId, companyId, setTempPassword, details, inviteIfCreated, inviteEMailAddress, dontSendSMS);
	}
	
	
	
	CreateAccountResponse createAccount(String sessionId, int companyId, boolean setTempPassword, AccountInfo details,
										boolean inviteIfCreated, String inviteEMailAddress, boolean dontSendSMS) {
		
		Log.debug(LOGTAG, "called: createAccount(" + sessionId + ", " + companyId + ", " + setTempPassword + ", " +
									details + ", " + inviteIfCreated + ", " + inviteEMailAddress + ", " +
									dontSendSMS);
		
		// dontSendSMS is passed to doPost as its final argument; the request flags for a temporary
		// password and an invitation travel in the body.
		SetAccountDetailsRequest request = new SetAccountDetailsRequest(details);
		request.SessionId = sessionId;
		request.SetTemporaryPassword = setTempPassword;
		request.InviteIfCreated = inviteIfCreated;
		request.InviteEMailAddress = inviteEMailAddress;
		
		CreateAccountResponse response = doPost(BASE_PATH + "/company/" + companyId + "/accounts/", request, CreateAccountResponse.class, dontSendSMS);
		Assert.assertTrue(response.Success);
		return response;
	}
	
	
	
	GenericResponse updateAccount(String sessionId, AccountInfo accountInfo, boolean dontSendSMS) {
		
		Log.debug(LOGTAG, "called: updateAccount(" + sessionId + ", " + accountInfo + ")");
		
		SetAccountDetailsRequest request = new SetAccountDetailsRequest(accountInfo);
		request.SessionId = sessionId;
		
		// The account is addressed by accountInfo.Id, so it must be the server's id.
		GenericResponse r = doPut(BASE_PATH + "/account/" + accountInfo.Id, request, GenericResponse.class, dontSendSMS);
		Assert.assertTrue(r.Success);
		return r;
	}
	
	
	/**
	 * Compares field by field with JUnit assertions, so the first difference throws. Roles are
	 * compared by containment in both directions, so order and repeated entries don't matter:
	 * [admin, user] matches [user, admin].
	 */
	public static void assertEquals(AccountInfo a, AccountInfo b, boolean dontCheckGeneratedFields) {
		Log.debug(LOGTAG, "called: assertEquals(" + a + ", " + b + ")");
		
		Assert.assertEquals(a.Id, b.Id);
		Assert.assertEquals(a.FirstName, b.FirstName);
		Assert.assertEquals(a.LastName, b.LastName);
		Assert.assertEquals(a.Title, b.Title);
		Assert.assertEquals(a.JobTitle, b.JobTitle);
		Assert.assertEquals(a.DisplayName, b.DisplayName);
		Assert.assertEquals(a.OfficePhoneNumber, b.OfficePhoneNumber);
		Assert.assertEquals(a.MobilePhoneNumber, b.MobilePhoneNumber);
		Assert.assertEquals(a.PrimaryMailboxLocalPart, b.PrimaryMailboxLocalPart);
		Assert.assertEquals(a.PrimaryMailboxDomainId, b.PrimaryMailboxDomainId);
		Assert.assertEquals(a.IsCompanyAdmin, b.IsCompanyAdmin);
		Assert.assertEquals(a.Password, b.Password);
		
		// When true, the fields that the server fills in are skipped, for accounts built locally
		// that have no user name or state yet.
		if (!dontCheckGeneratedFields) {
			Assert.assertEquals(a.AccountState, b.AccountState);
			Assert.assertEquals(a.UserName, b.UserName);
			Assert.assertEquals(a.ExternalEMailAddress, b.ExternalEMailAddress);
		}

		if (a.AccountRoles != null) {
			for (String role : a.AccountRoles) {
				Assert.assertTrue("role " + role + " does not exists", b.AccountRoles.contains(role));
			}
		}
		if (b.AccountRoles != null) {
			for (String role : b.AccountRoles) {
				Assert.assertTrue("role " + role + " does not exists", a.AccountRoles.contains(role));
			}
		}
	}

}
