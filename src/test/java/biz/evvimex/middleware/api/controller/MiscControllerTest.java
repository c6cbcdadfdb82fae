/*
 * Tests /misc/sendmail. A mail is sent with a fresh session and then fetched over IMAP from the
 * recipient's inbox, where subject and both bodies must arrive as a two-part message. A request
 * without toAddress, or with a fromAddress other than the session's own, is rejected with 400.
 */
package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Store;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.Test;

import com.google.gson.JsonParser;

import biz.evvimex.middleware.ServiceTestBase;

/** /misc/sendmail through the relay of the settings (the stand-ins' mail server, read back over IMAP) */
public class MiscControllerTest extends ServiceTestBase {
	private Response sendmail(final String session, final String json) {
		return target("misc/sendmail").request().header("X-VNC-Auth", session).post(Entity.json(json));
	}

	@Test
	public void theMailArrivesWithSubjectAndBothBodies() throws Exception {
		// The nanoTime suffix gives a new recipient on each run, so the inbox holds only this mail
		// and message 0 is the one sent.
		final String n = Long.toString(System.nanoTime());
		final String to = "rcpt" + n + "@mail.local";
		assertEquals(200, sendmail(session("mail"), "{\"toAddress\":\"" + to + "\",\"subject\":\"Hello " + n + "\",\"bodyText\":\"plain "
				+ n + "\",\"bodyHtml\":\"<p>html " + n + "</p>\"}").getStatus());

		final Store store = Session.getInstance(new Properties()).getStore("imap");
		// Logs in to the recipient's mailbox with the address as both user name and password.
		store.connect("127.0.0.1", 3143, to, to);
		try {
			final Folder inbox = store.getFolder("INBOX");
			inbox.open(Folder.READ_ONLY);
			final Message mail = inbox.getMessages()[0];
			assertEquals("Hello " + n, mail.getSubject());
			// Part 0 carries the text body and part 1 the HTML body, in that order.
			final Multipart parts = (Multipart) mail.getContent();
			assertEquals("plain " + n, parts.getBodyPart(0).getContent());
			assertEquals("<p>html " + n + "</p>", parts.getBodyPart(1).getContent());
		} finally {
			store.close();
		}
	}

	@Test
	public void withoutToAddressOrWithAForeignSenderTheError() {
		// Without toAddress the error message names the missing field.
		final Response response = sendmail(session("mail"), "{\"subject\":\"Hello\",\"bodyText\":\"plain\"}");
		assertEquals(400, response.getStatus());
		assertEquals("'toAddress' is null or empty",
				new JsonParser().parse(response.readEntity(String.class)).getAsJsonObject().get("message").getAsString());
		assertEquals(400, sendmail(session("mail"), "{\"toAddress\":\"rcpt@mail.local\",\"fromAddress\":\"someone.else@vnc.local\","
				+ "\"subject\":\"Hello\",\"bodyText\":\"plain\"}").getStatus());
	}
}
