package biz.evvimex.middleware.api.controller;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.model.LicenseInfo;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.NewCookie;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.apache.commons.lang3.StringUtils;

@Path("/licenses")
public class LicensesController extends ApiController {

	/**
	 * Returns global license state.
	 * IMPORTANT: Effective number of permitted accounts / used accounts is going to be inaccurate (in fact, it will be the same
	 * number as is returned for current session). Use {@link #getCurrentDomainLicenseState} for accurate state.
	 * Requires session of type {@link biz.evvimex.middleware.core.common.WebServiceSession.SessionType#Full}. 
	 * 
	 * @param sessionId Session ID.
	 * @return Response object.
	 */
	@Path("/global")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getGlobalLicenseState(
			@HeaderParam("X-VNC-Auth") String sessionId
	) {
		WebServiceSession session = getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);
		// Same computation as getCurrentDomainLicenseState. The figures come from this session's
		// order number.
		LicenseInfo result = data.serviceOps.getLicenseStateForSessionNumber(DirectoryData.Sessions.getSessionOrderNumber(session));
		ResponseBuilder response = Response.ok(SerializeJSON(result));
		addTALK_AUTHCookie(session, response);
		return response.build();
	}

	/**
	 * Returns license state of the current domain.
	 * Requires session of type {@link biz.evvimex.middleware.core.common.WebServiceSession.SessionType#Full}. 
	 * 
	 * @param sessionId Session ID.
	 * @return Response object.
	 */
	@Path("/current-domain")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCurrentDomainLicenseState(
			@HeaderParam("X-VNC-Auth") String sessionId
	) {
		WebServiceSession session = getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);
		LicenseInfo result = data.serviceOps.getLicenseStateForSessionNumber(DirectoryData.Sessions.getSessionOrderNumber(session));
		ResponseBuilder response = Response.ok(SerializeJSON(result));
		addTALK_AUTHCookie(session, response);
		return response.build();
	}

	/**
	 * The cookie is added only when a cookie domain is configured and the session carries a token.
	 * Otherwise the response goes out without it and nothing fails.
	 */
	private static void addTALK_AUTHCookie(WebServiceSession session, ResponseBuilder response) {
		String zmAuth = session.getZmAuthToken();
		final String talkAuthDomain = SiteConfig.Settings.VNCTalk_auth_cookie_domain();
		if(StringUtils.isNotBlank(talkAuthDomain) &&
				StringUtils.isNotBlank(zmAuth))
		{
			// Path "/", empty comment, max age 3600 seconds (one hour), and HttpOnly, so page
			// scripts cannot read it.
			response.cookie(new NewCookie("TALK_AUTH", zmAuth, "/", talkAuthDomain, "", 3600, false, true));
		}
	}
}
