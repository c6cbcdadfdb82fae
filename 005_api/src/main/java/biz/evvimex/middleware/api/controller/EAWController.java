/*
 * Serves REST endpoints under /external-mail-accounts that read, store, auto-detect and delete the
 * signed-in user's incoming and outgoing external mail server settings. Each pair of public
 * endpoints hands off to one private helper keyed by MailServerDirection. Every helper opens a
 * transaction, resolves a Full session from the X-VNC-Auth header and works through
 * data.MailServerConfigs() before committing. On any exception it rolls back and returns
 * GenerateServerErrorResponse2. All writes pass through setConfig(UserAccount, view), which runs a
 * connection check before storing.
 */
package biz.evvimex.middleware.api.controller;

import biz.evvimex.common.StrUtil;
import biz.evvimex.common.VNC;
import biz.evvimex.common.exceptions.InvalidArgumentException;
import biz.evvimex.middleware.core.common.DNSHelper;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.model.MailServerConfig;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.datarepository.AutoConfigRepository;
import biz.evvimex.middleware.model.AutoConfigRequest;
import biz.evvimex.middleware.model.EAWSetConfigResponse;
import biz.evvimex.middleware.model.ExternalMailAccountAutoConfigResponse;
import biz.evvimex.middleware.model.MailServerConfigView;
import biz.evvimex.middleware.model.MailServerDirection;
import biz.evvimex.middleware.model.exceptions.WebServiceException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

@Path("/external-mail-accounts")
public class EAWController extends ApiController {

	@Path("/incoming/{emailAddress}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIncomingConfig(@PathParam("emailAddress") String emailAddress,
			@HeaderParam("X-VNC-Auth") String authToken) {
		return getConfig(emailAddress, authToken, MailServerDirection.INCOMING);
	}

	@Path("/outgoing/{emailAddress}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOutgoingConfig(@PathParam("emailAddress") String emailAddress,
			@HeaderParam("X-VNC-Auth") String authToken) {
		return getConfig(emailAddress, authToken, MailServerDirection.OUTGOING);
	}

	/**
	 * Lowercases the path address before the lookup, matching the lowercasing done when settings
	 * are stored. A missing record yields 404 with no body.
	 */
	private Response getConfig(String emailAddress, String authToken, MailServerDirection direction) {
		try {
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
			emailAddress = emailAddress.toLowerCase();
			MailServerConfig config = data.MailServerConfigs().get(session.getAccount(), emailAddress, direction);
			// The view model is built while the transaction is still open and sent only after the
			// commit.
			MailServerConfigView view = null;
			if (config != null) {
				view = config.toViewModel();
			}
			commitTransaction();
			if (view != null) {
				return GenerateResponse(view);
			} else {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
		} catch (Exception ex) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(ex);
		}
	}

	@Path("/incoming/{emailAddress}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setIncomingConfig(@PathParam("emailAddress") String emailAddress,
			@HeaderParam("X-VNC-Auth") String authToken, String requestBody) {
		return setConfig(emailAddress, authToken, requestBody, MailServerDirection.INCOMING);
	}

	@Path("/outgoing/{emailAddress}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setOutgoingConfig(@PathParam("emailAddress") String emailAddress,
			@HeaderParam("X-VNC-Auth") String authToken, String requestBody) {
		return setConfig(emailAddress, authToken, requestBody, MailServerDirection.OUTGOING);
	}

	/**
	 * The address and direction come from the path and overwrite whatever the JSON body holds.
	 * This means one body cannot target another address or direction.
	 */
	private Response setConfig(String emailAddress, String authToken, String requestBody,
			MailServerDirection direction) {
		try {
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
			MailServerConfigView view = GetRequestObject(requestBody, MailServerConfigView.class);
			String mailAddress = VNC.assertAndUnifyEMailAddress(emailAddress.toLowerCase());
			view.setMailAddress(mailAddress);
			view.setDirection(direction);

			// An empty username falls back to the unified mail address, so providers that log in
			// with the full address need no username field.
			if (StrUtil.isEmpty(view.getUsername())) {
				view.setUsername(view.getMailAddress());
			}

			// The message text is fixed. The boolean from the store call is passed as the third
			// argument.
			EAWSetConfigResponse response = new EAWSetConfigResponse(true, "Account has been added successfully",
					setConfig(session.getAccount(), view));
			commitTransaction();
			return GenerateResponse(response);
		} catch (Exception ex) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(ex);
		}
	}

	/**
	 * Shared by the PUT endpoints and autoconfigure. A failed AutoConfigRepository.checkConfig
	 * throws a WebServiceException with status 400. That exception reaches the caller's catch
	 * block, which rolls back the whole transaction. Otherwise it returns whatever the
	 * repository's setConfig returns.
	 */
	private boolean setConfig(UserAccount account, MailServerConfigView view) {
		VNC.AssertNotNull(view, "config");
		MailServerDirection direction = view.getDirection();
		if (!AutoConfigRepository.checkConfig(view)) {
			throw new WebServiceException("Connection test failed for " + direction + " mail server config.", 400);
		}
		return data.MailServerConfigs().setConfig(account, view);
	}

	/**
	 * Requires a non-empty password, since the detected settings are connection-checked before
	 * they are saved.
	 */
	@Path("/autoconfigure")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response configureMailAccount(@HeaderParam("X-VNC-Auth") String authToken, String requestBody) {
		try {
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(authToken, WebServiceSession.SessionType.Full);
			AutoConfigRequest req = GetRequestObject(requestBody, AutoConfigRequest.class);
			req.emailAddress = VNC.assertAndUnifyEMailAddress(req.emailAddress);
			if (StringUtils.isEmpty(req.password)) {
				throw new InvalidArgumentException("empty password");
			}

			// do autoconfig
			final Map<MailServerDirection, SortedMap<String, MailServerConfigView>> map = new HashMap<>();
			map.put(MailServerDirection.INCOMING, new TreeMap<>());
			map.put(MailServerDirection.OUTGOING, new TreeMap<>());

			for (MailServerConfigView view : AutoConfig.getAutoConfig(req.emailAddress, req.password)) {
				if (view.getDirection() == MailServerDirection.INCOMING) {
					map.get(MailServerDirection.INCOMING).put(view.getSocketType().toString() + view.getProtocol().toString(), view);
				} else if (view.getDirection() == MailServerDirection.OUTGOING) {
					map.get(MailServerDirection.OUTGOING).put(view.getSocketType().toString() + view.getProtocol().toString(), view);
				}
			}

			final ExternalMailAccountAutoConfigResponse response = new ExternalMailAccountAutoConfigResponse();
			// setConfig() --->>>
			if (map.get(MailServerDirection.INCOMING).size() > 0) {
				// TreeMap values iterate in key order, so the entry taken is the one whose
				// concatenated key sorts lowest.
				final MailServerConfigView entry = (MailServerConfigView) VNC.getFirstOrNull(map.get(MailServerDirection.INCOMING).values());
				response.IncomingConfigSuccess = true;
				response.IncomingConfig = entry;
				// If this save's connection check fails, the exception aborts the request. The
				// rollback then also undoes an incoming save made earlier in the same transaction.
				response.IncomingConfigUpdated = setConfig(session.getAccount(), entry);
			}
			if (map.get(MailServerDirection.OUTGOING).size() > 0) {
				final MailServerConfigView entry = (MailServerConfigView) VNC.getFirstOrNull(map.get(MailServerDirection.OUTGOING).values());
				response.OutgoingConfigSuccess = true;
				response.OutgoingConfig = entry;
				response.OutgoingConfigUpdated = setConfig(session.getAccount(), entry);
			}

			// The DNS lookup runs only when at least one direction produced no candidate. This
			// lets the caller tell an unknown domain from one without usable settings.
			if (response.IncomingConfigSuccess && response.OutgoingConfigSuccess) {
				response.MailDomainExists = true;
			} else {
				final String domain = AutoConfig.getDomainNameFromEmail(req.emailAddress);
				response.MailDomainExists = DNSHelper.domainExists(domain);
			}

			commitTransaction();
			return GenerateResponse(response);
		} catch (Exception ex) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(ex);
		}
	}

	@DELETE
	@Path("incoming/{emailAddress}")
	public Response deleteIncomingConfig(@PathParam("emailAddress") String emailAddress,
			@HeaderParam("X-VNC-Auth") String authToken) {
		return deleteConfig(emailAddress, authToken, MailServerDirection.INCOMING);
	}

	@DELETE
	@Path("outgoing/{emailAddress}")
	public Response deleteOutgoingConfig(@PathParam("emailAddress") String emailAddress,
			@HeaderParam("X-VNC-Auth") String authToken) {
		return deleteConfig(emailAddress, authToken, MailServerDirection.OUTGOING);
	}

	/**
	 * Removes the stored settings for the address and direction. For incoming settings, and only
	 * when data.HasZimbra is set, it also asks Zimbra to remove the mail data source and folder
	 * named after the address.
	 */
	private Response deleteConfig(String emailAddress, String authToken, MailServerDirection direction) {
		try {
			debug("deleteConfig(" + emailAddress + ", " + direction + ")");
			startTransaction();
			WebServiceSession session = this.getSessionFromRequestOrFail(authToken,
					WebServiceSession.SessionType.Full);
			emailAddress = emailAddress.toLowerCase();
			data.MailServerConfigs().delete(session.getAccount(), emailAddress, direction);
			if (direction == MailServerDirection.INCOMING && data.HasZimbra) {
				data.getZimbra().user_TryDeleteMailDataSourceAndFolderByName(session.getAccount(), emailAddress);
			}
			commitTransaction();

			return Response.status(Response.Status.OK).build();
		} catch (Exception ex) {
			rollbackTransaction();
			return GenerateServerErrorResponse2(ex);
		}
	}

	/**
	 * Repository instance shared by all requests on this controller, used for candidate discovery
	 * and domain extraction.
	 */
	private final AutoConfigRepository AutoConfig = new AutoConfigRepository();
}
