package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.PathItem;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.model.MailServerDirection;

/** external mail accounts against the mail server stand-in (user@mail.local / secret) and the ISPDB stand-in */
public class EAWControllerTest extends ZimbraUserTestBase {
	private static final String BASE = "external-mail-accounts/";

	/**
	 * Builds the account body; only port, protocol and password vary, and the rest fixes a
	 * plain-socket login with a plain password.
	 */
	private static Entity<String> config(final int port, final String protocol, final String password) {
		return Entity.json("{\"hostName\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"user@mail.local\",\"password\":\"" + password
				+ "\",\"protocol\":\"" + protocol + "\",\"socketType\":\"PLAIN\",\"authentication\":\"PASSWORD_PLAIN\"}");
	}

	/** the given field of the items down to MaxDepth 3 below resource, by path (READ in the user's session, as WAMPInterface does it) */
	private static Map<String, String> read(final String session, final String resource, final String field) throws Exception {
		final DirectoryData data = DirectoryData.SingletonInstance;
		final Map<String, String> values = new HashMap<>();
		try {
			// Binds the user's session to this thread so the AXF READ runs as that user and sees
			// that user's mailbox.
			data.setThreadContext(data.serviceOps.getAndSyncSession(session, null));
			// MaxDepth 3 reaches from the mail root through the data source folder and its INBOX
			// down to the messages.
			for (final PathItem i : DirectoryData.AXFRequestHandler.request(new ObjectMapper().readValue("{\"Operation\":\"READ\",\"Resource\":\""
					+ resource + "\",\"Parameters\":{\"MaxDepth\":3}}", AXFRequest.class)).ResultItems)
				values.put(i.Path.toString(), i.Item.getFieldValue(field));
			return values;
		} finally {
			// Clearing in finally keeps the next request on this thread from running in this
			// user's context, even after a failure.
			data.clearThreadContext();
		}
	}

	@Test
	public void incomingConfigIsTestedStoredWithItsZimbraDataSourceImportedAndDeleted() throws Exception {
		final String user = createUser("eaw"), session = login(user);
		// The nanoTime suffix makes the subject unique, so a message from an earlier run cannot
		// satisfy the final check.
		final String subject = "external " + System.nanoTime();
		// The message is sent before the account is configured, so it is already in the inbox when
		// the data source imports it.
		GreenMailUtil.sendTextEmail("user@mail.local", "someone@mail.local", subject, "Hello", new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		assertEquals(404, get(BASE + "incoming/user@mail.local", session).getStatus());
		// The wrong password fails the connection test with 400, before anything is stored.
		assertEquals(400, send("PUT", BASE + "incoming/user@mail.local", session, config(3143, "IMAP", "wrong")).getStatus());

		assertEquals(200, send("PUT", BASE + "incoming/user@mail.local", session, config(3143, "IMAP", "secret")).getStatus());
		final JsonObject stored = json(get(BASE + "incoming/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result");
		assertEquals(3143, stored.get("port").getAsInt());
		// the password is stored encrypted, and read back in plain text
		assertEquals("secret", stored.get("password").getAsString());
		final DirectoryData data = DirectoryData.SingletonInstance;
		// The directory holds the password in encrypted form; the GET above returns it decrypted.
		assertFalse(data.MailServerConfigs().get(data.UserAccounts().getByUserName(user), "user@mail.local", MailServerDirection.INCOMING)
				.getPassword().contains("secret"));
		assertFalse(stored.get("zimbraDatasourceId").getAsString().isEmpty());
		// the message of the mail server's inbox is below the data source's folder (named by the address), in its INBOX
		final String mail = "/" + SiteConfig.Settings.ProductHostName() + "/mail";
		String folder = null;
		// Finds the data source folder by its name, the external address, and keeps its path.
		for (final Map.Entry<String, String> e : read(session, mail, "name").entrySet())
			if ("user@mail.local".equals(e.getValue()))
				folder = e.getKey();
		assertTrue(read(session, folder, "subject").containsValue(subject));

		// After the DELETE, the GET below answers 404 as it did before the PUT.
		assertEquals(200, send("DELETE", BASE + "incoming/user@mail.local", session, null).getStatus());
		assertEquals(404, get(BASE + "incoming/user@mail.local", session).getStatus());
	}

	@Test
	public void outgoingConfigWithAWrongPasswordIsRejected() throws Exception {
		final String session = login(createUser("eaw"));
		// The SMTP login test rejects the wrong password, and the 404 that follows shows nothing
		// was stored.
		assertEquals(400, send("PUT", BASE + "outgoing/user@mail.local", session, config(25, "SMTP", "wrong")).getStatus());
		assertEquals(404, get(BASE + "outgoing/user@mail.local", session).getStatus());
		assertEquals(200, send("PUT", BASE + "outgoing/user@mail.local", session, config(25, "SMTP", "secret")).getStatus());
		assertEquals(25, json(get(BASE + "outgoing/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result").get("port").getAsInt());
	}

	@Test
	public void autoconfigureFindsAndStoresBothDirections() throws Exception {
		final String session = login(createUser("eaw"));
		// One call both detects the server settings and stores them; each direction reports its
		// own success flag.
		final JsonObject result = json(send("POST", BASE + "autoconfigure", session,
				Entity.json("{\"emailAddress\":\"user@mail.local\",\"password\":\"secret\",\"detectIncoming\":true,\"detectOutgoing\":true}")))
				.getAsJsonObject().getAsJsonObject("result");
		assertTrue(result.get("IncomingConfigSuccess").getAsBoolean());
		assertTrue(result.get("OutgoingConfigSuccess").getAsBoolean());
		assertEquals("IMAP", json(get(BASE + "incoming/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result").get("protocol").getAsString());
		assertEquals(25, json(get(BASE + "outgoing/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result").get("port").getAsInt());

		// An empty password is refused with 400.
		assertEquals(400, send("POST", BASE + "autoconfigure", session,
				Entity.json("{\"emailAddress\":\"user@mail.local\",\"password\":\"\"}")).getStatus());
	}
}
