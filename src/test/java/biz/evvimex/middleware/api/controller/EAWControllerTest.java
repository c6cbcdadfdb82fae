package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.ws.rs.client.Entity;

import org.junit.Test;

import com.google.gson.JsonObject;

/** external mail accounts against the mail server stand-in (user@mail.local / secret) and the ISPDB stand-in */
public class EAWControllerTest extends ZimbraUserTestBase {
	private static final String BASE = "external-mail-accounts/";

	private static Entity<String> config(final int port, final String protocol, final String password) {
		return Entity.json("{\"hostName\":\"127.0.0.1\",\"port\":" + port + ",\"username\":\"user@mail.local\",\"password\":\"" + password
				+ "\",\"protocol\":\"" + protocol + "\",\"socketType\":\"PLAIN\",\"authentication\":\"PASSWORD_PLAIN\"}");
	}

	@Test
	public void incomingConfigIsTestedStoredWithItsZimbraDataSourceAndDeleted() throws Exception {
		final String session = login(createUser("eaw"));
		assertEquals(404, get(BASE + "incoming/user@mail.local", session).getStatus());
		assertEquals(400, send("PUT", BASE + "incoming/user@mail.local", session, config(3143, "IMAP", "wrong")).getStatus());

		assertEquals(200, send("PUT", BASE + "incoming/user@mail.local", session, config(3143, "IMAP", "secret")).getStatus());
		final JsonObject stored = json(get(BASE + "incoming/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result");
		assertEquals(3143, stored.get("port").getAsInt());
		assertFalse(stored.get("zimbraDatasourceId").getAsString().isEmpty());

		assertEquals(200, send("DELETE", BASE + "incoming/user@mail.local", session, null).getStatus());
		assertEquals(404, get(BASE + "incoming/user@mail.local", session).getStatus());
	}

	@Test
	public void outgoingConfigWithAWrongPasswordIsRejected() throws Exception {
		final String session = login(createUser("eaw"));
		assertEquals(400, send("PUT", BASE + "outgoing/user@mail.local", session, config(25, "SMTP", "wrong")).getStatus());
		assertEquals(404, get(BASE + "outgoing/user@mail.local", session).getStatus());
		assertEquals(200, send("PUT", BASE + "outgoing/user@mail.local", session, config(25, "SMTP", "secret")).getStatus());
		assertEquals(25, json(get(BASE + "outgoing/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result").get("port").getAsInt());
	}

	@Test
	public void autoconfigureFindsAndStoresBothDirections() throws Exception {
		final String session = login(createUser("eaw"));
		final JsonObject result = json(send("POST", BASE + "autoconfigure", session,
				Entity.json("{\"emailAddress\":\"user@mail.local\",\"password\":\"secret\",\"detectIncoming\":true,\"detectOutgoing\":true}")))
				.getAsJsonObject().getAsJsonObject("result");
		assertTrue(result.get("IncomingConfigSuccess").getAsBoolean());
		assertTrue(result.get("OutgoingConfigSuccess").getAsBoolean());
		assertEquals("IMAP", json(get(BASE + "incoming/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result").get("protocol").getAsString());
		assertEquals(25, json(get(BASE + "outgoing/user@mail.local", session)).getAsJsonObject().getAsJsonObject("result").get("port").getAsInt());

		assertEquals(400, send("POST", BASE + "autoconfigure", session,
				Entity.json("{\"emailAddress\":\"user@mail.local\",\"password\":\"\"}")).getStatus());
	}
}
