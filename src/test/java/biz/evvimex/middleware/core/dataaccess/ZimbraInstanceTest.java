/*
 * Exercises ZimbraInstance's admin and user calls: creating domains and accounts, logging in, and
 * contact, appointment and draft round trips. Before each test, the Zimbra configuration is stored
 * until it succeeds, and a root-user session is put on the thread for admin calls. User tests then
 * replace that session with one for a freshly made account that holds a Zimbra login. After each
 * test, the thread's session is cleared and the program's store is rolled back. Each account gets
 * its own nanoTime-named domain, so tests do not collide.
 */
package biz.evvimex.middleware.core.dataaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.DomainRegistrationType;
import biz.evvimex.middleware.core.model.DomainType;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.FreeBusyState;
import biz.evvimex.zimbraconnector.zimbra.ContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.ContactInfo;
import biz.evvimex.zimbraconnector.zimbraMail.ContactSpec;
import biz.evvimex.zimbraconnector.zimbraMail.MessageInfo;
import biz.evvimex.zimbraconnector.zimbraMail.NewContactAttr;
import biz.evvimex.zimbraconnector.zimbraMail.SearchResponse;

/** ZimbraInstance as DirectoryData builds it from the stored vncmail configuration, against the Zimbra stand-in. */
public class ZimbraInstanceTest extends ServiceTestBase {
	/**
	 * This is static so that configure normally runs only in the first test. It stays false, and
	 * configure is tried again in the next test, while the result does not contain "success".
	 */
	private static boolean configured;
	private DirectoryData data;
	private ZimbraInstance zimbra;

	@Before
	public void configureZimbra() {
		if (!configured)
			configured = configure("vncmail", "127.0.0.1", "admin@vnc.local", "adminpass").contains("success");
		data = DirectoryData.SingletonInstance;
		zimbra = data.getZimbra();
		// admin calls write the audit log in the name of the session's account
		setSession(data.UserAccounts().RootUser(), null);
	}

	@After
	public void endSession() {
		data.clearThreadContext();
		// Undoes whatever the test left uncommitted in the program's own store.
		data.getDataStore().rollback();
	}

	/**
	 * Builds a full session with a random id for the account. With a password, it also logs in to
	 * Zimbra and keeps that Zimbra session, which the user tests set before calling user_ methods.
	 * Passing null leaves ZimbraSession unset, as the admin setup does.
	 */
	private void setSession(final UserAccount account, final String zimbraPassword) {
		final WebServiceSession session = new WebServiceSession(account, UUID.randomUUID(), WebServiceSession.SessionType.Full);
		if (zimbraPassword != null)
			session.ZimbraSession = zimbra.createUserSession(account.getUserName(), zimbraPassword);
		data.setThreadContext(session);
	}

	/** a new domain with one account, created as admin */
	private UserAccount newAccount(final String password) {
		// nanoTime makes a fresh name such as zc123456789.test, so the domain does not clash with
		// domains from earlier tests.
		final String domain = "zc" + System.nanoTime() + ".test";
		// The domain is first stored in the program's directory, and the returned record is then
		// pushed to Zimbra. An account can only be pushed into an existing domain, as
		// adminCreatesDomainAndAccount shows.
		zimbra.admin_createDomain(data.DnsDomains().createDomain(domain, DomainType.Private_Company, DomainRegistrationType.Internal, null, null));
		final UserAccount account = new UserAccount("user@" + domain, password, "Zed", "Core", AccountState.Active);
		// The first push of an account returns true. A later push of the same account returns
		// false and modifies it.
		assertTrue(zimbra.admin_pushUserAccount(account));
		return account;
	}

	private UserAccount loggedInUser() {
		final UserAccount account = newAccount("secret");
		setSession(account, "secret");
		return account;
	}

	@Test
	public void adminCreatesDomainAndAccount() {
		final UserAccount account = newAccount("secret");
		// substring(5) drops the "user@" prefix, leaving the domain name.
		final String domain = account.getUserName().substring(5);
		assertTrue(zimbra.admin_domainExists(domain));
		assertFalse(zimbra.admin_domainExists("missing-" + domain));
		assertEquals(zimbra.admin_getAccountId(account.getUserName(), true), zimbra.admin_getAccountInfoByUserName(account.getUserName(), true).getId());
		// pushed again, the existing account is modified, not created
		account.setDisplayName("Zed Changed");
		assertFalse(zimbra.admin_pushUserAccount(account));
		// Asks for displayName values other than the old "Zed Core", so the first value found must
		// be the new name.
		assertEquals("Zed Changed", zimbra.admin_getAccountAttributeValuesExcept(account.getUserName(), "displayName", "Zed Core").get(0).getValue());
		try {
			// The domain was never created, so the push throws a RuntimeException rather than
			// returning false.
			zimbra.admin_pushUserAccount(new UserAccount("user@missing-" + domain, "pw", "A", "B", AccountState.Active));
			fail("account created in a domain that does not exist");
		} catch (final RuntimeException expected) {
		}
	}

	@Test
	public void userLoginNeedsTheRightPassword() {
		final UserAccount account = newAccount("secret");
		assertNotNull(zimbra.createUserSession(account.getUserName(), "secret").getAuthToken());
		try {
			// A wrong password makes the login throw instead of returning a session.
			zimbra.createUserSession(account.getUserName(), "wrong");
			fail("login with a wrong password");
		} catch (final RuntimeException expected) {
		}
	}

	@Test
	public void contactIsCreatedReadAndFound() {
		loggedInUser();
		final ContactSpec spec = new ContactSpec();
		spec.getA().add(attr("firstName", "Ada"));
		spec.getA().add(attr("lastName", "Lovelace"));
		spec.getA().add(attr("email", "ada@example.org"));
		// The id of the created contact comes back in the response and is used for the read and
		// searches below.
		final String id = zimbra.user_createContact(spec).getCn().getId();

		final ContactInfo read = zimbra.user_getContactById(id).getCn().get(0);
		assertEquals("ada@example.org", value(read, "email"));
		assertEquals("Lovelace", value(read, "lastName"));
		// A search by last name must give exactly this one contact. An unrelated name must give
		// none, and an unknown id gives null instead of throwing.
		assertEquals(Collections.singletonList(id), ids(zimbra.user_searchContacts("Lovelace", false)));
		assertTrue(ids(zimbra.user_searchContacts("Babbage", false)).isEmpty());
		assertNull(zimbra.user_getContactById("999999"));
	}

	@Test
	public void appointmentIsCreatedReadAndSearched() {
		final UserAccount account = loggedInUser();
		// The appointment starts one hour ahead (3600000 ms) and lasts 30 minutes (1800000 ms).
		final long start = System.currentTimeMillis() + 3600000L;
		final String id = zimbra.user_createAppointment(account.getUserName(), null, "Planning", start, start + 1800000L, false, false,
				FreeBusyState.BUSY, ZimbraInstance.InviteStatus.CONFIRMED, "agenda", null, "Planning",
				Arrays.asList("admin@vnc.local"), Collections.<String> emptyList()).getApptId();

		final EventData read = zimbra.user_getAppointment(id, true);
		assertEquals("Planning", read.name);
		// The times are compared in whole seconds. For example, 1000123 ms and 1000000 ms both
		// give 1000, so a difference within the same second does not fail the check.
		assertEquals(start / 1000, read.startTime.getTime() / 1000);
		assertEquals(Collections.singleton("admin@vnc.local"), read.mandatoryAttendees);
		// The search window runs from one minute before the start to two hours after it, which
		// covers the whole appointment. The same window with another name must find nothing.
		final List<EventData> found = zimbra.user_searchAppointments("Planning", null, null, start - 60000L, start + 7200000L, false);
		assertEquals(1, found.size());
		assertEquals(id, found.get(0).zimbraId);
		assertTrue(zimbra.user_searchAppointments("Retro", null, null, start - 60000L, start + 7200000L, false).isEmpty());
	}

	@Test
	public void draftIsSavedAndFound() {
		final UserAccount account = loggedInUser();
		// Only the recipient, subject and body are given. The draft's id is taken from the message
		// in the response.
		final String id = zimbra.user_saveDraft(null, account.getUserName(), null, "ada@example.org", null, null, "Quarterly numbers",
				"see below", null, null, null).getM().getId();

		assertEquals("Quarterly numbers", zimbra.user_getEmail(id, false).getM().getSu());
		// The first hit is cast to MessageInfo, so this query must return message hits.
		assertEquals(id, ((MessageInfo) zimbra.user_searchEmails("subject:\"Quarterly numbers\"", false).getHitOrCOrM().get(0)).getId());
		assertTrue(zimbra.user_searchEmails("subject:\"Annual numbers\"", false).getHitOrCOrM().isEmpty());
	}

	private static NewContactAttr attr(final String name, final String value) {
		final NewContactAttr attr = new NewContactAttr();
		attr.setN(name);
		attr.setValue(value);
		return attr;
	}

	/**
	 * Returns the value of the first attribute with that name, or null when the contact has none.
	 */
	private static String value(final ContactInfo contact, final String name) {
		for (final ContactAttr attr : contact.getA())
			if (name.equals(attr.getN()))
				return attr.getValue();
		return null;
	}

	/**
	 * Every hit is cast to ContactInfo, so a hit of any other type throws ClassCastException.
	 */
	private static List<String> ids(final SearchResponse response) {
		final List<String> ids = new ArrayList<String>();
		for (final Object hit : response.getHitOrCOrM())
			ids.add(((ContactInfo) hit).getId());
		return ids;
	}
}
