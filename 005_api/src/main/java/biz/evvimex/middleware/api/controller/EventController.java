/*
 * Exposes calendar events over REST at /events, combining a calendar backend reached through
 * data.getZimbra() with locally stored Event rows in data.Events. Most operations come in pairs:
 * one addresses the event by its backend zimbraId in the path and the other by the numeric local
 * vncId, and both feed a shared private helper. Every handler first requires a Full session from
 * the X-VNC-Auth header. Writes go to the backend first when the local Event carries a zimbraId,
 * then the local row is updated and commitTransaction() is called. The location endpoints use the
 * local Event as a cache of geocoded GeoJSON keyed by zimbraId.
 */
package biz.evvimex.middleware.api.controller;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.model.Event;
import biz.evvimex.middleware.model.EventData;
import biz.evvimex.middleware.model.InviteReplyVerb;

import java.util.Date;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/events")
public class EventController extends ApiController {

	/**
	 * Lists the session user's appointments from the backend as a JSON array.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEvents(@HeaderParam("X-VNC-Auth") String authToken,
			@QueryParam("dateFrom") Date dateFrom, @QueryParam("dateTo") Date dateTo,
			@QueryParam("types") List<String> types, @QueryParam("owners") List<String> owners) {
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);

		// Converts the optional bounds to epoch milliseconds, and a missing bound stays null; for
		// example, a dateFrom of 1970-01-01T00:00:01Z becomes 1000L.
		Long dateFromL = (dateFrom != null) ? dateFrom.getTime() : null;
		Long dateToL = (dateTo != null) ? dateTo.getTime() : null;

		List<EventData> eventDataList = data.getZimbra().user_searchAppointments(null, null, null, dateFromL, dateToL,
				true);

		debug("getEvents() : " + eventDataList.size() + " events");
		for (EventData ed : eventDataList) {
			debug("getEvents: " + ed);
		}
		// The list is turned into an array before serialization, so the body is a JSON array of
		// EventData objects.
		return Response.ok().entity(SerializeJSON(eventDataList.toArray())).build();
	}

	/**
	 * Geocodes a plain-text location name and stores the resulting GeoJSON on the local Event for
	 * this zimbraId, creating that Event if none exists yet.
	 */
	@Path("/zimbraId/{zimbraId}/locationName")
	@POST
	@Consumes(MediaType.TEXT_PLAIN)
	public Response putLocationByZimbraId(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId, String locationName) {
		try {
			VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
			VNC.AssertNotNullOrEmpty(locationName, "locationName");

			getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);

			// The geocoding call runs before any transaction is opened, so a lookup that yields
			// nothing leaves the database untouched.
			String geoJSon = data.serviceOps.getGoogleGeoJSonForLocationName(locationName);
			// An empty or null geocoding result still answers 200; nothing is cached in that case.
			if (StringUtils.isEmpty(geoJSon)) {
				return Response.ok().build();
			}

			startTransaction();
			// With no local Event for this zimbraId, a new cache-only Event is created carrying
			// just the zimbraId and the geometry.
			Event ae = data.Events.getByZimbraId(zimbraId);
			if (ae == null) {
				ae = Event.createZimbraEventGeoCache(zimbraId, geoJSon);
				debug("putLocationByZimbraId(" + zimbraId + ", " + locationName + ") created Event");
			} else {
				ae.setLocationGeometry(geoJSon);
				debug("putLocationByZimbraId(" + zimbraId + ", " + locationName + ") updated Event " + ae.Id);
			}
			data.Events.save(ae);
			commitTransaction();
			return Response.ok().build();
		} catch (Exception ex) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(ex);
		}
	}

	/**
	 * Returns the cached GeoJSON for a zimbraId; it does no geocoding itself and only reads what
	 * the locationName endpoint stored.
	 */
	@Path("/zimbraId/{zimbraId}/locationGeometry")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLocationGeometryByZimbraId(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId) {
		try {
			VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");

			getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);

			Event ae = data.Events.getByZimbraId(zimbraId);
			// An Event that exists without geometry counts as a miss, just like an absent Event,
			// and both give 404.
			if (ae == null || StringUtils.isEmpty(ae.getLocationGeometry())) {
				debug("getLocationGeometryByZimbraId(" + zimbraId + ") cache miss");
				return Response.status(404).build();
			}

			debug("getLocationGeometryByZimbraId(" + zimbraId + ") found Event " + ae.Id);
			return Response.ok(ae.getLocationGeometry()).build();
		} catch (Exception ex) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(ex);
		}
	}

	/**
	 * Creates the appointment in the backend first and then mirrors it as a local Event.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createEvent(@HeaderParam("X-VNC-Auth") String authToken, String requestBody) {
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		EventData eventData = GetRequestObject(requestBody, EventData.class);
		data.getZimbra().user_createAppointment(eventData);
		// Built after the backend call, so the local Event is derived from eventData as it stands
		// after user_createAppointment.
		Event ae = Event.fromEventData(eventData, this.data);
		data.Events.save(ae);
		// The reply holds only two identifiers: the zimbraId found in eventData after creation and
		// the local Id assigned by save.
		EventData resultEd = new EventData();
		resultEd.zimbraId = eventData.zimbraId;
		resultEd.id = ae.Id;
		commitTransaction();
		return Response.ok(SerializeJSON(resultEd)).build();
	}

	@Path("/zimbraId/{zimbraId}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response editEvent(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId, String requestBody) {
		VNC.AssertNotNull(zimbraId, "zimbraId");
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		return editEventInternal(authToken, requestBody, data.Events.getByZimbraId(zimbraId));
	}

	/**
	 * Same edit, but the event is looked up by the local numeric id.
	 */
	@Path("/{vncId}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response editEvent(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("vncId") Integer vncId, String requestBody) {
		VNC.AssertNotNull(vncId, "vncId");
		return editEventInternal(authToken, requestBody, data.Events.getById(vncId));
	}

	/**
	 * Shared by both edit endpoints; ae is null when the lookup by either id found nothing.
	 */
	private Response editEventInternal(String authToken, String requestBody, Event ae) {
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		// The body is parsed before the 404 check, so a malformed body fails even when the event
		// does not exist.
		EventData eventData = GetRequestObject(requestBody, EventData.class);
		if (ae == null) {
			return Response.status(404).build();
		}
		// Events without a zimbraId exist only locally, so the backend is updated only when one is
		// present; the local row is updated in every case.
		if (!StringUtils.isEmpty(ae.getZimbraId())) {
			data.getZimbra().user_modifyAppointment(ae.getZimbraId(), eventData);
		}
		ae.updateFrom(eventData, data);
		data.Events.save(ae);
		commitTransaction();
		return Response.ok().build();
	}

	@Path("/zimbraId/{zimbraId}")
	@DELETE
	public Response deleteEvent(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId, String requestBody) {
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		return deleteEvent(authToken, data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}")
	@DELETE
	public Response deleteEvent(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("vncId") Integer vncId, String requestBody) {
		VNC.AssertNotNull(vncId, "vncId");
		return deleteEvent(authToken, data.Events.getById(vncId));
	}

	/**
	 * Shared delete path: the backend appointment is cancelled when a zimbraId is known, then the
	 * local Event is removed and committed.
	 */
	private Response deleteEvent(String authToken, Event ae) {
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		if (ae == null) {
			return Response.status(404).build();
		}
		if (StringUtils.isNotEmpty(ae.getZimbraId())) {
			data.getZimbra().user_cancelAppointment(ae.getZimbraId());
		}
		data.Events.delete(ae);
		commitTransaction();
		return Response.ok().build();
	}

	/**
	 * Adds the attendees listed in the JSON body to the event found by zimbraId; the vncId variant
	 * below does the same by local id.
	 */
	@Path("/zimbraId/{zimbraId}/addAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addAttendees(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId, String requestBody) {
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		return addAttendeesInternal(authToken, requestBody, data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}/addAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addAttendees(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("vncId") Integer vncId, String requestBody) {
		VNC.AssertNotNull(vncId, "vncId");
		return addAttendeesInternal(authToken, requestBody, data.Events.getById(vncId));
	}

	@Path("/zimbraId/{zimbraId}/removeAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response removeAttendees(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId, String requestBody) {
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		return removeAttendeesInternal(authToken, requestBody, data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}/removeAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response removeAttendees(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("vncId") Integer vncId, String requestBody) {
		VNC.AssertNotNull(vncId, "vncId");
		return removeAttendeesInternal(authToken, requestBody, data.Events.getById(vncId));
	}

	private Response addAttendeesInternal(String authToken, String requestBody, Event ae) {
		return modifyAttendeesInternal(authToken, requestBody, ae, true);
	}

	private Response removeAttendeesInternal(String authToken, String requestBody, Event ae) {
		return modifyAttendeesInternal(authToken, requestBody, ae, false);
	}

	/**
	 * Applies a removal request to the backend's copy of the event; removeAll drops every
	 * occurrence, so mandatory [a, b, b] minus [b] gives [a].
	 */
	private static void removeAttendeesFromBackend(EventData toRemove, EventData eventData) {
		eventData.mandatoryAttendees.removeAll(toRemove.mandatoryAttendees);
		eventData.optionalAttendees.removeAll(toRemove.optionalAttendees);
	}

	/**
	 * Appends the requested attendees to the backend's lists; addAll keeps the order and adds
	 * entries that are already present again.
	 */
	private static void addAttendeesToBackend(EventData toAdd, EventData eventData) {
		eventData.mandatoryAttendees.addAll(toAdd.mandatoryAttendees);
		eventData.optionalAttendees.addAll(toAdd.optionalAttendees);
	}

	/**
	 * Reads the current appointment from the backend, edits its two attendee lists in memory
	 * according to additionOfAttendees, writes the whole appointment back, and then refreshes the
	 * local Event from that same object.
	 */
	private Response modifyAttendeesInternal(String authToken, String requestBody, Event ae,
			boolean additionOfAttendees) {
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		if (ae == null) {
			return Response.status(404).build();
		}
		EventData eventData = GetRequestObject(requestBody, EventData.class);
		// The request body is only a list of attendee changes; the full appointment that gets sent
		// back is taken from the backend, so its other fields come from the backend and not from
		// the client.
		EventData ed = data.getZimbra().user_getAppointment(ae.getZimbraId(), true);
		// When the backend returns no appointment, no backend write happens.
		if (ed != null) {
			if (additionOfAttendees) {
				addAttendeesToBackend(eventData, ed);
			} else {
				removeAttendeesFromBackend(eventData, ed);
			}
			data.getZimbra().user_modifyAppointment(ae.getZimbraId(), ed);
		}
		ae.updateFrom(ed, data);
		commitTransaction();
		return Response.ok().build();
	}

	/**
	 * Records the user's answer to an invitation in the backend; the answer must be a constant
	 * name of InviteReplyVerb.
	 */
	@Path("/zimbraId/{zimbraId}/invitationReply")
	@POST
	public Response invitaionReply(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId, @QueryParam("answer") String answerString,
			@QueryParam("notify") String notify, @QueryParam("message") String message) {
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		return invitationReplyInternal(authToken, data.Events.getByZimbraId(zimbraId), answerString, notify, message);
	}

	@Path("/{vncId}/invitationReply")
	@POST
	public Response invitaionReply(@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("vncId") Integer vncId, @QueryParam("answer") String answerString,
			@QueryParam("notify") String notify, @QueryParam("message") String message) {
		VNC.AssertNotNull(vncId, "vncId");
		return invitationReplyInternal(authToken, data.Events.getById(vncId), answerString, notify, message);
	}

	/**
	 * Shared reply path for both id styles; only the answer and notify flag are passed on to the
	 * backend.
	 */
	private Response invitationReplyInternal(String authToken, Event ae, String answerString,
			String notify, String message) {
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		// Enum valueOf needs an exact, case-sensitive constant name and throws for an unknown or
		// null answer, and this happens before the 404 check.
		InviteReplyVerb verb = InviteReplyVerb.valueOf(answerString);
		if (ae == null) {
			return Response.status(404).build();
		}
		// Purely local events have no backend invitation, so they get 200 without any reply being
		// sent.
		if (StringUtils.isNotEmpty(ae.getZimbraId())) {
			// Boolean.parseBoolean is true only for "true" in any letter case; a missing notify or
			// any other value means false.
			data.getZimbra().user_sendInviteReply(ae.getZimbraId(), verb, Boolean.parseBoolean(notify));
		}
		return Response.ok().build();
	}

}
