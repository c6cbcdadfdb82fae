/*
 * Serves REST endpoints under /vnctalk/jicofo that create, read and delete VNCTalk conference
 * records, only for client addresses on a configured whitelist. Each endpoint first checks the
 * caller's address with isIPWhitelisted and answers 403 with no body if the check fails. It then
 * does its data work inside a transaction that is committed before the response is returned and
 * rolled back on any exception, which is turned into a server error response. Response bodies are
 * JICOFOResponse objects serialized to JSON.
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
import javax.ws.rs.core.Response.Status;

import org.apache.commons.lang3.time.DateUtils;

@Path("/vnctalk/jicofo")
public class JICOFOController extends ApiController 
{
	// === Allocate a conference ======================================================================================

	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes( {MediaType.APPLICATION_FORM_URLENCODED })
	@Path("/conference")
	public Response allocateConference (@Context HttpServletRequest request, @QueryParam("name") String conferenceName, 
											@QueryParam("start_time") String startTime, @QueryParam("mail_owner") String mailOwner)
	{
		if (!isIPWhitelisted(request.getRemoteAddr()))
			return Response.status(Status.FORBIDDEN).build();
		
		try {
			Response response = null;
			startTransaction();
			
			String baseURL = SiteConfig.Settings.ConferenceBaseURL();
			
			// The start time must be ISO 8601 text to the second; a parse failure jumps to the
			// catch block, which rolls back and returns a server error.
			Date startTimeDate = VNC.ISO8601_SECONDS.parse(startTime);
			// Matches on both name and start time, so the same name with a different start time
			// counts as a new conference.
			List<VNCTalkConference> existingConferences = data.VNCTalkConferences.get(conferenceName, startTimeDate);
			if (existingConferences.isEmpty())
			{
				UserAccount owner = data.UserAccounts().getByUserName(mailOwner);

				// An unknown owner gets 403 with a message body rather than 404, and the
				// transaction is still committed because nothing was written.
				if (owner == null)
				{
					response = Response.status(Status.FORBIDDEN).entity(
							SerializeJSON(new JICOFOResponse("Designated conference owner not found"))
						).build();
				}
				else
				{
					// new conferences last three hours
					VNCTalkConference conf = data.VNCTalkConferences.create(owner, conferenceName, startTimeDate, DateUtils.addHours(startTimeDate, 3), baseURL);
					
					// supplies all the information about the specified VNCTalkConference
					JICOFOResponse jicOfoResponseObject = new JICOFOResponse(conf.getId(), conf.getName(), conf.getOwnerUserName(), conf.getStartTime(), conf.getDurationMinutes());

					// The 201 body carries the new conference's id, name, owner, start time and
					// duration in minutes.
					response = Response.status(Status.CREATED).entity(SerializeJSON(jicOfoResponseObject)).build();
				}
			}
			else
			{
				// Conference already exists: return 409 Conflict with the ID of the last matching conference
				int conferenceId = existingConferences.get(existingConferences.size() - 1).getId();
				JICOFOResponse jicOfoResponseObject = new JICOFOResponse(conferenceId);

				response = Response.status(Status.CONFLICT).entity(SerializeJSON(jicOfoResponseObject)).build();
			}
		
			commitTransaction();
			return response;
		} catch (Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}

	// === Query for a conference =====================================================================

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/conference/{conferenceId}")
	public Response queryConference (@Context HttpServletRequest request, @PathParam("conferenceId") int conferenceId)
	{
		if (!isIPWhitelisted(request.getRemoteAddr()))
			return Response.status(Status.FORBIDDEN).build();
		
		try {
			JICOFOResponse jicOfoResponseObject = null;
			startTransaction();

			// A missing id leaves jicOfoResponseObject null, and that null is turned into 404 only
			// after the commit.
			VNCTalkConference conf = data.VNCTalkConferences.get(conferenceId);

			if (conf != null)
				jicOfoResponseObject = new JICOFOResponse(conf.getId(), conf.getName(), conf.getOwnerUserName(), conf.getStartTime(), conf.getDurationMinutes());
	
			commitTransaction();
			
			if(jicOfoResponseObject == null)
				return Response.status(Status.NOT_FOUND).build();

			return Response.status(Status.OK).entity(SerializeJSON(jicOfoResponseObject)).build();
			
		} catch (Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}
	
	// === Delete a conference =====================================================================================

	@DELETE
	@Path("/conference/{conferenceId}")
	public Response deleteConference (@Context HttpServletRequest request, @PathParam("conferenceId") int conferenceId)
	{
		if (!isIPWhitelisted(request.getRemoteAddr()))
			return Response.status(Status.FORBIDDEN).build();

		try {
			Response response = null;
			startTransaction();
			
			// Existence is checked first so that an unknown id gets 404 and never reaches delete.
			if(data.VNCTalkConferences.get(conferenceId) == null){
				response = Response.status(404).build();
			}
			else{
				data.VNCTalkConferences.delete(conferenceId);
				response = Response.status(200).build();
			}
			
			commitTransaction();
			return response;
		} catch (Exception e) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(e);
		}
	}
	
	
	
	/**
	 * Resolves the remote address with InetAddress and looks up its textual form in the configured
	 * whitelist with contains. It returns false for an address that cannot be resolved, logging an
	 * error, and for one not in the list, logging a warning. A listed address logs at debug level
	 * and returns true.
	 */
	private static boolean isIPWhitelisted(String remoteInetAddr) {
        try {
            String remoteIP = InetAddress.getByName(remoteInetAddr).getHostAddress();
            if (SiteConfig.Settings.getJicofoIpWhitelist().contains(remoteIP)) {
                Log.debug("JICOFOController.isIPWhitelisted()", remoteIP + ": ok, is whitelisted");
                return true;
            }
        } catch (UnknownHostException e) {
            Log.error("JICOFOController.isIPWhitelisted()", "unparseable inet address: " + remoteInetAddr);
            return false;
        }
        
        Log.warning("JICOFOController.isIPWhitelisted()", "NOT FOUND IN WHITELIST: " + remoteInetAddr);
        return false;
    }
	
}
