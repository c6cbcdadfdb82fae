package biz.evvimex.middleware.api.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.client.Entity;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import biz.evvimex.middleware.core.datarepository.DirectoryData;

/** /adminIDM/accounts: IDM users provisioned into Zimbra and the target systems of their groups */
public class AdminIDMAccountsTest extends ConnectorTestBase {

	private String account(final String uid, final String sn, final boolean project, final boolean erp) {
		return "{\"auth_token\":\"" + authToken() + "\",\"uid\":\"" + uid + "\",\"sn\":\"" + sn + "\",\"givenName\":\"Ida\",\"displayName\":\"Ida "
				+ sn + "\",\"mail\":\"" + uid + "@vnc.local\",\"alternateMail\":\"admin@vnc.local\",\"password\":\"Secret1234\","
				+ "\"accountStatus\":\"active\",\"groups\":[{\"_id\":\"vncmail\",\"value\":\"true\"},{\"_id\":\"vncproject\",\"value\":\""
				+ project + "\"},{\"_id\":\"vncportal\",\"value\":\"true\"},{\"_id\":\"vncsafe\",\"value\":\"true\"},{\"_id\":\"vncerp\","
				+ "\"value\":\"" + erp + "\"},{\"_id\":\"vnctalk\",\"value\":\"true\"}]}";
	}

	/** the Redmine user with this login, or null */
	private static JsonObject redmineUser(final String login) throws Exception {
		// Asks for up to 100 users with an empty status filter. A login not among them yields
		// null, and the callers' get on that null then throws NullPointerException.
		for (final JsonElement user : json(standIn("GET", "/redmine/users.json?status=&limit=100", null)).getAsJsonArray("users"))
			if (login.equals(user.getAsJsonObject().get("login").getAsString()))
				return user.getAsJsonObject();
		return null;
	}

	private static boolean odooHas(final String login) throws Exception {
		// Reads the login field of all users through execute_kw and searches the raw reply text
		// for "login":"<login>". A failed call yields "" and so false.
		return standIn("POST", "/odoo/jsonrpc", "{\"jsonrpc\":\"2.0\",\"method\":\"call\",\"params\":{\"service\":\"object\",\"method\":"
				+ "\"execute_kw\",\"args\":[\"odoo\",2,\"adminpass\",\"res.users\",\"search_read\",[[]],{\"fields\":[\"login\"]}]}}")
				.contains("\"login\":\"" + login + "\"");
	}

	@Test
	public void accountsAreCreatedUpdatedAndDeletedInTheTargetSystems() throws Exception {
		configureTargets("vncproject", "vncportal", "vncsafe", "vncerp");
		final DirectoryData data = DirectoryData.SingletonInstance;
		final String uid = "idm" + System.nanoTime(), mail = uid + "@vnc.local";

		// The zimbraId returned at creation keys every later update, get-details and delete call.
		final String id = json(post("adminIDM/accounts", account(uid, "Muster", true, false))).get("zimbraId").getAsString();
		assertTrue(data.getZimbra().admin_accountExists(mail));
		// With vncproject true the project user exists with status 1; dropping the group later
		// turns it into 3.
		assertEquals(1, redmineUser(uid).get("status").getAsInt());
		assertTrue(standIn("GET", "/plone/@users/" + mail, null).contains("\"fullname\":\"Ida Muster\""));
		assertTrue(standIn("GET", "/owncloud/ocs/v1.php/cloud/users/" + uid + "?format=json", null).contains("\"statuscode\":100"));
		// vncerp is false at creation, so no ERP user exists yet.
		assertFalse(odooHas(uid));
		// The welcome mail's subject contains VNCproject and its text greets the user by given
		// name.
		assertTrue(mailbox(mail, "Secret1234", "subject:VNCproject").contains("Hello Ida"));

		// details change, vncproject dropped (locked in Redmine), vncerp added (created in Odoo)
		assertEquals("{\"zimbraId\":\"" + id + "\"}", target("adminIDM/accounts/" + id).request()
				.put(Entity.json(account(uid, "Neu", false, true)), String.class));
		assertEquals(3, redmineUser(uid).get("status").getAsInt());
		// an update that leaves the status out keeps it
		assertEquals("{\"zimbraId\":\"" + id + "\"}", target("adminIDM/accounts/" + id).request()
				.put(Entity.json(account(uid, "Neu", false, true).replace("\"accountStatus\":\"active\",", "")), String.class));
		assertTrue(mailbox(mail, "Secret1234", "subject:VNCproject").contains("Hello Ida"));
		assertEquals("Neu", redmineUser(uid).get("lastname").getAsString());
		assertTrue(odooHas(uid));
		// Filtering by zimbraId makes this account the first entry of result.accounts.
		final JsonObject details = json(post("adminIDM/accounts/get-details", "{\"auth_token\":\"" + authToken() + "\",\"zimbraId\":\"" + id
				+ "\"}")).getAsJsonObject("result").getAsJsonArray("accounts").get(0).getAsJsonObject();
		assertEquals("Neu", details.get("sn").getAsString());
		// Still "active" although the last PUT left accountStatus out.
		assertEquals("active", details.get("accountStatus").getAsString());
		// Groups come back in a fixed order, with vnctalk before vncerp, and vncproject reported
		// as "false" rather than left out.
		assertEquals("[{\"_id\":\"vncmail\",\"value\":\"true\"},{\"_id\":\"vncproject\",\"value\":\"false\"},{\"_id\":\"vncportal\",\"value\":\"true\"},"
				+ "{\"_id\":\"vncsafe\",\"value\":\"true\"},{\"_id\":\"vnctalk\",\"value\":\"true\"},{\"_id\":\"vncerp\",\"value\":\"true\"}]",
				details.get("groups").toString());

		assertTrue(post("adminIDM/accounts/delete/" + id, "{\"auth_token\":\"" + authToken() + "\"}").contains("\"Success\":true"));
		assertFalse(data.getZimbra().admin_accountExists(mail));
		// The user lookup now fails, which standIn reports as "".
		assertEquals("", standIn("GET", "/plone/@users/" + mail, null));
		// The statuscode has changed from 100 at creation to 998 after the delete.
		assertTrue(standIn("GET", "/owncloud/ocs/v1.php/cloud/users/" + uid + "?format=json", null).contains("\"statuscode\":998"));
		assertFalse(odooHas(uid));
		assertFalse(post("adminIDM/accounts/get-details", "{\"auth_token\":\"" + authToken() + "\"}").contains("\"uid\":\"" + uid + "\""));
	}

	@Test
	public void accountCallsNeedAValidAuthToken() {
		// Create, update, get-details and delete must all answer this same body when only the
		// token is wrong.
		final String error = "{\"status\":500,\"message\":\"Username or password you have entered is incorrect\"}";
		final String bad = "{\"auth_token\":\"" + authToken("wrong") + "\",\"accountStatus\":\"active\",\"groups\":[]}";
		assertEquals(error, post("adminIDM/accounts", bad));
		assertEquals(error, target("adminIDM/accounts/1").request().put(Entity.json(bad), String.class));
		assertEquals(error, post("adminIDM/accounts/get-details", bad));
		assertEquals(error, post("adminIDM/accounts/delete/1", bad));
	}
}
