/*
 * Serves REST endpoints for calendar events that live in two places: the backend reached through
 * data.getZimbra() and the local Events store (data.Events), linked by the event's zimbraId. Edit,
 * delete, attendee changes and invitation replies each come as a pair of endpoints, one addressed
 * by zimbraId and one by local vncId. Each pair resolves the local Event and hands it to a shared
 * private helper, which checks the full session and answers 404 when no Event was found. Edit and
 * delete call the backend only when the Event has a non-empty zimbraId, then change the local
 * record and commit. The location endpoints cache geometry JSON, looked up by location name, on
 * the local Event.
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
	 * @param dateFrom Optional: Start date
	 * @param dateTo Optional: End date
	 * @param types Optional: event types, currently not used for filtering
	 * @param owners Optional: Email addresses of event owners, currently not used for filtering
	 * @return HTTP status code and JSON-serialized Event array
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getEvents(
		@HeaderParam("X-VNC-Auth") String authToken,
		@QueryParam("dateFrom") Date dateFrom,
		@QueryParam("dateTo") Date dateTo,
		@QueryParam("types") List<String> types,
		@QueryParam("owners") List<String> owners
	)
	{
		// Absent dates are passed on as null instead of epoch milliseconds. The result is read
		// straight from the backend, not from the local store.
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		Long timeFrom = (dateFrom != null) ? dateFrom.getTime() : null;
		Long timeTo = (dateTo != null) ? dateTo.getTime() : null;
		List<EventData> found = this.data.getZimbra().user_searchAppointments(null, null, null, timeFrom, timeTo, true);
		this.debug("getEvents() : " + found.size() + " events");
		for (EventData e : found)
		{
			this.debug("getEvents: " + e);
		}

		// The list is sent as a JSON array, one element per event that was found.
		return Response.ok().entity(SerializeJSON(found.toArray())).build();
	}

	@Path("/zimbraId/{zimbraId}/locationName")
	@POST
	@Consumes(MediaType.TEXT_PLAIN)
	public Response putLocationByZimbraId(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("zimbraId") String zimbraEventId,
		String locationName
	)
	{
		try
		{
			// Both values are checked before the session, so empty input fails even without valid
			// credentials.
			VNC.AssertNotNullOrEmpty(zimbraEventId, "zimbraId");
			VNC.AssertNotNullOrEmpty(locationName, "locationName");

			/// TODO: Security: check, if caller is attendee/owner of given appointment id
			getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);

			// try to get geometry json for location name
			String googleLocationGeometry = data.serviceOps.getGoogleGeoJSonForLocationName(locationName);
			// A lookup miss returns 200 before any transaction starts, so the caller gets the same
			// answer as after a successful store.
			if (StringUtils.isEmpty(googleLocationGeometry)) return Response.ok().build(); // do not cache something we can't find anyway

			// The transaction only covers the local read and save. The geometry lookup above has
			// already finished by this point.
			startTransaction();
			{
				// With no local Event for this zimbraId, a geo-cache Event is created from the id
				// and the geometry. Otherwise only the geometry is overwritten. Both paths are
				// saved.
				Event e = data.Events.getByZimbraId(zimbraEventId);
				if (e == null)
				{
					e = Event.createZimbraEventGeoCache(zimbraEventId, googleLocationGeometry);
					this.debug("putLocationByZimbraId(" + zimbraEventId + ", " + locationName + ") created Event");
				}
				else
				{
					e.setLocationGeometry(googleLocationGeometry);
					this.debug("putLocationByZimbraId(" + zimbraEventId + ", " + locationName + ") updated Event " + e.Id);
				}
				data.Events.save(e);
			}
			commitTransaction();
			return Response.ok().build();
		}
		catch (Exception e)
		{
			this.rollbackTransaction();
			return this.GenerateServerErrorResponse2(e);
		}
	}

	@Path("/zimbraId/{zimbraId}/locationGeometry")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getLocationGeometryByZimbraId(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("zimbraId") String zimbraEventId
	)
	{
		// returns google location geometry JSON if found in cache, HTTP error 404 otherwise
		try
		{
			VNC.AssertNotNullOrEmpty(zimbraEventId, "zimbraId");
			getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
			// Read-only: this path neither starts nor commits a transaction.
			Event e = data.Events.getByZimbraId(zimbraEventId);

			// cache miss
			if (e == null || StringUtils.isEmpty(e.getLocationGeometry()))
			{
				this.debug("getLocationGeometryByZimbraId(" + zimbraEventId + ") cache miss");
				return Response.status(404).build();
			}
			// cache hit
			this.debug("getLocationGeometryByZimbraId(" + zimbraEventId + ") found Event " + e.Id);
			// The cached string is returned as the body without being parsed again.
			return Response.ok(e.getLocationGeometry()).build();
		}
		catch (Exception e)
		{
			this.rollbackTransaction(); // have to do this, since we've started it in getSessionFromRequestOrFail
			return this.GenerateServerErrorResponse2(e);
		}
	}

	/**
	 *
	 * @param requestBody JSON-serialized Event object.
	 * @return An {@link EventData} object containing both VNC id and generated event id.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createEvent(
		@HeaderParam("X-VNC-Auth") String authToken,
		String requestBody
	)
	{
		// The backend appointment is created before the local Event. The returned zimbraId is read
		// back from eventData after user_createAppointment, so it carries whatever id that call
		// left in the object.
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		EventData eventData = GetRequestObject(requestBody, EventData.class);
		data.getZimbra().user_createAppointment(eventData);
		Event e = Event.fromEventData(eventData, data);
		data.Events.save(e);
		EventData result = new EventData();
		result.zimbraId = eventData.zimbraId;
		// The id is read after save, so the response pairs the new local id with the backend id.
		result.id = e.Id;
		commitTransaction();
		return Response.ok(SerializeJSON(result)).build();
	}

	@Path("/zimbraId/{zimbraId}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response editEvent(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("zimbraId") String zimbraId,
		String requestBody
	)
	{
		VNC.AssertNotNull(zimbraId, "zimbraId");
		// The lookup runs before the helper checks the session. An unknown id reaches the helper
		// as null and becomes 404 after authentication.
		return editEventInternal(authToken, requestBody, this.data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	public Response editEvent(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("vncId") Integer vncId,
		String requestBody
	)
	{
		VNC.AssertNotNull(vncId, "vncId");
		return editEventInternal(authToken, requestBody, this.data.Events.getById(vncId));
	}

	private Response editEventInternal(
		String authToken,
		String requestBody,
		Event e
	)
	{
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		EventData eventData = GetRequestObject(requestBody, EventData.class);
		// The body is parsed before the null check, so a malformed body fails even when the id is
		// unknown.
		if (e == null)
		{
			return Response.status(404).build();
		}
		// Events without a zimbraId exist only locally and skip the backend call.
		if (!StringUtils.isEmpty(e.getZimbraId()))
		{
			// pass null to caller and motivation because they'll remain unchanged
			data.getZimbra().user_modifyAppointment(e.getZimbraId(), eventData, null, null);
		}
		// The local record is updated from the same request data that was sent to the backend.
		e.updateFrom(eventData, data);
		data.Events.save(e);
		commitTransaction();
		return Response.ok().build();
	}

	@Path("/zimbraId/{zimbraId}")
	@DELETE
	public Response deleteEvent(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("zimbraId") String zimbraId,
		String requestBody
	)
	{
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		return deleteEvent(authToken, this.data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}")
	@DELETE
	public Response deleteEvent(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("vncId") Integer vncId,
		String requestBody
	)
	{
		VNC.AssertNotNull(vncId, "vncId");
		return deleteEvent(authToken, this.data.Events.getById(vncId));
	}
	/**
	 * Cancels the backend appointment when one is linked, then deletes the local record and
	 * commits.
	 */
	private Response deleteEvent(
		String authToken,
		Event event
	)
	{
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		if (event == null)
		{
			return Response.status(404).build();
		}
		if (StringUtils.isNotEmpty(event.getZimbraId()))
		{
			data.getZimbra().user_cancelAppointment(event.getZimbraId());
		}
		this.data.Events.delete(event);
		commitTransaction();
		return Response.ok().build();
	}

	@Path("/zimbraId/{zimbraId}/addAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addAttendees(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("zimbraId") String zimbraId,
		String requestBody
	)
	{
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		return addAttendeesInternal(authToken, requestBody, this.data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}/addAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response addAttendees(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("vncId") Integer vncId,
		String requestBody
	)
	{
		VNC.AssertNotNull(vncId, "vncId");
		return addAttendeesInternal(authToken, requestBody, this.data.Events.getById(vncId));
	}

	@Path("/zimbraId/{zimbraId}/removeAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response removeAttendees(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("zimbraId") String zimbraId,
		String requestBody
	)
	{
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		return removeAttendeesInternal(authToken, requestBody, this.data.Events.getByZimbraId(zimbraId));
	}

	@Path("/{vncId}/removeAttendees")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response removeAttendees(
		@HeaderParam("X-VNC-Auth") String authToken,
		@PathParam("vncId") Integer vncId,
		String requestBody
	)
	{
		VNC.AssertNotNull(vncId, "vncId");
		return removeAttendeesInternal(authToken, requestBody, this.data.Events.getById(vncId));
	}

	private Response addAttendeesInternal(
		String authToken,
		String requestBody,
		Event e
	)
	{
		return modifyAttendeesInternal(authToken, requestBody, e, true);
	}

	private Response removeAttendeesInternal(
		String authToken,
		String requestBody,
		Event e
	)
	{
		return modifyAttendeesInternal(authToken, requestBody, e, false);
	}

	/**
	 * Changes the backend copy in place. removeAll drops every entry equal to any entry in the
	 * input lists.
	 */
	private static void removeAttendeesFromBackend(EventData input, EventData backend)
	{
		backend.mandatoryAttendees.removeAll(input.mandatoryAttendees);
		backend.optionalAttendees.removeAll(input.optionalAttendees);
	}

	/**
	 * Changes the backend copy in place by appending the input attendees to both lists.
	 */
	private static void addAttendeesToBackend(EventData input, EventData backend)
	{
		backend.mandatoryAttendees.addAll(input.mandatoryAttendees);
		backend.optionalAttendees.addAll(input.optionalAttendees);
	}

	private Response modifyAttendeesInternal(
		String authToken,
		String requestBody,
		Event event,
		boolean doAdd
	)
	{
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		if (event == null)
		{
			return Response.status(404).build();
		}
		EventData incomingData = GetRequestObject(requestBody, EventData.class);
		// The current appointment is read fresh from the backend, so the request only has to list
		// the attendees to add or remove, not the full set.
		EventData zimbraData = this.data.getZimbra().user_getAppointment(event.getZimbraId(), true);
		if (zimbraData != null)
		{
			if (doAdd)
			{
				addAttendeesToBackend(incomingData, zimbraData);
			}
			else
			{
				removeAttendeesFromBackend(incomingData, zimbraData);
			}
			// The whole modified appointment is written back. The caller and motivation arguments
			// stay null, as in editEventInternal.
			this.data.getZimbra().user_modifyAppointment(event.getZimbraId(), zimbraData, null, null);
		}

		// The local Event is refreshed from the backend's data after the change, not from the
		// request body.
		event.updateFrom(zimbraData, data);
		commitTransaction();
		return Response.ok().build();
	}

	@Path("/zimbraId/{zimbraId}/invitationReply")
	@POST
	public Response invitaionReply(
			@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("zimbraId") String zimbraId,
			@QueryParam("answer") String answer,
			@QueryParam("notify") String notify,
			@QueryParam("message") String message
			)
	{
		VNC.AssertNotNullOrEmpty(zimbraId, "zimbraId");
		return invitationReplyInternal(authToken, this.data.Events.getByZimbraId(zimbraId), answer, notify, message);
	}

	@Path("/{vncId}/invitationReply")
	@POST
	public Response invitaionReply(
			@HeaderParam("X-VNC-Auth") String authToken,
			@PathParam("vncId") Integer vncId,
			@QueryParam("answer") String answer,
			@QueryParam("notify") String notify,
			@QueryParam("message") String message
			)
	{
		VNC.AssertNotNull(vncId, "vncId");
		return invitationReplyInternal(authToken, this.data.Events.getById(vncId), answer, notify, message);
	}

	private Response invitationReplyInternal(
			String authToken,
			Event event,
			String answerString,
			String notify, // unused
			String message
			)
	{
		getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
		// valueOf needs the exact constant name. Any other answer throws before the 404 check is
		// reached.
		InviteReplyVerb verb = InviteReplyVerb.valueOf(answerString);
		if (event == null)
		{
			return Response.status(404).build();
		}
		if (StringUtils.isNotEmpty(event.getZimbraId()))
		{
			// Only the backend receives the reply. The local Event is left unchanged and nothing
			// is committed here.
			data.getZimbra().user_sendInviteReply(event.getZimbraId(), verb, false);
		}
		return Response.ok().build();
	}

}
