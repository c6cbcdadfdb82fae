/*
 * Sends a multipart email on behalf of a caller with a Full session. The JSON body is parsed
 * first, because the session lookup takes the parsed request as well as the auth header. The
 * address, subject and body are then checked, the sender is fixed to the session's account, and
 * the mail goes out through serviceOps.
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
public class MiscController extends ApiController 
{
	@Path("/sendmail")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response sendmail ( @HeaderParam("X-VNC-Auth") String authKey, String jsonEMailData )
	{
		try
		{
			// Parses the body before the session lookup, because the session lookup takes the
			// parsed request as well as the header key.
			MiscSendmailRequest r = super.GetRequestObject( jsonEMailData, MiscSendmailRequest.class );
			WebServiceSession sess = this.getSessionFromRequestOrFail( r, authKey, WebServiceSession.SessionType.Full );
			
			VNC.AssertNotNullOrEmpty(r.toAddress, "toAddress");
			VNC.AssertNotNullOrEmpty(r.subject, "subject");
			if( StringUtils.isEmpty(r.bodyHtml) && StringUtils.isEmpty(r.bodyText) )
				throw new InvalidArgumentException( "One of bodyHtml and bodyText must not be empty." );

			String from = r.fromAddress;
			String fromName = r.fromName;
			// A fromAddress that is given must equal the account's user name, ignoring case. When
			// it matches, the request's fromName is kept as is, even if empty.
			if( !StringUtils.isEmpty(from) && !from.equalsIgnoreCase(sess.getAccount().getUserName()) )
				throw new InvalidArgumentException( "fromAddress must match the session's account." );
				
			// default to the session's account as sender
			if( StringUtils.isEmpty(from) )
			{
				from = sess.getAccount().getUserName();
				fromName = sess.getAccount().getDisplayName();
			}
			
			EMailParts eml = new EMailParts( r.subject, r.bodyHtml, r.bodyText, null, null );
			String error = data.serviceOps.sendMultiPartEMail(fromName, from, r.toAddress, eml);
			// A non-null error string becomes a WebServiceException with status 500. The catch
			// below turns it into the error response.
			if( error != null )
				throw new WebServiceException(error, Response.Status.INTERNAL_SERVER_ERROR.getStatusCode() );
			return Response.ok().build();
		} 
		catch (Exception e) 
		{
			return GenerateServerErrorResponse2(e);
		}
	}
}
