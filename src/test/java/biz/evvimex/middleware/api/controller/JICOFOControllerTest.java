/*
 * Tests the vnctalk/jicofo/conference endpoints, which are called without a session from
 * 127.0.0.1. Owners and names carry a System.nanoTime() suffix so they don't collide with data
 * from earlier runs. The first test books, reads and deletes conferences and checks the 409, 403
 * and 404 answers. The second shows that a calendar event with the same name and time does not
 * block a booking. It also shows that VNCTalkConferencesTests.runAll leaves alone a conference it
 * did not create.
 */
package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.util.Date;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.api.testing.VNCTalkConferencesTests;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.model.Event;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.VNCTalkConference;

/** JICOFO calls from 127.0.0.1, which the settings whitelist */
public class JICOFOControllerTest extends ServiceTestBase {
	/**
	 * One fixed start in UTC is shared by every booking and by the event of the second test.
	 */
	private static final String START = "2030-01-01T10:00:00.000Z";

	/**
	 * Name, start and owner travel as query parameters; the form body is empty.
	 */
	private Response book(final String name, final String owner) {
		return target("vnctalk/jicofo/conference").queryParam("name", name).queryParam("start_time", START).queryParam("mail_owner", owner)
				.request().post(Entity.form(new Form()));
	}

	private static JsonObject json(final Response response) {
		return new JsonParser().parse(response.readEntity(String.class)).getAsJsonObject();
	}

	@Test
	public void bookReadDeleteAndTheErrorAnswers() {
		final String n = Long.toString(System.nanoTime());
		final String owner = "jicofo" + n + "@vnc.local";
		DirectoryData.SingletonInstance.serviceOps.userAccount_createLocal(owner);
		// The commit makes the new owner visible to the controller before the first booking.
		DirectoryData.SingletonInstance.commit();

		final Response first = book("a" + n, owner);
		assertEquals(201, first.getStatus());
		final int id = json(first).get("id").getAsInt();
		final Response second = book("b" + n, owner);
		assertEquals(201, second.getStatus());
		final int secondId = json(second).get("id").getAsInt();

		// Booking the same name again gives 409, and conflict_id names the first booking.
		final Response repeat = book("a" + n, owner);
		assertEquals(409, repeat.getStatus());
		assertEquals(id, json(repeat).get("conflict_id").getAsInt());
		// An owner with no account is refused with 403.
		assertEquals(403, book("c" + n, "nobody" + n + "@vnc.local").getStatus());

		final JsonObject read = json(target("vnctalk/jicofo/conference/" + id).request().get());
		assertEquals("a" + n, read.get("name").getAsString());
		assertEquals(owner, read.get("mail_owner").getAsString());

		// The second conference is deleted; afterwards both reading and deleting it again answer
		// 404.
		assertEquals(200, target("vnctalk/jicofo/conference/" + secondId).request().delete().getStatus());
		assertEquals(404, target("vnctalk/jicofo/conference/" + secondId).request().get().getStatus());
		assertEquals(404, target("vnctalk/jicofo/conference/" + secondId).request().delete().getStatus());
	}

	@Test
	public void otherEventsAreNoConferencesAndTheConferenceTestsDeleteOnlyTheirOwn() throws Exception {
		final String n = Long.toString(System.nanoTime());
		final DirectoryData data = DirectoryData.SingletonInstance;
		final UserAccount owner = data.serviceOps.userAccount_createLocal("jicofo" + n + "@vnc.local");
		final Date start = VNC.ISO8601_SECONDS.parse(START);
		// A plain event with the name the booking below will use, in the same hour.
		data.Events.save(new Event(owner, "zimbra_default", "e" + n, start, DateUtils.addHours(start, 1)));
		data.commit();
		assertEquals(201, book("e" + n, owner.getUserName()).getStatus());
		// The window of three hours from the start must contain the new conference.
		assertFalse(data.VNCTalkConferences.getBetween(start, DateUtils.addHours(start, 3)).isEmpty());

		UserAccount testOwner = null; // the owner that VNCTalkConferencesTests picks
		for (UserAccount a : data.UserAccounts().getAll())
			if (testOwner == null && a.isActive() && a.getUserName().contains("@"))
				testOwner = a;
		// The conference belongs to the owner that runAll uses, so the check below shows runAll
		// deletes only the conferences it created itself.
		final VNCTalkConference other = data.VNCTalkConferences.create(testOwner, "k" + n, start, DateUtils.addHours(start, 3), "");
		data.commit();
		VNCTalkConferencesTests.runAll();
		assertNotNull(data.VNCTalkConferences.get(other.getId()));
	}
}
