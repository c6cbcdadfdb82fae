/*
 * Serves REST requests to create, look up and delete conferences, and admits only callers whose IP
 * address is on the configured whitelist. Each endpoint checks the address first. It then does its
 * data work inside one transaction, which is committed before the reply is returned. If anything
 * throws, the transaction is rolled back and GenerateServerErrorResponse2 builds the reply. A
 * conference is found by id, or by name and start time when allocating.
 */
package biz.evvimex.middleware.api.controller;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.VNCTalkConference;
import biz.evvimex.middleware.model.JICOFOResponse;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.time.DateUtils;

@Path("/vnctalk/jicofo")
public class JICOFOController extends ApiController {
	@POST
	@Consumes("application/x-www-form-urlencoded")
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/conference")
	public Response allocateConference(@Context HttpServletRequest request, @QueryParam("name") String name, @QueryParam("start_time") String start_time, @QueryParam("mail_owner") String mail_owner) {
		// Runs before any transaction starts, so a refused caller gets a bare 403 and no data is
		// touched.
		if(!isIPWhitelisted(request.getRemoteAddr())) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			Response response = null;
			startTransaction();
			String baseUrl = SiteConfig.Settings.ConferenceBaseURL();
			// A start_time that fails to parse throws here, so control reaches the catch below,
			// which rolls back the transaction already opened.
			Date startTime = VNC.ISO8601_SECONDS.parse(start_time);
			List<VNCTalkConference> existingConferences = data.VNCTalkConferences.get(name, startTime);
			// Name plus start time act as the duplicate key: any match means no new conference is
			// created.
			if(existingConferences.isEmpty()) {
				UserAccount owner = data.UserAccounts().getByUserName(mail_owner);
				if(owner == null) {
					response = Response.status(HttpServletResponse.SC_FORBIDDEN)
							.entity(SerializeJSON(new JICOFOResponse("Designated conference owner not found"))).build();
				} else {
					// The end is fixed at three hours after the start, so a start of 10:00:00
					// gives an end of 13:00:00.
					VNCTalkConference vncTalkConference = data.VNCTalkConferences.create(owner, name, startTime, DateUtils.addHours(startTime, 3), baseUrl);
					response = Response.status(HttpServletResponse.SC_CREATED)
							.entity(SerializeJSON(new JICOFOResponse(vncTalkConference.getId(), vncTalkConference.getName(), vncTalkConference.getOwnerUserName(), vncTalkConference.getStartTime(), vncTalkConference.getDurationMinutes())))
							.build();
				}
			} else {
				// On a duplicate the reply is 409 and carries only the id of the last match in the
				// returned list.
				response = Response.status(HttpServletResponse.SC_CONFLICT)
						.entity(SerializeJSON(new JICOFOResponse(existingConferences.get(existingConferences.size() - 1).getId())))
						.build();
			}
			// Reached on every path that did not throw, including 403 and 409, so the transaction
			// is always closed before the reply goes out.
			commitTransaction();
			return response;
		} catch(Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/conference/{conferenceId}")
	public Response queryConference(@Context HttpServletRequest request, @PathParam("conferenceId") int conferenceId) {
		if(!isIPWhitelisted(request.getRemoteAddr())) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			JICOFOResponse response = null;
			startTransaction();
			VNCTalkConference vncTalkConference = data.VNCTalkConferences.get(conferenceId);
			if(vncTalkConference != null) {
				response = new JICOFOResponse(vncTalkConference.getId(), vncTalkConference.getName(), vncTalkConference.getOwnerUserName(), vncTalkConference.getStartTime(), vncTalkConference.getDurationMinutes());
			}
			// The reply object is built while the transaction is open and checked only after
			// commit, so a missing id still commits before the 404 is sent.
			commitTransaction();
			if(response == null) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			return Response.status(HttpServletResponse.SC_OK).entity(SerializeJSON(response)).build();
		} catch(Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}

	@DELETE
	@Path("/conference/{conferenceId}")
	public Response deleteConference(@Context HttpServletRequest request, @PathParam("conferenceId") int conferenceId) {
		if(!isIPWhitelisted(request.getRemoteAddr())) {
			return Response.status(Response.Status.FORBIDDEN).build();
		}
		try {
			Response response = null;
			startTransaction();
			VNCTalkConference vncTalkConference = data.VNCTalkConferences.get(conferenceId);
			// The existence check lets a missing id answer 404 instead of reaching delete.
			if(vncTalkConference == null) {
				response = Response.status(HttpServletResponse.SC_NOT_FOUND).build();
			} else {
				data.VNCTalkConferences.delete(conferenceId);
				response = Response.status(HttpServletResponse.SC_OK).build();
			}
			commitTransaction();
			return response;
		} catch(Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}

	private static boolean isIPWhitelisted(String remoteAddress) {
		final String logtag = "JICOFOController.isIPWhitelisted()";
		try {
			// The whitelist is matched against the address text as InetAddress formats it, not
			// against the raw remote address; a host name given here instead of a literal address
			// would be resolved.
			String ip = InetAddress.getByName(remoteAddress).getHostAddress();
			if(SiteConfig.Settings.getJicofoIpWhitelist().contains(ip)) {
				Log.debug(logtag, ip + ": ok, is whitelisted");
				return true;
			}
		} catch(UnknownHostException x) {
			Log.error(logtag, "unparseable inet address: " + remoteAddress);
			return false;
		}
		Log.warning(logtag, "NOT FOUND IN WHITELIST: " + remoteAddress);
		return false;
	}
}
