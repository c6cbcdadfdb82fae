/*
 * Exposes the AXF request handler over WAMP. The constructor builds a router with one realm,
 * serves it through a websocket listener, and opens a local client against that same listener.
 * Each time that client becomes connected it registers the axf.request procedure. Each call is
 * decoded from keyword arguments into an AXFRequest, bound to a session from its Auth map, and
 * passed to the handler, and the result items are flattened into a JSON reply. A static default
 * instance is created and dropped by startDefaultInterface and stopDefaultInterface, and the
 * online flag and subscription are guarded by the instance lock.
 */
package biz.evvimex.middleware.api;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFException;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFRequestHandler;
import biz.evvimex.middleware.core.axf.AXFResponse;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;
import biz.evvimex.middleware.core.axf.PathItem;
import biz.evvimex.middleware.core.axf.ResponseStatus;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.common.WebServiceSession;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.FromStringDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscription;

import ws.wamp.jawampa.Request;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.WampRouter;
import ws.wamp.jawampa.WampRouterBuilder;
import ws.wamp.jawampa.connection.IWampConnectorProvider;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;
import ws.wamp.jawampa.transport.netty.SimpleWampWebsocketListener;

public class WAMPInterface
{
	public final WampRouter Router;
	public final URI RouterUri;
	/**
	 * Connects back to RouterUri and hosts the axf.request procedure, retrying every 3 seconds
	 * without a limit.
	 */
	public final WampClient LocalClient;
	public static final String DefaultRealm = "default";

	private final SimpleWampWebsocketListener Server;
	private final AXFRequestHandler RequestHandler;
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Current registration of axf.request, replaced on every client state change and null while
	 * the client is not connected.
	 */
	private Subscription AxfMethodSubscription;
	/**
	 * True only while the last state seen by handle_localClient_statusChanged was connected.
	 */
	private boolean m_isOnline;
	private final DirectoryData data = DirectoryData.SingletonInstance;

	public static WAMPInterface DefaultInterface;

	public static void startDefaultInterface()
	{
		// A second call while an instance exists does nothing.
		if (DefaultInterface == null)
		{
			Integer wampPort = SiteConfig.WAMPSettings.getPort();

			// Without a port nothing starts and DefaultInterface stays null, so a later call tries
			// again.
			if (wampPort != null)
			{
				DefaultInterface = new WAMPInterface(
					DirectoryData.AXFRequestHandler,
					SiteConfig.WAMPSettings.getBindHost(),
					wampPort,
					SiteConfig.WAMPSettings.getPath(),
					false);
			}
			else
			{
				info("NOT configured - missing wamp.port setting");
			}
		}
	}

	public static void stopDefaultInterface()
	{
		if (DefaultInterface != null)
		{
			DefaultInterface.stop();
			DefaultInterface = null;
		}
	}

	public synchronized boolean isOnline()
	{
		return m_isOnline;
	}

	/**
	 * isOnline also locks this instance; Java locks are reentrant, so the nested call does not
	 * block.
	 */
	private synchronized boolean isAXFRequestRegistered()
	{
		if (isOnline() && AxfMethodSubscription != null && !AxfMethodSubscription.isUnsubscribed())
			return true;

		return false;
	}

	/**
	 * Returns once the listener has started, while the client connects asynchronously, so the
	 * procedure is registered later from the status callback. The status subscription is made
	 * before open so the first connected state is not missed. Failures building the router,
	 * listener or client are rethrown unchecked.
	 */
	public WAMPInterface(
		AXFRequestHandler axfRequestHandler, String serverHostName, int portNumber, String endpointPath,
		boolean secureSocket)
	{
		VNC.AssertNotNull(axfRequestHandler, "axfRequestHandler");

		if (secureSocket)
			throw new UnsupportedOperationException("securesocket not suported yet");

		// Setup the router
		WampRouterBuilder routerBuilder = new WampRouterBuilder();

		try
		{
			routerBuilder.addRealm(DefaultRealm);
			Router = routerBuilder.build();
		}
		catch (Throwable e)
		{
			throw VNC.toRuntimeException(e);
		}

		IWampConnectorProvider connectorProvider = new NettyWampClientConnectorProvider();
		WampClientBuilder clientBuilder = new WampClientBuilder();
		final String uriString = (secureSocket ? "wss://" : "ws://") + serverHostName + ":" + portNumber + "/" + endpointPath;

		RouterUri = URI.create(uriString);

		try
		{
			// Setup the server end on the configured host, port and path
			Server = new SimpleWampWebsocketListener(Router, RouterUri, null);
			Server.start();

			// Setup the client side, connecting to our own Websocket server
			clientBuilder.withConnectorProvider(connectorProvider).withUri(RouterUri.toString()).withRealm(DefaultRealm)
				.withInfiniteReconnects().withReconnectInterval(3, TimeUnit.SECONDS);
			LocalClient = clientBuilder.build();
		}
		catch (Throwable e)
		{
			throw VNC.toRuntimeException(e);
		}

		RequestHandler = axfRequestHandler;
		// the types named in a request (Parameters.ReturnTypes) are the known types of the tree, by name
		mapper.registerModule(new SimpleModule().addDeserializer(AXFTypeInfo.class, new FromStringDeserializer<AXFTypeInfo>(AXFTypeInfo.class)
		{
			@Override
			protected AXFTypeInfo _deserialize(String typeName, DeserializationContext context)
			{
				// An unknown name aborts decoding of the whole request, which
				// handle_axf_request_inner answers with BAD_REQUEST.
				AXFTypeInfo type = axfRequestHandler.Tree.TypeMap.get(typeName);
				if (type == null)
					throw new AXFException("Unknown type '" + typeName + "'");
				return type;
			}
		}));

		// Subscribe to the client status in order to (un)register the request procedure
		// whenever the client connects or disconnects
		LocalClient.statusChanged().subscribe(t -> this.handle_localClient_statusChanged(t));

		// Open the client
		LocalClient.open();

		info("started at " + RouterUri);
	}

	/**
	 * Unsubscribes the procedure first, then closes the router, stops the listener and finally
	 * waits for the local client to close.
	 */
	public void stop()
	{
		if (isAXFRequestRegistered())
		{
			debug2("unsubscribing request method");
			AxfMethodSubscription.unsubscribe();
		}

		// the router's close completes only by closing open connections: close it before the server drops them,
		// and don't wait for ever when none is open (local client not connected yet)
		debug("closing router");
		// Once five seconds pass, the timeout switches to an empty stream, so lastOrDefault
		// returns null instead of throwing.
		Router.close().timeout(5, TimeUnit.SECONDS, Observable.<Void>empty()).toBlocking().lastOrDefault(null);

		debug("stopping server");
		Server.stop();

		debug("closing local client");
		LocalClient.close().toBlocking().last();
	}

	/**
	 * Runs on every client state change. A reconnect therefore drops the old registration and
	 * makes a new one, so at most one subscription is held at a time.
	 */
	private synchronized void handle_localClient_statusChanged(WampClient.State state)
	{
		debug2("Local client state changed to '" + state + "'");

		// The local client is only used to provide functionality to the Wamp router
		// instance. In a more realistic scenario the client might run on a external host.
		// Register the method only when our client is connected.

		// Unregister earlier subscription (if set).

		if (AxfMethodSubscription != null && !AxfMethodSubscription.isUnsubscribed())
		{
			AxfMethodSubscription.unsubscribe();
		}

		AxfMethodSubscription = null;

		if (state instanceof WampClient.ConnectedState)
		{
			// Each incoming call goes to handle_axf_request; registration errors are only logged.
			AxfMethodSubscription = LocalClient.registerProcedure("axf.request").subscribe(
				this::handle_axf_request, throwable -> handleError("register axf request", throwable),
				() -> debug("register axf request end"));

			debug2("registerProcedure called");
			m_isOnline = true;
		}
		else
		{
			m_isOnline = false;
		}
	}

	private void handleError(String description, Throwable error)
	{
		error("handleError : '" + description + "' : '" + error + "'");
	}

	/**
	 * Turns any throwable from the inner handler into an INTERNAL_SERVER_ERROR reply carrying the
	 * exception message. In every case it clears the thread's session context, so the next call on
	 * this thread starts without one.
	 */
	private void handle_axf_request(Request request)
	{
		try
		{
			handle_axf_request_inner(request);
		}
		catch (Throwable e)
		{
			ObjectNode result = mapper.createObjectNode();

			result.put("Status", "" + ResponseStatus.INTERNAL_SERVER_ERROR);
			result.put("Message", e.getMessage());
			request.reply(result);
			error("Unexpected exception in handle_axf_request() : " + VNC.toVerboseString(e));
			return;
		}
		finally
		{
			data.clearThreadContext();
		}
	}

	private void handle_axf_request_inner(Request request)
	{
		AXFRequest axfRequest;

		try
		{
			// A call carrying only positional arguments is answered with BAD_REQUEST.
			if (request.keywordArguments() == null)
				throw new AXFException("Missing keyword argument structure in wamp request");

			axfRequest = mapper.readValue(request.keywordArguments().traverse(), AXFRequest.class);
		}
		catch (Exception e)
		{
			final String message = "Failed to decode incoming request : " + VNC.toVerboseString(e);
			error(message);
			request.reply(AXFResponse.status(ResponseStatus.BAD_REQUEST, message));
			return;
		}

		// Drops any context left on this thread before a session may be bound.
		data.clearThreadContext();

		// Process authorization
		if (axfRequest.Auth != null)
		{
			// Without Auth the request runs without a session. A session that is found is touched
			// and bound to the thread. If none is found but either id is non-empty, the reply is
			// UNAUTHORIZED; with both ids null or empty the call still proceeds without a session.
			// A non-string value makes this cast throw, and the outer handler answers that with
			// INTERNAL_SERVER_ERROR.
			String vncId = (String) axfRequest.Auth.get("vnc");
			String zmAuth = (String) axfRequest.Auth.get("zimbra");

			WebServiceSession session = data.serviceOps.getAndSyncSession(vncId, zmAuth);

			if (session != null)
			{
				session.touch();
				data.setThreadContext(session);
			}
			else if (StringUtils.isNotEmpty(zmAuth) || StringUtils.isNotEmpty(vncId))
			{
				request.reply(AXFResponse.status(ResponseStatus.UNAUTHORIZED, "Invalid session"));
				return;
			}
		}

		AXFResponse response = RequestHandler.request(axfRequest);
		final ObjectNode result = mapper.createObjectNode();

		result.put("Status", "" + response.Status);

		if (response.Message != null)
			result.put("Message", "" + response.Message);

		ArrayNode resultItems = result.putArray("Items");

		// ReturnFields maps a type name to the fields wanted for items of that type. A type
		// missing from the map, or mapped to an empty set, sends all of the type's FieldNames.
		for (PathItem i : response.ResultItems)
		{
			ObjectNode itemNode = resultItems.addObject();
			AXFTypeInfo type = i.Item.getType();

			Set<String> fieldNames = null;

			if (axfRequest.ReturnFields != null)
				fieldNames = axfRequest.ReturnFields.get(type.TypeName);

			if (VNC.isNullOrEmpty(fieldNames))
			{
				transcribeItem(i, itemNode, type.FieldNames);
			}
			else
			{
				transcribeItem(i, itemNode, fieldNames);
			}
		}

		debug("replying " + response);
		request.reply(result);
	}

	/**
	 * Writes the chosen fields first and then the fixed _type, _url and _id keys, so a field with
	 * one of those names is overwritten.
	 */
	private static void transcribeItem(PathItem i, ObjectNode destination, Iterable<String> fieldNames)
	{
		for (String fieldName : fieldNames)
		{
			destination.put(fieldName, i.Item.getFieldValue(fieldName));
		}
		destination.put("_type", i.Item.getType().TypeName);
		destination.put("_url", i.Path.toString());
		destination.put("_id", i.Item.getNodeName());
	}

	private static final String LOG_TAG = WAMPInterface.class.getSimpleName();

	private static void debug(String s)
	{
		Log.debug(LOG_TAG, s);
	}

	private static void info(String s)
	{
		Log.info(LOG_TAG, s);
	}

	private static void debug2(String s)
	{
		Log.debug2(LOG_TAG, s);
	}

	private static void error(String s)
	{
		Log.error(LOG_TAG, s);
	}

	/**
	 * Builds a multi-line text of the request with its details, positional and keyword arguments,
	 * skipping any part that is null.
	 */
	private static String dumpRequest(Request request)
	{
		StringBuilder result = new StringBuilder();

		result.append(request + ":");

		if (request.details() != null)
			result.append("\n  details: " + request.details());

		if (request.arguments() != null)
			result.append("\n  posArgs: " + request.arguments());

		if (request.keywordArguments() != null)
			result.append("\n  kwArgs: " + request.keywordArguments());

		return result.toString();
	}
}
