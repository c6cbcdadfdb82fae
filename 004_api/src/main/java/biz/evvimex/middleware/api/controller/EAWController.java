/*
 * Serves REST endpoints that read, store, auto-detect and delete a user's incoming and outgoing
 * mail server configurations, keyed by email address. Each endpoint opens a transaction, resolves
 * the caller's full session from the X-VNC-Auth header, and works on data.MailServerConfigs() for
 * that session's account before committing. Any exception rolls the transaction back and becomes a
 * server-error response. Every stored config passes through setConfig(UserAccount, ...), which
 * runs a live connection test first. The autoconfigure endpoint asks AutoConfigRepository for
 * candidate configs, keeps one per direction, stores each, and checks the domain in DNS when a
 * direction comes up empty.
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

/**
 * External Account Wizard / mailserver-configuration WS-controller
 */
@Path("/external-mail-accounts")
public class EAWController extends ApiController {

	@Path("/incoming/{emailAddress}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getIncomingConfig(
		@PathParam("emailAddress") String emailAddress,
		@HeaderParam("X-VNC-Auth") String sessionId)
	{
		return getConfig(emailAddress, sessionId, MailServerDirection.INCOMING);
	}

	@Path("/outgoing/{emailAddress}")
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOutgoingConfig(
		@PathParam("emailAddress") String emailAddress,
		@HeaderParam("X-VNC-Auth") String sessionId)
	{
		return getConfig(emailAddress, sessionId, MailServerDirection.OUTGOING);
	}

	/**
	 * Shared by both GET endpoints. The transaction is committed before the response is built, so
	 * a missing config also commits and then answers 404 with no body.
	 */
	private Response getConfig(
		String emailAddress,
		String sessionId,
		MailServerDirection direction)
	{
		try
		{
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);
			// Lowercasing here matches what setConfig and deleteConfig do, so a mixed-case address
			// in the URL finds the same record.
			emailAddress = emailAddress.toLowerCase();
			MailServerConfig config = data.MailServerConfigs().get(session.getAccount(), emailAddress, direction);
			
			MailServerConfigView result = null;
			if (config != null) result = config.toViewModel();

			commitTransaction();
			if (result != null)
			{
				return this.GenerateResponse(result);
			}
			else
			{
				return Response.status(Response.Status.NOT_FOUND).build();
			}
		}
		catch (Exception e)
		{
			this.rollbackTransaction();
			return this.GenerateServerErrorResponse2(e);
		}
	}

	@Path("/incoming/{emailAddress}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setIncomingConfig(
		@PathParam("emailAddress") String emailAddress,
		@HeaderParam("X-VNC-Auth") String sessionId,
		String requestBody)
	{
		return setConfig(emailAddress, sessionId, requestBody, MailServerDirection.INCOMING);
	}

	@Path("/outgoing/{emailAddress}")
	@PUT
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response setOutgoingConfig(
		@PathParam("emailAddress") String emailAddress,
		@HeaderParam("X-VNC-Auth") String sessionId,
		String requestBody)
	{
		return setConfig(emailAddress, sessionId, requestBody, MailServerDirection.OUTGOING);
	}
	
	// save a mailserver configuration using a (supposedly valid) email address (and direction)
	private Response setConfig(
		String emailAddress,
		String sessionId,
		String requestBody,
		MailServerDirection direction)
	{
		try
		{
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);
			// The address and direction from the URL overwrite whatever the body carries, so the
			// path alone decides where the config is stored.
			MailServerConfigView config = GetRequestObject(requestBody, MailServerConfigView.class);
			
			emailAddress = emailAddress.toLowerCase();

			config.setMailAddress(VNC.assertAndUnifyEMailAddress(emailAddress));
			config.setDirection(direction);
			if (StrUtil.isEmpty(config.getUsername())) config.setUsername(config.getMailAddress());
			
			// The success text is fixed. The boolean from the store call becomes the third field.
			// A failed connection test throws before this response is built, so the client gets
			// the error response and the transaction is rolled back.
			EAWSetConfigResponse response = new EAWSetConfigResponse(true, "Account has been added successfully", setConfig(session.getAccount(), config));
			
			commitTransaction();
			return this.GenerateResponse(response);
		}
		catch (Exception e)
		{
			this.rollbackTransaction();
			return this.GenerateServerErrorResponse2(e);
		}
	}
	
	/**
	 * Used by both the PUT path and autoconfigure. It asserts the config is non-null and runs
	 * AutoConfigRepository.checkConfig. A failed check throws a WebServiceException with status
	 * 400 naming the direction. Otherwise it returns the repository's boolean unchanged, which
	 * callers report as the result or "updated" flag.
	 */
	private boolean setConfig(UserAccount account, MailServerConfigView config)
	{
		VNC.AssertNotNull(config, "config");
		MailServerDirection direction = config.getDirection();
		if (!AutoConfigRepository.checkConfig(config)) 
			throw new WebServiceException("Connection test failed for " + direction + " mail server config.", 400);
		return data.MailServerConfigs().setConfig(account, config);
	}

	@Path("/autoconfigure")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response configureMailAccount(
		@HeaderParam("X-VNC-Auth") String sessionId,
		String requestBody)
	{
		try
		{
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);
			AutoConfigRequest configRequest = GetRequestObject(requestBody, AutoConfigRequest.class);
			// The address is unified before discovery. A missing password throws
			// InvalidArgumentException, which ends in rollback and an error response.
			configRequest.emailAddress = VNC.assertAndUnifyEMailAddress(configRequest.emailAddress);
			if (StringUtils.isEmpty(configRequest.password)) 
				throw new InvalidArgumentException("empty password");

			// autoconfig
			// a map of SocketType+Protocol to the configs themselves. this will make sure, there will be no multiple configs for the same protocol+socketType.
			Map<MailServerDirection, SortedMap<String, MailServerConfigView>> configMap = new HashMap<MailServerDirection, SortedMap<String, MailServerConfigView>>();
			
			// Both directions are seeded with empty maps, so the later get() calls never return
			// null.
			configMap.put(MailServerDirection.INCOMING, new TreeMap<String, MailServerConfigView>());
			configMap.put(MailServerDirection.OUTGOING, new TreeMap<String, MailServerConfigView>());
			
			for (MailServerConfigView config : AutoConfig.getAutoConfig(configRequest.emailAddress, configRequest.password))
			{
				if (config.getDirection() == MailServerDirection.INCOMING)
				{
					// The key joins socket type then protocol. A later candidate with the same
					// pair replaces the earlier one. The TreeMap keeps keys in string order, and
					// that order decides which value comes first when one is picked below.
					// Candidates whose direction is neither INCOMING nor OUTGOING are dropped.
					configMap.get(MailServerDirection.INCOMING).put(config.getSocketType().toString() + config.getProtocol().toString(), config);
				}
				else if (config.getDirection() == MailServerDirection.OUTGOING)
				{
					configMap.get(MailServerDirection.OUTGOING).put(config.getSocketType().toString() + config.getProtocol().toString(), config);
				}
			}

			ExternalMailAccountAutoConfigResponse response = new ExternalMailAccountAutoConfigResponse();
			if (configMap.get(MailServerDirection.INCOMING).size() > 0)
			{
				MailServerConfigView config = VNC.getFirstOrNull(configMap.get(MailServerDirection.INCOMING).values()); /// TODO: choose Incoming config by order
				response.IncomingConfigSuccess = true;
				response.IncomingConfig = config;
				// Each chosen config still goes through the connection test. If the incoming
				// config is saved and the outgoing test then throws, the whole transaction is
				// rolled back and neither is kept.
				response.IncomingConfigUpdated = setConfig(session.getAccount(), config);
			}
			if (configMap.get(MailServerDirection.OUTGOING).size() > 0)
			{
				MailServerConfigView config = VNC.getFirstOrNull(configMap.get(MailServerDirection.OUTGOING).values()); /// TODO: choose Outgoing config by order
				response.OutgoingConfigSuccess = true;
				response.OutgoingConfig = config;
				response.OutgoingConfigUpdated = setConfig(session.getAccount(), config);
			}
			
			// DNS is only consulted when at least one direction found no candidate. When both were
			// found, the domain is taken to exist.
			if (response.IncomingConfigSuccess && response.OutgoingConfigSuccess)
			{
				response.MailDomainExists = true;
			}
			else
			{
				// does the domain of given mail address exists?
				String domainName = AutoConfig.getDomainNameFromEmail(configRequest.emailAddress);
				response.MailDomainExists = DNSHelper.domainExists(domainName);
			}

			commitTransaction();
			return this.GenerateResponse(response);
		}
		catch (Exception e)
		{
			this.rollbackTransaction();
			return this.GenerateServerErrorResponse2(e);
		}
	}
	
	@DELETE
	@Path("incoming/{emailAddress}")
	public Response deleteIncomingConfig(
		@PathParam("emailAddress") String emailAddress,
		@HeaderParam("X-VNC-Auth") String sessionId)
	{
		return deleteConfig(emailAddress, sessionId, MailServerDirection.INCOMING);
	}

	@DELETE
	@Path("outgoing/{emailAddress}")
	public Response deleteOutgoingConfig(
		@PathParam("emailAddress") String emailAddress,
		@HeaderParam("X-VNC-Auth") String sessionId)
	{
		return deleteConfig(emailAddress, sessionId, MailServerDirection.OUTGOING);
	}

	/**
	 * Shared by both DELETE endpoints. It answers 200 with an empty body once the transaction
	 * commits.
	 */
	private Response deleteConfig(String emailAddress, String sessionId, MailServerDirection direction)
	{
		try
		{
			// Logged before lowercasing, so the address appears as the client sent it.
			debug("deleteConfig(" + emailAddress + ", " + direction + ")");
			
			startTransaction();
			WebServiceSession session = getSessionFromRequestOrFail(sessionId, WebServiceSession.SessionType.Full);
			emailAddress = emailAddress.toLowerCase();

			data.MailServerConfigs().delete(session.getAccount(), emailAddress, direction);
			// for incoming configs, also delete the whole data source
			if (direction == MailServerDirection.INCOMING && this.data.HasZimbra)
				data.getZimbra().user_TryDeleteMailDataSourceAndFolderByName(session.getAccount(), emailAddress);

			commitTransaction();

			return Response.status(Response.Status.OK).build();
		}
		catch (Exception e)
		{
			this.rollbackTransaction();
			return this.GenerateServerErrorResponse2(e);
		}
	}
	
	/**
	 * One repository per controller instance, used for discovery and for splitting the domain off
	 * an address. checkConfig is called statically instead.
	 */
	private final AutoConfigRepository AutoConfig = new AutoConfigRepository();
}
