/*
 * Sends an e-mail on behalf of a caller who holds a Full session, as described by a JSON request
 * body. The handler checks the fields, settles the sender and hands the message parts to the mail
 * service. Every failure, whether from the checks or from sending, becomes a reply through
 * GenerateServerErrorResponse2.
 */
package biz.evvimex.middleware.api.controller;

import biz.evvimex.common.EMailParts;
import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.model.MiscSendmailRequest;
import biz.evvimex.middleware.model.exceptions.WebServiceException;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/misc")
public class MiscController extends ApiController {

	@Path("/sendmail")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response sendmail(
			@HeaderParam("X-VNC-Auth") String sessionId,
			String strReq
	) {
		try {
			// The body must be parsed before the session is fetched, because the session lookup
			// takes the parsed request as well as the header value.
			MiscSendmailRequest request = super.GetRequestObject(strReq, MiscSendmailRequest.class);
			WebServiceSession session =  getSessionFromRequestOrFail(request, sessionId, WebServiceSession.SessionType.Full);
			VNC.AssertNotNullOrEmpty(request.toAddress, "toAddress");
			VNC.AssertNotNullOrEmpty(request.subject, "subject");
			// Either body may be empty but not both; the test uses isEmpty, so a body of only
			// spaces passes.
			if(StringUtils.isEmpty(request.bodyHtml) && StringUtils.isEmpty(request.bodyText)) {
				throw new InvalidArgumentException("One of bodyHtml and bodyText must not be empty.");
			}
			String fromAddress = request.fromAddress;
			String fromName = request.fromName;
			// With no fromAddress, both sender fields come from the account. A supplied address
			// must equal the account user name, ignoring case, and the request's fromName is then
			// kept as given.
			if(StringUtils.isEmpty(fromAddress)) {
				fromAddress = session.getAccount().getUserName();
				fromName = session.getAccount().getDisplayName();
			} else if(!fromAddress.equalsIgnoreCase(session.getAccount().getUserName())) {
				throw new InvalidArgumentException("fromAddress must be the address of the session's account.");
			}
			EMailParts parts = new EMailParts(request.subject, request.bodyHtml, request.bodyText, null, null);
			// A null result means success; any other string is taken as the error text.
			String result = data.serviceOps.sendMultiPartEMail(fromName, fromAddress, request.toAddress, parts);
			if(result != null) {
				// This exception is caught just below and passed to GenerateServerErrorResponse2
				// with status 500 attached.
				throw new WebServiceException(result, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			}
			return Response.ok().build();
		} catch(Exception e) {
			return GenerateServerErrorResponse2(e);
		}
	}
}
