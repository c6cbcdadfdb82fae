/*
 * Reports license state as JSON to callers with a Full session taken from the X-VNC-Auth header.
 * Both endpoints map the session to an order number and fetch the license state for that number,
 * so both return the same data.
 */
package biz.evvimex.middleware.api.controller;

import biz.evvimex.middleware.core.common.WebServiceSession;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/licenses")
public class LicensesController extends ApiController 
{
	@Path("/global")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGlobalLicenseState (@HeaderParam("X-VNC-Auth") String authKey)
	{
		WebServiceSession sess = this.getSessionFromRequestOrFail(authKey, WebServiceSession.SessionType.Full);
		int orderNr = Sessions.getSessionOrderNumber(sess);
		// No try block wraps these calls, so any exception from the session lookup or the license
		// query is not turned into a response here.
		Object licState = data.serviceOps.getLicenseStateForSessionNumber(orderNr);
		return Response.ok(SerializeJSON(licState)).build();
	}

	@Path("/current-domain")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentDomainLicenseState (@HeaderParam("X-VNC-Auth") String authKey)
	{
		WebServiceSession sess = this.getSessionFromRequestOrFail(authKey, WebServiceSession.SessionType.Full);
		int orderNr = Sessions.getSessionOrderNumber(sess);
		Object licState = data.serviceOps.getLicenseStateForSessionNumber(orderNr);
		return Response.ok(SerializeJSON(licState)).build();
	}
}
