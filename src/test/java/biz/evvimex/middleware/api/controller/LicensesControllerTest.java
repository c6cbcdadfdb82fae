/*
 * Tests the license routes. Without a valid session header they answer 401 with the session error
 * body. For a user session without any license, State is NotPresent on both the global route and
 * the per-domain route.
 */
package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.core.Response;

import org.junit.Test;

import com.google.gson.JsonParser;

import biz.evvimex.middleware.ServiceTestBase;

public class LicensesControllerTest extends ServiceTestBase {
	@Test
	public void withoutASessionTheSessionError() {
		// No header at all yields the empty session id message, and an unknown id gives 401 as
		// well.
		final Response response = target("licenses/global").request().get();
		assertEquals(401, response.getStatus());
		assertEquals("{\"status\":401,\"message\":\"Empty session id in request.\"}", response.readEntity(String.class));
		assertEquals(401, target("licenses/current-domain").request().header("X-VNC-Auth", "no-such-session").get().getStatus());
	}

	@Test
	public void withoutLicencesTheStateIsNotPresent() {
		final String session = session("lic");
		for (final String path : new String[] { "licenses/global", "licenses/current-domain" })
			assertEquals("NotPresent", new JsonParser().parse(target(path).request().header("X-VNC-Auth", session).get(String.class))
					.getAsJsonObject().get("State").getAsString());
	}
}
