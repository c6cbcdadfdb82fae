package biz.evvimex.middleware.api.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.util.Date;

import org.junit.Test;

import com.google.gson.JsonObject;

import biz.evvimex.middleware.core.datarepository.DirectoryData;

/** /migration/user*: users of a target system enrol into the directory through the link mailed to them */
public class EnrolmentTest extends ConnectorTestBase {

	/** the checksum of the newest enrolment link mailed to this user (found in the Sent folder of the Zimbra admin who sends it) */
	private static String mailedChecksum(final String login) throws Exception {
		final String text = mailbox("admin@vnc.local", "adminpass", "inid:5 " + login);
		// The checksum follows "?id=" (four characters, hence +4) and runs to the end of its line.
		// It is URL-decoded because the link carries it encoded.
		final int start = text.indexOf("?id=") + 4;
		return URLDecoder.decode(text.substring(start, text.indexOf('\n', start)), "UTF-8");
	}

	private JsonObject mapping(final String checksum) {
		return json(post("migration/user/mapping/get", "{\"id\":\"" + checksum + "\"}"));
	}

	private String startMigration(final String checksum, final String login) {
		return json(post("migration/user/startMigration", "{\"user\":{\"id\":\"" + checksum + "\",\"vncproject\":\"" + login
				+ "\",\"alternateMail\":\"" + login + "@example.org\",\"password\":\"NewPass123\"}}")).get("status").getAsString();
	}

	@Test
	public void appUserEnrolsThroughTheMailedLink() throws Exception {
		// opendj and openidm are configured because the migrated user is looked up there after
		// startMigration.
		configureTargets("opendj", "openidm", "vncproject");
		final String login = "enr" + System.nanoTime(), auth = "{\"auth_token\":\"" + authToken() + "\"}";
		standIn("POST", "/redmine/users.json", "{\"user\":{\"login\":\"" + login + "\",\"firstname\":\"Eva\",\"lastname\":\"Alt\",\"mail\":\""
				+ login + "@example.org\",\"password\":\"OldPass123\"}}");

		final JsonObject details = json(post("migration/user/details", auth));
		assertEquals("success", details.get("status").getAsString());
		assertTrue(details.get("vncproject").toString().contains("\"" + login + "\""));
		assertFalse(details.get("vncproject").toString().contains("\"admin\""));
		assertEquals("{\"status\":\"success\"}", post("migration/user/storeMapping", "{\"auth_token\":\"" + authToken()
				+ "\",\"userList\":[{\"vncproject\":\"" + login + "\",\"alternateMail\":\"" + login + "@example.org\"}]}"));
		assertTrue(post("migration/user/mappinglist", auth).contains("\"vncproject\":\"" + login + "\""));

		String checksum = mailedChecksum(login);
		assertEquals("success", mapping(checksum).get("status").getAsString());
		assertEquals(login, mapping(checksum).getAsJsonObject("userConfigList").get("vncproject").getAsString());
		final DirectoryData data = DirectoryData.SingletonInstance;
		data.getDataStore().startTransaction();
		// The change time is moved 25 × 3600 × 1000 = 90,000,000 ms back, inside a committed
		// transaction, so that mapping answers "expired".
		data.ChecksumHistory().getByChecksum(checksum).setUpdateLinkChangeTime(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
		data.getDataStore().commit();
		assertEquals("expired", mapping(checksum).get("status").getAsString());
		assertEquals("inValidate", startMigration(checksum, login));
		assertEquals("{\"status\":\"success\"}", post("migration/user/mapping/resendLink", "{\"id\":\"" + checksum + "\"}"));
		// The resent mail carries a new checksum, which is used from here on.
		checksum = mailedChecksum(login);

		assertEquals("success", startMigration(checksum, login));
		assertTrue(standIn("GET", "/opendj/users/" + login, null).contains("\"_id\":\"" + login + "\""));
		assertTrue(standIn("GET", "/idm/openidm/managed/user/" + login, null).contains("\"userName\":\"" + login + "\""));
		assertTrue(mapping(checksum).get("isMigrate").getAsBoolean());
		// Once migrated, the same checksum is refused for a second start.
		assertEquals("inValidate", startMigration(checksum, login));
		assertEquals("", data.MigrationHistory().getById(Integer.parseInt(data.ChecksumHistory().getByChecksum(checksum).getUserId())).getPassword());
		assertTrue(post("migration/user/migratelist", auth).contains("\"vncproject\":\"" + login + "\""));
	}

	@Test
	public void unknownChecksumsFindNoMapping() {
		// An unknown checksum gives notFound with an empty config list; resendLink fails and
		// startMigration answers inValidate.
		assertEquals("{\"userConfigList\":{},\"isMigrate\":false,\"status\":\"notFound\"}", mapping("AAAAunknownAAAA=").toString());
		assertEquals("{\"status\":\"failure\"}", post("migration/user/mapping/resendLink", "{\"id\":\"AAAAunknownAAAA=\"}"));
		assertEquals("{\"status\":\"inValidate\"}", post("migration/user/startMigration", "{\"user\":{\"id\":\"AAAAunknownAAAA=\"}}"));
	}
}
