package biz.evvimex.middleware.api.controller;

import static org.junit.Assert.assertEquals;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFResponse;
import biz.evvimex.middleware.core.axf.ResponseStatus;
import biz.evvimex.middleware.core.datarepository.DirectoryData;

/**
 * Zimbra users as the program makes them: the account through /adminIDM/accounts (group vncmail), the session through
 * the WAMP login (POST /sessions handed to the AXF request handler as WAMPInterface does).
 */
public abstract class ZimbraUserTestBase extends ServiceTestBase {
	protected static final String PASSWORD = "Secret123";

	/** creates a Zimbra account with a unique name and returns its user name (mail address) */
	protected String createUser(final String prefix) {
		// Zimbra is configured once; later calls find HasZimbra set and skip it.
		if (!DirectoryData.SingletonInstance.HasZimbra)
			configure("vncmail", "127.0.0.1", "admin@vnc.local", "adminpass");
		// The nanoTime suffix keeps accounts from different tests and runs apart.
		final String uid = prefix + System.nanoTime();
		// Values are joined into the JSON unescaped, so prefix must not contain quotes or
		// backslashes.
		post("adminIDM/accounts", "{\"auth_token\":\"" + authToken() + "\",\"uid\":\"" + uid + "\",\"sn\":\"Test\",\"givenName\":\""
				+ prefix + "\",\"displayName\":\"" + prefix + " Test\",\"mail\":\"" + uid + "@vnc.local\",\"password\":\"" + PASSWORD
				+ "\",\"accountStatus\":\"active\",\"groups\":[{\"_id\":\"vncmail\",\"value\":\"true\"}]}");
		return uid + "@vnc.local";
	}

	/** logs the user in over the WAMP request path and returns the VNC session id (header X-VNC-Auth) */
	protected static String login(final String userName) throws Exception {
		final AXFRequest request = new ObjectMapper().readValue("{\"Operation\":\"POST\",\"Resource\":\"/sessions\",\"ObjectData\":"
				+ "{\"userName\":\"" + userName + "\",\"password\":\"" + PASSWORD + "\"}}", AXFRequest.class);
		try {
			final AXFResponse response = DirectoryData.AXFRequestHandler.request(request);
			assertEquals(ResponseStatus.CREATED, response.Status);
			// The node name of the created session item is the session id.
			return response.ResultItems.get(0).Item.getNodeName();
		} finally {
			// The context is cleared whether the login succeeds or fails, so the test thread
			// carries no user afterwards.
			DirectoryData.SingletonInstance.clearThreadContext();
		}
	}

	protected Response get(final String path, final String session) {
		// In JAX-RS a null header value sends no header, which the tests use to check the 401
		// answers.
		return target(path).request().header("X-VNC-Auth", session).get();
	}

	protected Response send(final String method, final String path, final String session, final Entity<?> body) {
		// DELETE passes a null body.
		return target(path).request().header("X-VNC-Auth", session).method(method, body);
	}

	protected static JsonElement json(final Response response) {
		return new JsonParser().parse(response.readEntity(String.class));
	}
}
