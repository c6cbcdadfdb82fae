/*
 * Tests the events REST endpoints and the AXF calendar tree with two fresh users, an organizer and
 * an attendee. Each test creates an event by POST from eventJson. It then finds the event again
 * through event(), which scans one user's GET /events list by name, so names must be unique within
 * that list. axf() runs a raw AXF request in a user's session for the test that edits the calendar
 * tree. The last test checks the answers for a missing session and for unknown event ids.
 */
package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.time.LocalDate;

import javax.ws.rs.client.Entity;

import org.junit.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.fasterxml.jackson.databind.ObjectMapper;

import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFResponse;
import biz.evvimex.middleware.core.axf.PathItem;
import biz.evvimex.middleware.core.axf.ResponseStatus;
import biz.evvimex.middleware.core.axf.items.appointments.zimbra.ZimbraAppointment;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;

public class EventControllerTest extends ZimbraUserTestBase {

	private static String eventJson(final String organizer, final String name, final String attendee) {
		// The time window is fixed at 09:00 to 10:00 UTC on one day, 60 minutes; only organizer,
		// name and attendee vary.
		return "{\"name\":\"" + name + "\",\"organizer\":\"" + organizer + "\",\"startTime\":\"2030-03-02T09:00:00Z\","
				+ "\"endTime\":\"2030-03-02T10:00:00Z\",\"durationMinutes\":60,\"description\":\"review\",\"freeBusyState\":\"BUSY\","
				+ "\"mandatoryAttendees\":[\"" + attendee + "\"]}";
	}

	/** the event of the user's GET /events with this name, or null */
	private JsonObject event(final String session, final String name) {
		// Returns the first event with the name; a name that is missing gives null, as checked
		// after a delete.
		for (JsonElement e : (JsonArray) json(get("events", session)))
			if (name.equals(e.getAsJsonObject().get("name").getAsString()))
				return e.getAsJsonObject();
		return null;
	}

	@Test
	public void eventIsCreatedEditedAndDeleted() throws Exception {
		final String organizer = createUser("org"), attendee = createUser("att");
		final String session = login(organizer);
		final JsonObject created = json(send("POST", "events", session, Entity.json(eventJson(organizer, "Review", attendee))))
				.getAsJsonObject();
		// The local id goes into the URL paths, while zimbraId has to come back unchanged after an
		// edit.
		final String zimbraId = created.get("zimbraId").getAsString(), id = created.get("id").getAsString();
		assertEquals(attendee, event(session, "Review").get("mandatoryAttendees").getAsJsonArray().get(0).getAsString());

		assertEquals(200, send("PUT", "events/" + id, session,
				Entity.json(eventJson(organizer, "Review moved", attendee).replace("{", "{\"zimbraId\":\"" + zimbraId + "\","))).getStatus());
		// The same zimbraId after the rename shows that the PUT updated the appointment instead of
		// creating a new one.
		assertEquals(zimbraId, event(session, "Review moved").get("zimbraId").getAsString());

		assertEquals(200, send("DELETE", "events/" + id, session, null).getStatus());
		assertNull(event(session, "Review moved"));
		// After the delete, the local id is unknown, so even an empty PUT gets 404.
		assertEquals(404, send("PUT", "events/" + id, session, Entity.json("{}")).getStatus());
	}

	@Test
	public void attendeesAreAddedAndRemoved() throws Exception {
		final String organizer = createUser("org"), attendee = createUser("att");
		final String session = login(organizer);
		final String id = json(send("POST", "events", session, Entity.json(eventJson(organizer, "Standup", attendee))))
				.getAsJsonObject().get("id").getAsString();

		assertEquals(200, send("POST", "events/" + id + "/addAttendees", session,
				Entity.json("{\"optionalAttendees\":[\"guest@example.org\"]}")).getStatus());
		// The external address is added as an optional attendee next to the existing mandatory
		// one.
		assertEquals("guest@example.org", event(session, "Standup").get("optionalAttendees").getAsJsonArray().get(0).getAsString());

		assertEquals(200, send("POST", "events/" + id + "/removeAttendees", session,
				Entity.json("{\"mandatoryAttendees\":[\"" + attendee + "\"]}")).getStatus());
		// Removing the only mandatory attendee leaves an empty array, not a missing field.
		assertEquals(0, event(session, "Standup").get("mandatoryAttendees").getAsJsonArray().size());
	}

	/** one AXF request in the session's context, as WAMPInterface hands it on */
	private static AXFResponse axf(final String session, final String json) throws IOException {
		final DirectoryData data = DirectoryData.SingletonInstance;
		// The context is set before the try, so a failing session lookup leaves nothing to clear.
		data.setThreadContext(data.serviceOps.getAndSyncSession(session, null));
		try {
			return DirectoryData.AXFRequestHandler.request(new ObjectMapper().readValue(json, AXFRequest.class));
		} finally {
			data.clearThreadContext();
		}
	}

	@Test
	public void aTitleChangeInTheAxfTreeKeepsTheAttendees() throws Exception {
		final String organizer = createUser("org"), attendee = createUser("att");
		final String session = login(organizer);
		// within the year ahead that a calendar lists
		send("POST", "events", session, Entity.json(eventJson(organizer, "Retro", attendee).replace("2030-03-02", LocalDate.now().plusDays(7).toString())));
		String appointment = null;
		// MaxDepth 2 reaches the appointments below the calendars; this user has only this one
		// event, so the loop finds its path.
		for (PathItem item : axf(session, "{\"Operation\":\"READ\",\"Resource\":\"/" + SiteConfig.Settings.ProductHostName()
				+ "/events\",\"Parameters\":{\"MaxDepth\":2}}").ResultItems)
			if (item.Item instanceof ZimbraAppointment)
				appointment = item.Path.toString();

		// modifyField sends only the title, and the check below shows the attendees survive it.
		assertEquals(ResponseStatus.OK, axf(session, "{\"Operation\":\"MODIFY\",\"Resource\":\"" + appointment + "\","
				+ "\"ObjectData\":{\"_operationType\":\"modifyField\",\"title\":\"Retro moved\"}}").Status);
		assertEquals(attendee, event(session, "Retro moved").get("mandatoryAttendees").getAsJsonArray().get(0).getAsString());
	}

	@Test
	public void invitationReplyChangesTheAttendeesParticipationStateAndNotifiesTheOrganizer() throws Exception {
		final String organizer = createUser("org"), attendee = createUser("att");
		final String organizerSession = login(organizer);
		send("POST", "events", organizerSession, Entity.json(eventJson(organizer, "Kickoff", attendee)));
		final String session = login(attendee);
		final JsonObject invitation = event(session, "Kickoff");
		// The attendee sees the event as an invitation whose own state is NEEDS_ACTION until
		// answered.
		assertEquals("NEEDS_ACTION", invitation.getAsJsonObject("participationStates").get(attendee).getAsString());

		// The answer and the notify flag travel as query parameters, with the session in the
		// X-VNC-Auth header and an empty text body.
		assertEquals(200, target("events/zimbraId/" + invitation.get("zimbraId").getAsString() + "/invitationReply")
				.queryParam("answer", "ACCEPT").queryParam("notify", "true").request().header("X-VNC-Auth", session).post(Entity.text("")).getStatus());
		assertEquals("ACCEPT", event(session, "Kickoff").getAsJsonObject("participationStates").get(attendee).getAsString());
		// The organizer's copy shows the accepted state as well.
		assertEquals("ACCEPT", event(organizerSession, "Kickoff").getAsJsonObject("participationStates").get(attendee).getAsString());
	}

	@Test
	public void requestsNeedTheUsersSessionAndAKnownEvent() throws Exception {
		final String session = login(createUser("usr"));
		// Without a session header, the list is refused with 401.
		assertEquals(401, get("events", null).getStatus());
		// Each route answers 404 for an id that no event has.
		assertEquals(404, send("PUT", "events/999999", session, Entity.json("{}")).getStatus());
		assertEquals(404, send("DELETE", "events/zimbraId/999999", session, null).getStatus());
		assertEquals(404, send("POST", "events/999999/addAttendees", session, Entity.json("{}")).getStatus());
		assertEquals(404, target("events/999999/invitationReply").queryParam("answer", "DECLINE").request()
				.header("X-VNC-Auth", session).post(Entity.text("")).getStatus());
		assertEquals(0, json(get("events", session)).getAsJsonArray().size()); // the caller's calendar, not an earlier caller's
	}
}
