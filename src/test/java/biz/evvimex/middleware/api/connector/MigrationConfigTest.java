/*
 * Tests the migration config endpoints through the post helpers of ConnectorTestBase.
 * configureTargets stores a set of target systems, and the list and check calls read them back
 * with an auth token. Resubmitting every target with a wrong password must leave the entry stored
 * earlier untouched. The test checks this directly on the shared DirectoryData singleton, whose
 * stored password still decrypts to the first one. The delete test puts the removed target back in
 * a finally block, so the final check sees every target configured again.
 */
package biz.evvimex.middleware.api.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import biz.evvimex.middleware.core.common.ProvisioningSecurity;
import biz.evvimex.middleware.core.datarepository.DirectoryData;

/** /migration/config: a target system is stored only when its admin login succeeds; check, list and delete */
public class MigrationConfigTest extends ConnectorTestBase {

	/**
	 * Lists the stored configs. The entries asserted below end right after userName, so no
	 * password field follows it in the listing.
	 */
	private String list() {
		return post("migration/config/list", "{\"auth_token\":\"" + authToken() + "\"}");
	}

	/**
	 * Checks the stored configs together. The tests expect a response starting with success while
	 * all targets are configured, and one starting with failure once openidm has been deleted.
	 */
	private String check() {
		return post("migration/config/check", "{\"auth_token\":\"" + authToken() + "\"}");
	}

	@Test
	public void configIsStoredOnlyWhenTheLoginSucceeds() {
		configureTargets("opendj", "openidm", "vncproject", "vncportal", "vncsafe", "vncerp");
		assertTrue(list().contains("{\"type\":\"vncsafe\",\"url\":\"http://127.0.0.1:7070/owncloud\",\"userName\":\"admin\"}"));
		assertTrue(check().startsWith("{\"status\":\"success\""));

		// Every target type is resubmitted with a wrong password. Each attempt must answer
		// failure, and the lines after show for vncsafe that the entry stored before is kept.
		for (final String type : new String[] { "opendj", "openidm", "vncproject", "vncportal", "vncsafe", "vncerp" })
			assertEquals(type, "{\"status\":\"failure\"}", configure(type, url(type), "admin", "wrong"));
		// vncmail is given a bare host address instead of a URL, and an admin mail address as the
		// user name.
		assertEquals("{\"status\":\"failure\"}", configure("vncmail", "127.0.0.1", "admin@vnc.local", "wrong"));
		final DirectoryData data = DirectoryData.SingletonInstance;
		// The repository holds the password in a form that ProvisioningSecurity.decrypt turns back
		// into the one given by configureTargets, not the rejected one.
		assertEquals("adminpass", ProvisioningSecurity.decrypt(data.VncAppAccessConfigs().getByType("vncsafe").getPassword()));
		assertTrue(list().contains("{\"type\":\"vncsafe\",\"url\":\"http://127.0.0.1:7070/owncloud\",\"userName\":\"admin\"}"));
		// the service keeps working with the stored credential, not the rejected one
		assertFalse(data.getZimbra().admin_getAllAccountsDetail().isEmpty());
	}

	@Test
	public void deletedConfigIsGoneFromListAndCheck() {
		configureTargets("opendj", "openidm");
		// Deletion answers plain success. The try/finally restores openidm even when an assertion
		// fails, so the last check can again expect success.
		assertEquals("{\"status\":\"success\"}", post("migration/config/delete/openidm", "{\"auth_token\":\"" + authToken() + "\"}"));
		try {
			assertFalse(list().contains("\"type\":\"openidm\""));
			assertTrue(check().startsWith("{\"status\":\"failure\""));
		} finally {
			configureTargets("openidm");
		}
		assertTrue(check().startsWith("{\"status\":\"success\""));
	}

	@Test
	public void configCallsNeedAValidAuthToken() {
		// A token made from a wrong password and a made-up token give the same 500 body, on the
		// list call and on the store call alike.
		final String error = "{\"status\":500,\"message\":\"Username or password you have entered is incorrect\"}";
		assertEquals(error, post("migration/config/list", "{\"auth_token\":\"" + authToken("wrong") + "\"}"));
		assertEquals(error, post("migration/config", "{\"auth_token\":\"bogus\",\"type\":\"opendj\"}"));
	}
}
