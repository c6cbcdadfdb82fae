/*
 * Runs the onboarding REST flow end to end against a running API and checks each step. It uses
 * `doPost` from the parent class and also reads or seeds `ApiController.data` directly. The
 * numbered test methods form one ordered chain: the session id, domain ids, the company and user
 * names are kept in static fields, and later steps read what earlier ones wrote. The chain runs
 * either under JUnit, where `NAME_ASCENDING` keeps the numeric order, or through `run()`, which
 * the `onboarding` CLI command starts on one or more threads. Because the fields are static, every
 * instance and thread reads and writes the same values.
 */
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
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Tests for the REST services of the onboarding controller.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnboardingTests extends JerseyAPITest implements Runnable {
	
	private static final String LOGTAG = OnboardingTests.class.getSimpleName();
	
	/**
	 * This is the base path for the REST services provided by the OnboardingController. It is not checked to the JAXRS
	 * annotations in the class which means it is possible to forget to adjust this value on changes. On the other hand
	 * this value is used in a lot of test case needs so for this reason and for easier readability we put the
	 * information here at one place.
	 */
	private final static String BASE_PATH = "/rest/onboarding";
	
	/**
	 * Six leading characters of a random UUID, fixed once per class load and shared by all
	 * threads. It is appended to every name the tests create so that repeated runs do not collide
	 * with data from earlier runs.
	 */
	private static final String runId = UUID.randomUUID().toString().substring(0, 6);
	
	/**
	 * External domain names made unique by `runId`, so `T10_checkExternalDomainsAvailable` can
	 * expect both to be unregistered.
	 */
	private static final String EXT_DOMAIN_A = "a-zoubqzb4mjfcmeqrrk6-" + runId + ".de";
	private static final String EXT_DOMAIN_B = "b-zoubqzb4mjfcmeqrrk6-" + runId + ".de";
	
	/**
	 * The same repository the API controller uses in this process, so tests can seed records such
	 * as activation codes and read back what the REST calls stored.
	 */
	private final static DirectoryData data = ApiController.data;
	
	/**
	 * Helpers for admin and account endpoints; their methods take the onboarding `sessionId`
	 * explicitly.
	 */
	private final static AdminTests adminTests = new AdminTests();
	private final static AccountTests accountTests = new AccountTests();
	
	/**
	 * Session returned by `T00_activateAccount`; every later request authenticates with it.
	 */
	private static String sessionId;
	
	/**
	 * Id of the first shared parent domain offered by `T03_getAvailableDomains`; used as parent in
	 * `T05_createSubDomain`.
	 */
	private static int UsableDomainId;
	/**
	 * Id of the subdomain created in `T05_createSubDomain`, set by `findCreatedDomain`. It equals
	 * `Integer.MAX_VALUE` while the domain is still temporary and a smaller positive id once
	 * onboarding is finished.
	 */
	public static int CreatedSubDomainId;
	
	/**
	 * Company the onboarded account belongs to, loaded in `T22_getSessionInfo` and used by all
	 * company and admin tests after it.
	 */
	private static OrgUnit Company;
	
	/**
	 * Local part chosen in `T06_chooseEMailAddress`, matched again by
	 * `findRegisteredEMailAddress`.
	 */
	private static String CreatedMailLocalPart;
	private static String ParentDomainName;
	private static String CreatedDomainFullName;

	/**
	 * User name of the onboarded account, local part plus "@" plus the created subdomain's full
	 * name; it is the value `createNewAccount` returns.
	 */
	public static String CreatedUserName;
	/**
	 * Names of the accounts created by T26 and T27, checked in T28 and demoted again in T98.
	 */
	private static String CreatedUserName2;
	private static String InvitedUserName;
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// TEST ENTRY BLOCK
	//
	
	public OnboardingTests() {
		// Runs the parent set-up in the constructor so that instances built for the CLI thread
		// path are ready before `run()` sends requests. An exception is only printed, and
		// construction continues.
		Log.debug(LOGTAG, "called: OnboardingTests()");
		try {
			super.setUp();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@CLIDevCommand(description = "run all onboarding controller tests (only works with API on localhost)")
	public static void onboarding(@CLIDevName("threadCount") Integer threadCount) {
		Log.debug(LOGTAG, "called: onboarding(" + threadCount + ")");
		// A missing argument means a single thread.
		if (threadCount == null) {
			threadCount = 1;
		}
		Log.debug(LOGTAG, "  ======== running onboarding tests in " + threadCount + " threads");
		ArrayList<Thread> threads = new ArrayList<Thread>();
		// Each thread gets its own instance, but they all share the static fields and `runId`.
		for (int i = 0; i < threadCount; i++) {
			Thread thread = new Thread(new OnboardingTests());
			threads.add(thread);
			thread.start();
		}
		// Joins threads in start order and removes each one after its join. The removal also
		// happens when a join is interrupted, so the loop always ends after one pass per thread.
		while (threads.size() > 0) {
			try {
				threads.get(0).join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			threads.remove(0);
		}
	}
	
	@Override
	public void run() {
		Log.debug(LOGTAG, "");
		Log.debug(LOGTAG, "called: run()");
		Log.debug(LOGTAG, "starting runId=" + runId);
		Log.debug(LOGTAG, "");
		
		// Order matters: each step depends on static fields set by earlier steps. Any failed
		// assertion throws, which ends the chain before the success line is printed.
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
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// TEST BLOCK 1 / BASIC ACCOUNT ONBOARDING
	//
	
	/**
	 * POST /rest/onboarding/activate-account/{activationCode}
	 */
	@Test
	public void T00_activateAccount() {
		Log.debug(LOGTAG, "called: T00_activateAccount()");
		// Seeds an activation code straight into the repository and commits it, so the REST
		// service can find it by its random code.
		ActivationCode activationCode = data.ActivationCodes().save(new ActivationCode(//
				UUID.randomUUID().toString(),//
				1,//
				new ActivationCode.ExtensionData(//
						"title-temp-" + runId,//
						"firstName-temp-" + runId,//
						"lastName-temp-" + runId,//
						"company-temp-" + runId,//
						"email-" + runId,//
						"mobile-" + runId,//
						"aux1-" + runId,//
						"aux2-" + runId),//
				null,//
				0));
		data.getDataStore().commit();
		
		ActivateAccountResponse response = //
				super.doPost(BASE_PATH + "/activate-account/" + activationCode.Code, ActivateAccountResponse.class);
		
		Assert.assertNotNull("session id is null", response.SessionId);
		Assert.assertNotSame("session id empty", response.SessionId, "");
		// Every later request in the chain uses this session.
		sessionId = response.SessionId;
	}
	
	@Test
	public void T01_startCheckMobileNumber() {
		Log.debug(LOGTAG, "called: T01_startCheckMobileNumber()");
		StartCheckMobileNumberRequest request = new StartCheckMobileNumberRequest();
		request.SessionId = sessionId;
		// Fixed test inputs; the finish step only succeeds if the service accepts validation code
		// "456" for this session.
		request.MobileNumber = "123456789";
		
		GenericResponse response = //
				super.doPost(BASE_PATH + "/start-check-mobile-number/", request, GenericResponse.class, true);
		
		Assert.assertTrue(response.Success);
	}
	
	@Test
	public void T02_finishCheckMobileNumber() {
		Log.debug(LOGTAG, "called: T02_finishCheckMobileNumber()");
		FinishCheckMobileNumberRequest request = new FinishCheckMobileNumberRequest();
		request.SessionId = sessionId;
		request.ValidationCode = "456";
		
		GenericResponse response = //
				super.doPost(BASE_PATH + "/finish-check-mobile-number/", request, GenericResponse.class, true);
		
		Assert.assertTrue(response.Success);
	}
	
	@Test
	public void T03_getAvailableDomains() {
		Log.debug(LOGTAG, "called: T03_getAvailableDomains()");
		SessionedRequest request = new SessionedRequest(sessionId);
		
		GetAvailableDomainsResponse response = //
				super.doPost(BASE_PATH + "/get-available-domains/", request, GetAvailableDomainsResponse.class);
		
		Assert.assertTrue(response.Success);
		Assert.assertTrue("expecting non-empty domain list",
				response.Domains != null && response.Domains.size() > 0);
		Log.debug(LOGTAG, "available domains:");
		for (GetAvailableDomainsResponse.Domain domain : response.Domains) {
			Log.debug(LOGTAG, "  " + domain.toString());
		}
		// Takes the first offered domain as parent for `T05_createSubDomain`; its name is later
		// joined with the subdomain label to form `CreatedDomainFullName`.
		UsableDomainId = response.Domains.get(0).Id;
		ParentDomainName = response.Domains.get(0).Name;
		Assert.assertTrue("expected domain id greater than 0", UsableDomainId > 0);
	}
	
	@Test
	public void T04_createSubDomain_alreadyExisting() {
		Log.debug(LOGTAG, "called: T04_createSubDomain_alreadyExisting()");
		DnsDomain existingSubDomainName = null;
		// takes the first subdomain of the last shared parent domain that has any
		for (DnsDomain parentDomain : data.DnsDomains().getPublicSharedDomains()) {
			List<DnsDomain> subDomains = data.DnsDomains().getByParent(parentDomain);
			for (DnsDomain subDomain : subDomains) {
				existingSubDomainName = subDomain;
				break;
			}
		}
		// Returns without asserting when no shared parent has a subdomain, so this check is
		// skipped on an empty repository.
		if (existingSubDomainName == null) {
			Log.debug(LOGTAG,
					"WARNING: unable to run test T04_createSubDomain_alreadyExisting because there "
							+ "seems to be no registered domain yet");
			return;
		}
		
		CreateSubDomainRequest request = new CreateSubDomainRequest();
		request.SessionId = sessionId;
		request.SharedParentDomainId = existingSubDomainName.getParent().Id;
		request.SubDomainName = existingSubDomainName.getLabel();
		
		ApiResponseMessage responseMessage = //
				super.doPost(BASE_PATH + "/create-subdomain/", request, ApiResponseMessage.class);
		
		// Registering a label that already exists under the same parent must be rejected with HTTP
		// status 500.
		Assert.assertEquals("expected return status 500", 500, responseMessage.getStatus());
	}
	
	@Test
	public void T05_createSubDomain() {
		Log.debug(LOGTAG, "called: T05_createSubDomain()");
		CreateSubDomainRequest request = new CreateSubDomainRequest();
		request.SessionId = sessionId;
		request.SharedParentDomainId = UsableDomainId;;
		request.SubDomainName = "d-" + runId;
		// Builds the expected full name, for example label "d-ab12cd" under parent "example.de"
		// gives "d-ab12cd.example.de", which `findCreatedDomain` searches for.
		CreatedDomainFullName = request.SubDomainName + "." + ParentDomainName;
		GenericResponse response = super.doPost(BASE_PATH + "/create-subdomain/", request, GenericResponse.class);
		Assert.assertTrue(response.Success);
		// Before onboarding is finished, the new domain must still be listed with the temporary id
		// `Integer.MAX_VALUE`. This call also sets `CreatedSubDomainId` for the steps that follow.
		findCreatedDomain(false);
	}
	
	@Test
	public void T06_chooseEMailAddress() {
		Log.debug(LOGTAG, "called: T06_chooseEMailAddress()");
		ChooseEMailAddressRequest request = new ChooseEMailAddressRequest();
		request.SessionId = sessionId;
		request.DomainId = CreatedSubDomainId;;
		// The chained assignment records the local part so that `findRegisteredEMailAddress` can
		// match it.
		request.LocalPart = CreatedMailLocalPart = "localpart-" + runId;
		GenericResponse response = super.doPost(BASE_PATH + "/choose-email-address/", request, GenericResponse.class);
		Assert.assertTrue(response.Success);
		findRegisteredEMailAddress(false);
		// For example "localpart-ab12cd@d-ab12cd.example.de"; T25 and T28 expect this exact user
		// name in the company's account list.
		CreatedUserName = CreatedMailLocalPart + "@" + CreatedDomainFullName;
	}
	
	@Test
	public void T07_getRegisteredEMailAddresses() {
		Log.debug(LOGTAG, "called: T07_getRegisteredEMailAddresses()");
		GetRegisteredEMailAddressesRequest request = new GetRegisteredEMailAddressesRequest();
		request.SessionId = sessionId;
		request.DomainId = CreatedSubDomainId;;
		
		GetRegisteredEMailAddressesResponse response = //
				super.doPost(BASE_PATH + "/get-registered-email-addresses/",
						request,
						GetRegisteredEMailAddressesResponse.class);
		
		Assert.assertTrue(response.Success);
		Assert.assertTrue("empty list of email addresses returned", response.Addresses.size() > 0);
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
		
		GenericResponse response = super.doPost(BASE_PATH + "/account-details/", request, GenericResponse.class);
		
		Assert.assertTrue(response.Success);
	}
	
	@Test
	public void T09_changeEmailNamingRule() {
		SelectEMailNamingRuleRequest request = new SelectEMailNamingRuleRequest();
		request.SessionId = sessionId;
		request.EMailNamingRule = "abc@def.xy";
		
		GenericResponse response = //
				super.doPost(BASE_PATH + "/email-naming-rule", request, GenericResponse.class);
		
		Assert.assertTrue(response.Success);
	}
	
	@Test
	public void T10_checkExternalDomainsAvailable() {
		Log.debug(LOGTAG, "called: T10_checkExternalDomainsAvailable()");
		CheckExternalDomainsAvailableRequest request = new CheckExternalDomainsAvailableRequest();
		request.SessionId = sessionId;
		// Both names carry `runId`, so a fresh run should find both of them available.
		request.DomainNamesToCheck.add(EXT_DOMAIN_A);
		request.DomainNamesToCheck.add(EXT_DOMAIN_B);
		
		CheckExternalDomainsAvailableResponse response = //
				super.doPost(BASE_PATH + "/check-external-domains-available",
						request,
						CheckExternalDomainsAvailableResponse.class);
		
		Assert.assertTrue(response.Success);
		Assert.assertEquals("both domain names should be available", 2, response.AvailableDomainNames.size());
	}
	
	@Test
	public void T11_useExternalDomain() {
		Log.debug(LOGTAG, "called: T11_useExternalDomain()");
	}
	
	@Test
	public void T19_finishAccountSetup() {
		Log.debug(LOGTAG, "called: T19_finishAccountSetup()");
		SessionedRequest request = new SessionedRequest(sessionId);
		
		// Finishing the setup is what turns temporary ids into persisted ones; T20 and T21 check
		// this.
		GenericResponse response = super.doPost(BASE_PATH + "/finish-account-setup/", request, GenericResponse.class);
		
		Assert.assertTrue(response.Success);
	}
	
	@Test
	public void T20_findCreatedDomain() {
		Log.debug(LOGTAG, "called: T20_findCreatedDomain()");
		findCreatedDomain(true);
	}
	
	/**
	 * Finds the created subdomain by full name in the offered domains and stores its id. With
	 * `persisted` false the id must be exactly `Integer.MAX_VALUE` (temporary); with true it must
	 * be between 0 and `Integer.MAX_VALUE`, both exclusive.
	 */
	private void findCreatedDomain(boolean persisted) {
		Log.debug(LOGTAG, "called: findCreatedDomain(" + persisted + ")");
		SessionedRequest request = new SessionedRequest(sessionId);
		GetAvailableDomainsResponse response = super.doPost(BASE_PATH + "/get-available-domains/",
				request,
				GetAvailableDomainsResponse.class);
		
		// Sentinel value: if no domain matches, the `> 0` assertion fails. If several domains
		// match, the last match wins.
		CreatedSubDomainId = Integer.MIN_VALUE;
		for (GetAvailableDomainsResponse.Domain domain : response.Domains) {
			if (CreatedDomainFullName.equals(domain.Name)) {
				CreatedSubDomainId = domain.Id;
			}
		}
		Assert.assertTrue("could not find subdomain which should have been created (id is "
				+ CreatedSubDomainId
				+ ")", CreatedSubDomainId > 0);
		if (persisted) {
			Assert.assertTrue("created subdomain should no longer have temporary id", //
					CreatedSubDomainId < Integer.MAX_VALUE);
		}
		else {
			Assert.assertTrue("created subdomain should have temporary id",
					CreatedSubDomainId == Integer.MAX_VALUE);
		}
	}
	
	@Test
	public void T21_findRegisteredEMailAddress() {
		Log.debug(LOGTAG, "called: T21_findRegisteredEMailAddress()");
		findRegisteredEMailAddress(true);
	}
	
	/**
	 * Looks up the address chosen in T06 among the addresses of `CreatedSubDomainId`, matching
	 * both domain id and local part. With `persisted` false the `AddressId` must be
	 * `Integer.MAX_VALUE`; with true it must be lower.
	 */
	public void findRegisteredEMailAddress(boolean persisted) {
		Log.debug(LOGTAG, "called: findRegisteredEMailAddress()");
		GetRegisteredEMailAddressesRequest request = new GetRegisteredEMailAddressesRequest();
		request.SessionId = sessionId;
		// Relies on `CreatedSubDomainId` from the latest `findCreatedDomain` call.
		request.DomainId = CreatedSubDomainId;;
		GetRegisteredEMailAddressesResponse response = //
				super.doPost(BASE_PATH + "/get-registered-email-addresses/", request, GetRegisteredEMailAddressesResponse.class);
		
		Assert.assertTrue(response.Success);
		Assert.assertTrue("empty list of email addresses returned", response.Addresses.size() > 0);
		GetRegisteredEMailAddressesResponse.RegisteredEMailAddress createdEMail = null;
		for (GetRegisteredEMailAddressesResponse.RegisteredEMailAddress emailAddress : response.Addresses) {
			// `StringUtils.equals` also handles a null local part without throwing.
			if (    emailAddress.DomainId == CreatedSubDomainId//
					&& StringUtils.equals(emailAddress.LocalPart, CreatedMailLocalPart)) {
				createdEMail = emailAddress;
			}
		}
		Assert.assertNotNull("unable to find newly created email address", createdEMail);
		if (persisted) {
			Assert.assertTrue("created subdomain should no longer have temporary id", //
					createdEMail.AddressId < Integer.MAX_VALUE);
		}
		else {
			Assert.assertTrue("created subdomain should have temporary id",
					createdEMail.AddressId == Integer.MAX_VALUE);
		}
	}
	
	@Test
	public void T22_getSessionInfo() {
		Log.debug(LOGTAG, "called: T22_getSessionInfo()");
		GetSessionInfoResponse response = accountTests.getSessionInfo(sessionId);

		// A real company id is positive and below the temporary marker `Integer.MAX_VALUE`.
		Assert.assertTrue("Account company id should be persisted id.",
				response.CompanyId > 0 && response.CompanyId < Integer.MAX_VALUE);
		// Loads the company from the repository so later tests can use its id and compare its
		// stored fields.
		Company = data.OrgUnits().getById(response.CompanyId);
		Assert.assertNotNull("Could not find onboarded company", Company);
	}
	
	@Test
	public void T23_setCompanyDetails() {
		Log.debug(LOGTAG, "called: T23_setCompanyDetails()");
		String CompanyName = "company-" + runId;
		adminTests.setCompanyDetails(sessionId, Company.Id, CompanyName, "companyDsc-" + runId, "enr-" + runId, "postalAddr-" + runId);
		// Reloads the cached company object so the name changed through the REST call is visible
		// in `getShortName()`.
		data.getDataStore().getOrCreatePersistenceManager().refresh(Company);
		Assert.assertEquals("expected changed company name", CompanyName, Company.getShortName());
	}
	
	@Test
	public void T24_getCompanyDetails() {
		Log.debug(LOGTAG, "called: T24_getCompanyDetails()");
		// Compares the REST view of the company with the repository view refreshed in T23.
		Assert.assertEquals("company name mismatch",
				adminTests.getCompanyDetails(sessionId, Company.Id).CompanyDetails.Name, Company.getShortName());
	}
	
	@Test
	public void T25_getAccountList() {
		Log.debug(LOGTAG, "called: T25_getAccountList()");
		GetAccountListResponse response = adminTests.getAccountList(sessionId, Company.Id);

		List<AccountInfo> accounts = response.Accounts;
		Assert.assertNotNull("result account list is null", accounts);
		// At this point only the onboarded account exists in the company; T26 and T27 add more.
		Assert.assertTrue("expected one account in company", accounts.size() == 1);
		AccountInfo account = accounts.get(0);
		Assert.assertEquals("Unexpected account username", CreatedUserName, account.UserName);
	}
	
	@Test
	public void T26_createAccount_noInvite() {
		Log.debug(LOGTAG, "called: T26_createAccount_noInvite()");
		// Counts all accounts before creating one, so the check below only needs the count to
		// grow.
		int userCount = data.UserAccounts().getAll().size();
		DnsDomain existingDomain = data.DnsDomains().getById(CreatedSubDomainId);
		Assert.assertNotNull("domain created in onboarding not found", existingDomain);
		String userLabel = "created-user-" + runId;
		adminTests.createAccount(sessionId,// sessionId
				Company.Id,// companyId
				true,// active
				userLabel,// userName
				"last2",// lastName
				userLabel,// firstName
				userLabel,// title,
				userLabel,// externalId
				userLabel,// jobTitel
				CreatedSubDomainId,// domainId
				"0123456789",// phoneNumber
				"0987654321",// fax
				true,// onboarding
				false,// sendInvite
				null,// inviteEMail
				true);// isCompanyAdmin
		Assert.assertTrue("expected one more account in system after cerateAccount()",
				data.UserAccounts().getAll().size() > userCount);
		// User names are formed as label "@" subdomain full name; the account is looked up by that
		// name.
		CreatedUserName2 = userLabel + "@" + data.DnsDomains().getById(CreatedSubDomainId).getFullName();
		UserAccount createdAccount = data.UserAccounts().getByUserName(CreatedUserName2);
		Assert.assertNotNull("user with name '" + CreatedUserName2 + "' not found", createdAccount);
		// Without an invite, the new account starts active but with a temporary password.
		Assert.assertEquals("unexpected account state of new user", AccountState.ActiveTemporaryPassword, createdAccount.getAccountState());
	}
	
	@Test
	public void T27_createAccountAndInvite() {
		Log.debug(LOGTAG, "called: T27_createAccountAndInvite()");
		int userCount = data.UserAccounts().getAll().size();
		DnsDomain existingDomain = data.DnsDomains().getById(CreatedSubDomainId);
		Assert.assertNotNull("domain created in onboarding not found", existingDomain);
		String userLabel = "invited-user-" + runId;
		adminTests.createAccount(sessionId,// sessionId
				Company.Id,// companyId
				true,// active
				userLabel,// userName
				"last2",// lastName
				userLabel,// firstName
				userLabel,// title,
				userLabel,// externalId
				userLabel,// jobTitel
				CreatedSubDomainId,// domainId
				"0123456789",// phoneNumber
				"0123456789",// fax
				true,// onboarding
				true,// sendInvite
				"invitee@mailhost.example",// inviteEMail
				true);// isCompanyAdmin
		Assert.assertTrue("expected one more account in system after cerateAccount()",
				data.UserAccounts().getAll().size() > userCount);
		// Same naming scheme as in T26; with `sendInvite` true, the account's state must be
		// `Invited`.
		InvitedUserName = userLabel + "@" + data.DnsDomains().getById(CreatedSubDomainId).getFullName();
		UserAccount createdAccount = data.UserAccounts().getByUserName(InvitedUserName);
		Assert.assertNotNull("user with name '" + InvitedUserName + "' not found", createdAccount);
		Assert.assertEquals("unexpected account state of new user", AccountState.Invited, createdAccount.getAccountState());
	}
	
	@Test
	public void T28_checkAccountList() {
		Log.debug(LOGTAG, "called: T28_checkAccountList()");
		GetAccountListResponse response = adminTests.getAccountList(sessionId, Company.Id);
		List<AccountInfo> accounts = response.Accounts;
		Assert.assertNotNull("result account list is null", accounts);
		// Three accounts are expected: the onboarded one plus those from T26 and T27. All must be
		// company admins, since both new ones were created with `isCompanyAdmin` true.
		Assert.assertEquals("number of accounts in company", 3, accounts.size());
		HashMap<String, AccountInfo> map = new HashMap<>();
		for (AccountInfo ai : accounts) {
			// Keys the accounts by user name so each expected name can be checked regardless of
			// list order.
			map.put(ai.UserName, ai);
			Assert.assertTrue("wrong admin state for " + ai, ai.IsCompanyAdmin);
		}
		Assert.assertTrue("initial onboarding account not returned", map.containsKey(CreatedUserName));
		Assert.assertTrue("second account not returned", map.containsKey(CreatedUserName2));
		Assert.assertTrue("third account not returned", map.containsKey(InvitedUserName));
	}
	
	@Test
	public void T98_revokeTwoAdmins() {
		Log.debug(LOGTAG, "called: T98_revokeTwoAdmins()");
		// Demotes the two accounts added in T26 and T27, leaving only the onboarded account as
		// admin.
		String accountNames[] = {CreatedUserName2, InvitedUserName};
		for (String accountName : accountNames) {
			UserAccount account = data.UserAccounts().getByUserName(accountName);
			// Fetches the current REST view of the account and sends it back with only the admin
			// flag changed.
			AccountInfo ai = getAccountInfo(account.Id);
			ai.IsCompanyAdmin = false;
			adminTests.updateAccount(sessionId, ai, true);
		}
		// Discards cached persistent objects so the admin relation count below is read afresh.
		data.getDataStore().getOrCreatePersistenceManager().evictAll();
		Assert.assertEquals("number of company admins", 1,
				data.Relations().CompanyAdmin.getAdminIdsFor(Company).size());
	}
	
	@Test
	public void T99_revokeAdminState() {
		Log.debug(LOGTAG, "called: T99_revokeAdminState()");
		// find some user who is company admin of some company
		UserAccount foundAccount = null;
		OrgUnit foundCompany = null;
		ObjectRelationGetter.CompanyAdminRelationGetter cag = data.Relations().CompanyAdmin;
		// Walks all accounts and stops at the first one that is admin of its own org unit.
		for (UserAccount account : data.UserAccounts().getAll()) {
			foundCompany = data.Relations().OrgUnitStructure.getOrgUnit(account);
			if (foundCompany != null && cag.isAdminOf(account, foundCompany.Id)) {
				// found company admin account in some company
				foundAccount = account;
				break;
			}
			// Resets the company so that `foundCompany` is null after the loop when no admin
			// account is found.
			foundCompany = null;
		}
		Assert.assertNotNull("no suitable account found for this test", foundAccount);
		Assert.assertNotNull("no suitable company found for this test", foundCompany);
		// Changes the relation directly through the repository getter, not through REST, then
		// checks that the getter reports the change.
		cag.removeAdminOf(foundAccount, foundCompany);
		Assert.assertTrue(foundAccount + " should no longer be admin of " + foundCompany, ! cag.isAdminOf(foundAccount, foundCompany.Id));
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////
	// HELPER METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * @param accountId
	 * @return AccountInfo for account with id accountId.
	 */
	private AccountInfo getAccountInfo(int accountId) {
		Log.debug(LOGTAG, "called: getAccountInfo()");
		// Asserts that the response holds an account with the requested id before returning it, so
		// callers can edit and resend it.
		GetAccountDetailsResponse gadr = adminTests.getAccountDetails(sessionId, accountId);

		Assert.assertNotNull("AccountInfo object from getAccountDetails()", gadr.Account);
		Assert.assertEquals("account id returned from getAccountDetails()", accountId, gadr.Account.Id);
		return gadr.Account;
	}

	/**
	 * Creates a new account through onboarding and returns its name.
	 * The account exists on the session sessionId.
	 * @return Name of created account.
	 */
	String createNewAccount() {
		// Replays the core onboarding steps on the shared static fields. This overwrites
		// `sessionId`, the domain ids and `CreatedUserName` for any other user of this class.
		Log.debug(LOGTAG, "called: createNewAccount()");
		T00_activateAccount();
		T01_startCheckMobileNumber();
		T02_finishCheckMobileNumber();
		T03_getAvailableDomains();
		// `T04_createSubDomain_alreadyExisting` and the external-domain steps are also left out;
		// only the steps needed to end with a finished, persisted account are run.
		T05_createSubDomain();
		T06_chooseEMailAddress();
		T07_getRegisteredEMailAddresses();
		T08_setAccountDetails();
		// do not execute T09_...
		T19_finishAccountSetup();
		T20_findCreatedDomain();
		return CreatedUserName;
	}
}
