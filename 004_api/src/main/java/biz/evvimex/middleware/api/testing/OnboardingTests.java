package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.commons.annotations.CLIDevCommand;
import biz.evvimex.middleware.commons.annotations.CLIDevName;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.getters.ObjectRelationGetter;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ActivationCode;
import biz.evvimex.middleware.core.model.ApiResponseMessage;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountInfo;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.ActivateAccountResponse;
import biz.evvimex.middleware.model.CheckExternalDomainsAvailableRequest;
import biz.evvimex.middleware.model.CheckExternalDomainsAvailableResponse;
import biz.evvimex.middleware.model.ChooseEMailAddressRequest;
import biz.evvimex.middleware.model.CreateSubDomainRequest;
import biz.evvimex.middleware.model.FinishCheckMobileNumberRequest;
import biz.evvimex.middleware.model.GenericResponse;
import biz.evvimex.middleware.model.GetAccountDetailsResponse;
import biz.evvimex.middleware.model.GetAccountListResponse;
import biz.evvimex.middleware.model.GetAvailableDomainsResponse;
import biz.evvimex.middleware.model.GetCompanyDetailsResponse;
import biz.evvimex.middleware.model.GetRegisteredEMailAddressesRequest;
import biz.evvimex.middleware.model.GetRegisteredEMailAddressesResponse;
import biz.evvimex.middleware.model.GetSessionInfoResponse;
import biz.evvimex.middleware.model.SelectEMailNamingRuleRequest;
import biz.evvimex.middleware.model.SessionedRequest;
import biz.evvimex.middleware.model.SetAccountDetailsRequestOnboarding;
import biz.evvimex.middleware.model.StartCheckMobileNumberRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name-ascending order makes the two-digit T-prefixes the execution order, so T19 runs before T20
 * and T98 before T99; a one-digit prefix such as T9 would sort after T10.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnboardingTests extends JerseyAPITest implements Runnable {
	
	private static final String LOGTAG = OnboardingTests.class.getSimpleName();
	private static final String BASE_PATH = "/rest/onboarding";	
	/**
	 * Generated once when the class loads, so every instance and every CLI thread in the same JVM
	 * uses the same six characters.
	 */
	private static final String runId = UUID.randomUUID().toString().substring(0, 6);
	/**
	 * Both external names include the run id; T10 expects the API to report each of them as
	 * available.
	 */
	private static final String EXT_DOMAIN_A = "a-zoubqzb4mjfcmeqrrk6-" + runId + ".de";
	private static final String EXT_DOMAIN_B = "b-zoubqzb4mjfcmeqrrk6-" + runId + ".de";
	
	/**
	 * The same DirectoryData instance the API controller uses, so the tests can seed and inspect
	 * the store directly; this is why the command description says it only works with the API on
	 * localhost.
	 */
	private static final DirectoryData data = ApiController.data;
	
	/**
	 * Helper test instances whose methods call the admin and account endpoints for T22 onward.
	 */
	private static final AdminTests adminTests = new AdminTests();
	private static final AccountTests accountTests = new AccountTests();
	
	/**
	 * Set by T00 from the activation response and sent with every later request.
	 */
	private static String sessionId;
	/**
	 * Id of the first offered parent domain from T03; T05 creates the subdomain under it.
	 */
	private static int UsableDomainId;
	/**
	 * Set by findCreatedDomain: Integer.MIN_VALUE while no matching domain has been found,
	 * Integer.MAX_VALUE while the domain still has its temporary id, and a smaller positive id
	 * once it has been persisted.
	 */
	public static int CreatedSubDomainId;

	private static OrgUnit Company;
	private static String CreatedMailLocalPart;
	private static String ParentDomainName;
	private static String CreatedDomainFullName;

	/**
	 * Built in T06 as local part, "@", then the full subdomain name; createNewAccount returns it.
	 */
	public static String CreatedUserName;
	private static String CreatedUserName2;
	private static String InvitedUserName;
	
	
	/**
	 * Calls the base setUp itself so instances created outside JUnit, such as the CLI threads, are
	 * initialised; a failing setUp is only printed and the instance is still built.
	 */
	public OnboardingTests() {
		Log.debug(LOGTAG, "called: OnboardingTests()");
		try {
			super.setUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@CLIDevCommand(description="run all onboarding controller tests (only works with API on localhost)")
	public static void onboarding(
			@CLIDevName("threadCount")
			Integer threadCount
			) {
		Log.debug(LOGTAG, "called: onboarding(" + threadCount + ")");
		// A null count defaults to one thread; zero or a negative count starts no thread and the
		// method returns at once.
		if ( threadCount == null ) threadCount = 1;
		Log.debug(LOGTAG, "  ======== running onboarding tests in " + threadCount + " threads");
		List<Thread> threads = new ArrayList<>();
		for (int i=0; i<threadCount; i++) {
			Thread t = new Thread(new OnboardingTests());
			threads.add(t);
			t.start();
		}
		// Joins threads in start order. An interrupted join still removes that thread from the
		// list, so the method can return before that thread has finished.
		while ( threads.size() > 0 ) {
			try {
				threads.get(0).join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			threads.remove(0);
		}
	}

	/**
	 * Calls the steps in the same order JUnit would use. A failing assertion throws
	 * AssertionError, which ends this thread before the success line is printed.
	 */
	@Override
	public void run() {
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, "called: run()");
		Log.debug(LOGTAG, "starting runId=" + runId);
		Log.debug(LOGTAG, "");
		T00_activateAccount();
		T01_startCheckMobileNumber();
		T02_finishCheckMobileNumber();
		T03_getAvailableDomains();
		T04_createSubDomain_alreadyExisting();
		T05_createSubDomain();
		T06_chooseEMailAddress();
		T07_getRegisteredEMailAddresses();
		T08_setAccountDetails();
		T09_changeEmailNamingRule();
		T10_checkExternalDomainsAvailable();
		T11_useExternalDomain();
		T19_finishAccountSetup();
		T20_findCreatedDomain();
		T21_findRegisteredEMailAddress();
		T22_getSessionInfo();

		T23_setCompanyDetails();
		T24_getCompanyDetails();
		T25_getAccountList();

		T26_createAccount_noInvite();
		T27_createAccountAndInvite();

		T28_checkAccountList();

		T98_revokeTwoAdmins();
		T99_revokeAdminState();
		Log.debug(LOGTAG, "");
		System.out.println("ALL TESTS SUCCESS, runId=" + runId);
		Log.debug(LOGTAG, "");
	}

	@Test
	public void T00_activateAccount() {
		Log.debug(LOGTAG, "called: T00_activateAccount()");
		// start new onboarding process: add activation Code to database
		ActivationCode ac = new ActivationCode(
				UUID.randomUUID().toString(),
				1,
				new ActivationCode.ExtensionData(
						"title-temp-" + runId,
						"firstName-temp-" + runId,
						"lastName-temp-" + runId,
						"company-temp-" + runId,
						"email-" + runId,
						"mobile-" + runId,
						"aux1-" + runId,
						"aux2-" + runId
						),
				null,
				0
				);
		// Uses the instance returned by save from here on. The commit must come before the HTTP
		// call so the endpoint can find the new code in the store.
		ac = data.ActivationCodes().save(ac);
		data.getDataStore().commit();
		// call api: activate a new Account (activation Code)
		ActivateAccountResponse r = doPost(BASE_PATH + "/activate-account/" + ac.Code, ActivateAccountResponse.class);
		Assert.assertNotNull("session id is null", r.SessionId);
		Assert.assertNotSame("session id empty", r.SessionId, "");
		sessionId = r.SessionId;
	}

	@Test
	public void T01_startCheckMobileNumber() {
		Log.debug(LOGTAG, "called: T01_startCheckMobileNumber()");
		StartCheckMobileNumberRequest request = new StartCheckMobileNumberRequest();
		request.SessionId = sessionId;
		request.MobileNumber = "123456789";
		GenericResponse r = doPost(BASE_PATH + "/start-check-mobile-number/", request, GenericResponse.class, true);
		Assert.assertTrue(r.Success);
	}
	
	@Test
	public void T02_finishCheckMobileNumber() {
		Log.debug(LOGTAG, "called: T02_finishCheckMobileNumber()");
		FinishCheckMobileNumberRequest request = new FinishCheckMobileNumberRequest();
		request.SessionId = sessionId;
		request.ValidationCode = "456";
		GenericResponse r = doPost(BASE_PATH + "/finish-check-mobile-number/", request, GenericResponse.class, true);
		Assert.assertTrue(r.Success);
	}
	
	@Test
	public void T03_getAvailableDomains() {
		Log.debug(LOGTAG, "called: T03_getAvailableDomains()");
		SessionedRequest request = new SessionedRequest(sessionId);
		// The same endpoint is called again later by findCreatedDomain, which then expects the new
		// subdomain to appear in its list.
		GetAvailableDomainsResponse r = doPost(BASE_PATH + "/get-available-domains/", request, GetAvailableDomainsResponse.class);
		Assert.assertTrue(r.Success);
		Assert.assertTrue("expecting non-empty domain list", r.Domains != null && r.Domains.size()>0);
		Log.debug(LOGTAG, "available domains:");
		for ( GetAvailableDomainsResponse.Domain d : r.Domains ) {
			Log.debug(LOGTAG, "  " + d.toString());
		}
		// Keeps the first offered domain. Both its id and its name are needed, because T05 builds
		// the full name from the name: run id "3fa9c1" under parent "example.org" gives
		// "d-3fa9c1.example.org".
		UsableDomainId = r.Domains.get(0).Id;
		ParentDomainName = r.Domains.get(0).Name;
		Assert.assertTrue("expected domain id greater than 0", UsableDomainId > 0);
	}

	@Test
	public void T04_createSubDomain_alreadyExisting() {
		Log.debug(LOGTAG, "called: T04_createSubDomain_alreadyExisting()");
		DnsDomain alreadyRegistered = null;
		// Looks for any existing child of a public shared domain. The break leaves only the inner
		// loop, so the outer loop keeps going and the child found under the last shared domain
		// that has one is used.
		for (DnsDomain d : data.DnsDomains().getPublicSharedDomains() ) {
			for ( DnsDomain d2 : data.DnsDomains().getByParent(d) ) {
				alreadyRegistered = d2;
				break;
			}
		}
		// With no existing subdomain the step returns without any assertion, so it passes.
		if ( null == alreadyRegistered ){
			Log.debug(LOGTAG, "WARNING: unable to run test T04_createSubDomain_alreadyExisting because there seems to be no registered domain yet");
			return;
		}
		CreateSubDomainRequest request = new CreateSubDomainRequest();
		request.SessionId = sessionId;
		request.SharedParentDomainId = alreadyRegistered.getParent().Id;
		request.SubDomainName = alreadyRegistered.getLabel();
		ApiResponseMessage r = doPost(BASE_PATH + "/create-subdomain/", request, ApiResponseMessage.class);
		// Asks to create the same label again under the same parent and expects status 500 in the
		// returned message.
		Assert.assertEquals("expected return status 500", 500, r.getStatus());
	}
	
	@Test
	public void T05_createSubDomain() {
		Log.debug(LOGTAG, "called: T05_createSubDomain()");
		CreateSubDomainRequest request = new CreateSubDomainRequest();
		request.SessionId = sessionId;
		request.SharedParentDomainId = UsableDomainId;
		request.SubDomainName = "d-" + runId;
		// Computed locally so findCreatedDomain can match the new domain by its full name in the
		// domain list.
		CreatedDomainFullName = request.SubDomainName + "." + ParentDomainName;
		GenericResponse r = doPost(BASE_PATH + "/create-subdomain/", request, GenericResponse.class);
		Assert.assertTrue(r.Success);
		
		// Before setup is finished, the new subdomain must be listed with the temporary id
		// Integer.MAX_VALUE.
		findCreatedDomain(false);
	}
	
	@Test
	public void T06_chooseEMailAddress() {
		Log.debug(LOGTAG, "called: T06_chooseEMailAddress()");
		ChooseEMailAddressRequest request = new ChooseEMailAddressRequest();
		request.SessionId = sessionId;
		request.DomainId = CreatedSubDomainId;
		// The chained assignment keeps the local part so the address lookups can match it later.
		request.LocalPart = CreatedMailLocalPart = "localpart-" + runId;
		GenericResponse r = doPost(BASE_PATH + "/choose-email-address/", request, GenericResponse.class);
		Assert.assertTrue(r.Success);
		
		// The chosen address must already be listed, but with the temporary id, before setup is
		// finished.
		findRegisteredEMailAddress(false);
		
		CreatedUserName = CreatedMailLocalPart + "@" + CreatedDomainFullName;
	}
	
	@Test
	public void T07_getRegisteredEMailAddresses() {
		Log.debug(LOGTAG, "called: T07_getRegisteredEMailAddresses()");
		GetRegisteredEMailAddressesRequest request = new GetRegisteredEMailAddressesRequest();
		request.SessionId = sessionId;
		request.DomainId = CreatedSubDomainId;
		// Queries addresses of the subdomain id found in T05, which is still the temporary id at
		// this point.
		GetRegisteredEMailAddressesResponse r = doPost(BASE_PATH + "/get-registered-email-addresses/", request, GetRegisteredEMailAddressesResponse.class);
		Assert.assertTrue(r.Success);
		Assert.assertTrue("empty list of email addresses returned", r.Addresses.size()>0);
	}
	
	@Test
	public void T08_setAccountDetails() {
		Log.debug(LOGTAG, "called: T08_setAccountDetails()");
		SetAccountDetailsRequestOnboarding request = new SetAccountDetailsRequestOnboarding();
		request.AccountPassword = "pw-" + runId;
		request.CustomerCompanyName = "company-temp2-" + runId;
		request.CustomerFirstName = "firstName-" + runId;
		request.CustomerLastName = "lastName-" + runId;
		request.CustomerTitle = "title-" + runId;
		request.CustomerJobTitle = "jobTitle-" + runId;
		request.SessionId = sessionId;
		GenericResponse r = doPost(BASE_PATH + "/account-details/", request, GenericResponse.class);
		Assert.assertTrue(r.Success);
	}
	
	@Test
	public void T09_changeEmailNamingRule() {
		SelectEMailNamingRuleRequest request = new SelectEMailNamingRuleRequest();
		request.SessionId = sessionId;
		// The rule string is sent unchanged; only the success flag is checked.
		request.EMailNamingRule = "abc@def.xy";
		GenericResponse response = doPost(BASE_PATH + "/email-naming-rule", request, GenericResponse.class);
		Assert.assertTrue(response.Success);
	}
	
	@Test
	public void T10_checkExternalDomainsAvailable() {
		Log.debug(LOGTAG, "called: T10_checkExternalDomainsAvailable()");
		CheckExternalDomainsAvailableRequest request = new CheckExternalDomainsAvailableRequest();
		request.SessionId = sessionId;
		request.DomainNamesToCheck.add(EXT_DOMAIN_A);
		request.DomainNamesToCheck.add(EXT_DOMAIN_B);
		CheckExternalDomainsAvailableResponse response = doPost(BASE_PATH + "/check-external-domains-available", request, CheckExternalDomainsAvailableResponse.class);
		Assert.assertTrue(response.Success);
		// Requires both run-specific names back, not just a non-empty list.
		Assert.assertEquals("both domain names should be available", 2, response.AvailableDomainNames.size());
	}
	
	@Test
	public void T11_useExternalDomain() {
		// Only logs; there is no request or assertion.
		Log.debug(LOGTAG, "called: T11_useExternalDomain()");
	}
	
	@Test
	public void T19_finishAccountSetup() {
		Log.debug(LOGTAG, "called: T19_finishAccountSetup()");
		SessionedRequest request = new SessionedRequest(sessionId);
		// After this call, T20 and T21 expect persisted ids in place of the temporary ones.
		GenericResponse r = doPost(BASE_PATH + "/finish-account-setup/", request, GenericResponse.class);
		Assert.assertTrue(r.Success);
	}
	
	@Test
	public void T20_findCreatedDomain() {
		Log.debug(LOGTAG, "called: T20_findCreatedDomain()");
		findCreatedDomain(true);
	}
	
	private void findCreatedDomain(boolean shouldHaveBeenPersisted) {
		Log.debug(LOGTAG, "called: findCreatedDomain(" + shouldHaveBeenPersisted + ")");
		SessionedRequest request = new SessionedRequest(sessionId);
		GetAvailableDomainsResponse response = doPost(BASE_PATH + "/get-available-domains/", request, GetAvailableDomainsResponse.class);
		// Reset first so a missing domain fails the "> 0" assertion instead of reusing the id from
		// an earlier call. If the name is listed twice, the last match wins.
		CreatedSubDomainId = Integer.MIN_VALUE;
		for (GetAvailableDomainsResponse.Domain d : response.Domains) {
			if ( CreatedDomainFullName.equals(d.Name) ) {
				CreatedSubDomainId = d.Id;
			}
		}
		Assert.assertTrue("could not find subdomain which should have been created (id is " + CreatedSubDomainId + ")", CreatedSubDomainId > 0);
		// Persisted means any positive id below Integer.MAX_VALUE; not persisted means exactly
		// Integer.MAX_VALUE.
		if ( shouldHaveBeenPersisted ) {
			Assert.assertTrue("created subdomain should no longer have temporary id", CreatedSubDomainId < Integer.MAX_VALUE);
		} else {
			Assert.assertTrue("created subdomain should have temporary id", CreatedSubDomainId == Integer.MAX_VALUE);
		}
	}
	
	@Test
	public void T21_findRegisteredEMailAddress() {
		Log.debug(LOGTAG, "called: T21_findRegisteredEMailAddress()");
		findRegisteredEMailAddress(true);
	}
	
	public void findRegisteredEMailAddress(boolean shouldHaveBeenPersisted) {
		Log.debug(LOGTAG, "called: findRegisteredEMailAddress()");
		GetRegisteredEMailAddressesRequest request2 = new GetRegisteredEMailAddressesRequest();
		request2.SessionId = sessionId;
		request2.DomainId = CreatedSubDomainId;
		GetRegisteredEMailAddressesResponse r2 = doPost(BASE_PATH + "/get-registered-email-addresses/", request2, GetRegisteredEMailAddressesResponse.class);
		Assert.assertTrue(r2.Success);
		Assert.assertTrue("empty list of email addresses returned", r2.Addresses.size()>0);
		GetRegisteredEMailAddressesResponse.RegisteredEMailAddress newlyRegisteredEMail = null;
		for (GetRegisteredEMailAddressesResponse.RegisteredEMailAddress a : r2.Addresses) {
			// Matches on both the domain id and the local part; StringUtils.equals also compares
			// null local parts without throwing.
			if (a.DomainId == CreatedSubDomainId && StringUtils.equals(a.LocalPart, CreatedMailLocalPart)) {
				newlyRegisteredEMail = a;
			}
		}
		Assert.assertNotNull("unable to find newly created email address", newlyRegisteredEMail);
		// Uses the same temporary-id convention as findCreatedDomain, applied to the address id.
		if ( shouldHaveBeenPersisted ) {
			Assert.assertTrue("created subdomain should no longer have temporary id", newlyRegisteredEMail.AddressId < Integer.MAX_VALUE);
		} else {
			Assert.assertTrue("created subdomain should have temporary id", newlyRegisteredEMail.AddressId == Integer.MAX_VALUE);
		}
	}	
		
	@Test
	public void T22_getSessionInfo() {
		Log.debug(LOGTAG, "called: T22_getSessionInfo()");
		GetSessionInfoResponse response = accountTests.getSessionInfo(sessionId);
		// Integer.MAX_VALUE is excluded because it would still be a temporary id.
		Assert.assertTrue("Account company id should be persisted id.", response.CompanyId > 0 && response.CompanyId < Integer.MAX_VALUE);
		// The assignment inside the assertion stores the onboarded company that T23 through T98
		// use.
		Assert.assertNotNull("Could not find onboarded company", Company = data.OrgUnits().getById(response.CompanyId));
	}

	@Test
	public void T23_setCompanyDetails() {
		Log.debug(LOGTAG, "called: T23_setCompanyDetails()");
		String newName = "company-" + runId;
		adminTests.setCompanyDetails(
				sessionId,
				Company.Id,
				newName,
				"companyDsc-" + runId,
				"enr-" + runId,
				"postalAddr-" + runId
				);
		// Reloads the company from the store so getShortName reflects the change made through the
		// API rather than the object cached since T22.
		data.getDataStore().getOrCreatePersistenceManager().refresh(Company);
		Assert.assertEquals("expected changed company name", newName, Company.getShortName());
	}

	@Test
	public void T24_getCompanyDetails() {
		Log.debug(LOGTAG, "called: T24_getCompanyDetails()");
		GetCompanyDetailsResponse response = adminTests.getCompanyDetails(sessionId, Company.Id);
		Assert.assertEquals("company name mismatch", response.CompanyDetails.Name, Company.getShortName());
	}

	@Test
	public void T25_getAccountList() {
		Log.debug(LOGTAG, "called: T25_getAccountList()");
		List<AccountInfo> accounts = adminTests.getAccountList(sessionId, Company.Id).Accounts;
		Assert.assertNotNull("result account list is null", accounts);
		// Right after onboarding, the company must hold exactly one account: the onboarded user
		// from T06.
		Assert.assertTrue("expected one account in company", accounts.size() == 1);
		AccountInfo theOnlyAccount = accounts.get(0);
		Assert.assertEquals("Unexpected account username", CreatedUserName, theOnlyAccount.UserName);
	}

	@Test
	public void T26_createAccount_noInvite() {
		Log.debug(LOGTAG, "called: T26_createAccount_noInvite()");
		// Counts every account in the system, not only this company's, and the later check only
		// requires growth, not an exact increase of one.
		int oldAccountCount = data.UserAccounts().getAll().size();
		Assert.assertNotNull("domain created in onboarding not found", data.DnsDomains().getById(CreatedSubDomainId));
		String identifier = "created-user-" + runId;
		// Differs from T27 only in the second phone number, the fourteenth argument (false here,
		// true there) and the null invite address, and the two steps check different resulting
		// account states.
		adminTests.createAccount(
				sessionId,
				Company.Id,
				true,
				identifier,
				"last2",
				identifier,
				identifier,
				identifier,
				identifier,
				CreatedSubDomainId,
				"0123456789",
				"0987654321",
				true,
				false,
				null,
				true
				);
		int newAccountCount = data.UserAccounts().getAll().size();
		Assert.assertTrue("expected one more account in system after cerateAccount()", newAccountCount > oldAccountCount);

		// The expected user name is built from the identifier and the full domain name read back
		// from the store, then looked up directly.
		CreatedUserName2 = identifier + "@" + data.DnsDomains().getById(CreatedSubDomainId).getFullName();
		UserAccount newUser = data.UserAccounts().getByUserName(CreatedUserName2);
		Assert.assertNotNull("user with name '" + CreatedUserName2 + "' not found", newUser);
		Assert.assertEquals("unexpected account state of new user", AccountState.ActiveTemporaryPassword, newUser.getAccountState());
	}

	@Test
	public void T27_createAccountAndInvite() {
		Log.debug(LOGTAG, "called: T27_createAccountAndInvite()");
		int oldAccountCount = data.UserAccounts().getAll().size();
		Assert.assertNotNull("domain created in onboarding not found", data.DnsDomains().getById(CreatedSubDomainId));
		String identifier = "invited-user-" + runId;
		adminTests.createAccount(
				sessionId,
				Company.Id,
				true,
				identifier,
				"last2",
				identifier,
				identifier,
				identifier,
				identifier,
				CreatedSubDomainId,
				"0123456789",
				"0123456789",
				true,
				true,
				"invitee@mail.example",
				true
				);
		int newAccountCount = data.UserAccounts().getAll().size();
		Assert.assertTrue("expected one more account in system after cerateAccount()", newAccountCount > oldAccountCount);

		InvitedUserName = identifier + "@" + data.DnsDomains().getById(CreatedSubDomainId).getFullName();
		UserAccount newUser = data.UserAccounts().getByUserName(InvitedUserName);
		Assert.assertNotNull("user with name '" + InvitedUserName + "' not found", newUser);
		Assert.assertEquals("unexpected account state of new user", AccountState.Invited, newUser.getAccountState());
	}

	@Test
	public void T28_checkAccountList() {
		Log.debug(LOGTAG, "called: T28_checkAccountList()");
		GetAccountListResponse response = adminTests.getAccountList(sessionId, Company.Id);
		Assert.assertNotNull("result account list is null", response.Accounts);
		// Expects exactly three accounts: the onboarded user and the two created in T26 and T27,
		// each of them flagged as company admin.
		Assert.assertEquals("number of accounts in company", 3, response.Accounts.size());
		// Keyed by user name so each of the three expected names can be checked regardless of list
		// order.
		HashMap<String, AccountInfo> accountsByUserName = new HashMap<String, AccountInfo>();
		for (AccountInfo a : response.Accounts) {
			accountsByUserName.put(a.UserName, a);
			Assert.assertTrue("wrong admin state for " + a, a.IsCompanyAdmin);
		}
		Assert.assertTrue("initial onboarding account not returned", accountsByUserName.containsKey(CreatedUserName));
		Assert.assertTrue("second account not returned", accountsByUserName.containsKey(CreatedUserName2));
		Assert.assertTrue("third account not returned", accountsByUserName.containsKey(InvitedUserName));
	}

	@Test
	public void T98_revokeTwoAdmins() {
		Log.debug(LOGTAG, "called: T98_revokeTwoAdmins()");
		// Fetches each account through the details endpoint, clears its admin flag and sends the
		// whole AccountInfo back through updateAccount.
		for ( String name : new String[]{CreatedUserName2, InvitedUserName} ) {
			UserAccount o = data.UserAccounts().getByUserName(name);
			AccountInfo a = getAccountInfo(o.Id);
			a.IsCompanyAdmin = false;
			adminTests.updateAccount(sessionId, a, true);
		}
		// Evicts cached objects so the admin relation is read from the current store state. Only
		// the onboarded user should then remain admin.
		data.getDataStore().getOrCreatePersistenceManager().evictAll();
		Set<Integer> admins = data.Relations().CompanyAdmin.getAdminIdsFor(Company);
		Assert.assertEquals("number of company admins", 1, admins.size());
	}

	@Test
	public void T99_revokeAdminState() {
		Log.debug(LOGTAG, "called: T99_revokeAdminState()");
		UserAccount account = null;
		OrgUnit company = null;
		ObjectRelationGetter.CompanyAdminRelationGetter adminRelation = data.Relations().CompanyAdmin;
		// Scans every account in the store and takes the first one that is admin of its org unit,
		// which need not belong to this run. company is reset for each non-match, so it is
		// non-null after the loop only together with a found account.
		for ( UserAccount a : data.UserAccounts().getAll() ) {
			company = data.Relations().OrgUnitStructure.getOrgUnit(a);
			if ( company != null ) {
				if ( adminRelation.isAdminOf(a, company.Id) ) {
					account = a;
					break;
				}
			}
			company = null;
		}
		Assert.assertNotNull("no suitable account found for this test", account);
		Assert.assertNotNull("no suitable company found for this test", company);
		
		// Removes the relation directly through the relation getter, without any API call.
		adminRelation.removeAdminOf(account, company);
		Assert.assertTrue(account + " should no longer be admin of " + company, !adminRelation.isAdminOf(account, company.Id));
	}

	private AccountInfo getAccountInfo(int id) {
		Log.debug(LOGTAG, "called: getAccountInfo()");
		// Asserts that the details endpoint returned the account whose id was asked for, so the
		// caller edits the right record.
		GetAccountDetailsResponse response = adminTests.getAccountDetails(sessionId, id);
		Assert.assertNotNull("AccountInfo object from getAccountDetails()", response.Account);
		Assert.assertEquals("account id returned from getAccountDetails()", id, response.Account.Id);
		return response.Account;
	}

	
	// returns generated user name
	String createNewAccount() {
		// Replays the onboarding steps up to T20 without the existing-domain, email naming-rule
		// and external-domain steps, leaving the static fields set for a finished account. The
		// returned name is the one built in T06.
		Log.debug(LOGTAG, "called: createNewAccount()");
		
		T00_activateAccount();
		T01_startCheckMobileNumber();
		T02_finishCheckMobileNumber();
		T03_getAvailableDomains();
		T05_createSubDomain();
		T06_chooseEMailAddress();
		T07_getRegisteredEMailAddresses();
		T08_setAccountDetails();
		T19_finishAccountSetup();
		T20_findCreatedDomain();
		
		return CreatedUserName;
	}
	
}
