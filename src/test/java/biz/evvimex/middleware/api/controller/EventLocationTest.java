package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.client.Entity;

import org.junit.Test;

import com.google.gson.JsonObject;

public class EventLocationTest extends ZimbraUserTestBase {

	/*
	 * Event rows are found by the Zimbra item id alone, which each mailbox numbers from the same start: an id of a
	 * real appointment may match other users' rows. An id no mailbox has is cached by the program on its own.
	 */
	@Test
	public void locationNameIsGeocodedAndItsGeometryStored() throws Exception {
		final String session = login(createUser("loc"));
		// The nanoTime suffix gives an id that no earlier run has cached a geometry for.
		final String zimbraId = "geo" + System.nanoTime();

		// The name is sent as plain text, not JSON.
		assertEquals(200, send("POST", "events/zimbraId/" + zimbraId + "/locationName", session, Entity.text("Bern")).getStatus());
		final JsonObject location = json(get("events/zimbraId/" + zimbraId + "/locationGeometry", session)).getAsJsonObject()
				.getAsJsonObject("location");
		// The stored coordinates are compared within 1e-6 degrees.
		assertEquals(46.9479739, location.get("lat").getAsDouble(), 1e-6);
		assertEquals(7.4474468, location.get("lng").getAsDouble(), 1e-6);
	}

	@Test
	public void unknownPlaceIsAcceptedButNothingIsStored() throws Exception {
		final String session = login(createUser("loc"));
		final String zimbraId = "geo" + System.nanoTime();
		// An unknown place name is still accepted with 200, but no geometry is stored, so the read
		// gives 404.
		assertEquals(200, send("POST", "events/zimbraId/" + zimbraId + "/locationName", session, Entity.text("Atlantis")).getStatus());
		assertEquals(404, get("events/zimbraId/" + zimbraId + "/locationGeometry", session).getStatus());
		// Without a valid session the read is refused before any lookup.
		assertEquals(401, get("events/zimbraId/" + zimbraId + "/locationGeometry", "no-such-session").getStatus());
	}
}
