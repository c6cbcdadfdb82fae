/*
 * Exercises axf.request over WAMP end to end. Zimbra is configured so the service starts its
 * router, an account is created over REST, and a WAMP client connects to the configured port and
 * path. The client logs in through /sessions, then creates, reads, filters and deletes a mail
 * folder and tries two other kinds of Auth. call turns each asynchronous reply into a blocking
 * result, readTypes builds a type-filtered READ, and types reduces a reply to its sorted set of
 * _type names. The client field is set in the test and closed in its finally block.
 */
package biz.evvimex.middleware.api;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import ws.wamp.jawampa.WampClient;
import ws.wamp.jawampa.WampClientBuilder;
import ws.wamp.jawampa.transport.netty.NettyWampClientConnectorProvider;

/** axf.request through the WAMP router the service starts once Zimbra is configured. */
public class WAMPInterfaceTest extends ServiceTestBase {
	private WampClient client;

	/**
	 * The JSON goes as keyword arguments with no positional ones. The reply's first positional
	 * argument completes the future, and an error completes it exceptionally. get waits at most 30
	 * seconds and throws TimeoutException after that.
	 */
	private JsonNode call(String json) throws Exception {
		CompletableFuture<JsonNode> reply = new CompletableFuture<>();
		client.call("axf.request", null, (ObjectNode) new ObjectMapper().readTree(json))
				.subscribe(r -> reply.complete(r.arguments().get(0)), reply::completeExceptionally);
		return reply.get(30, TimeUnit.SECONDS);
	}

	/**
	 * auth is a ready "Auth":{...} member spliced in verbatim; typeNames is a comma-separated list
	 * of already quoted names.
	 */
	private static String readTypes(String resource, String auth, String typeNames) {
		return "{\"Operation\":\"READ\",\"Resource\":\"" + resource + "\"," + auth + ",\"Parameters\":{\"MaxDepth\":2,\"ReturnTypes\":[" + typeNames + "]}}";
	}

	private static String types(JsonNode reply) {
		assertEquals("OK", reply.get("Status").asText());
		// A TreeSet sorts and merges duplicates, so the result reads like [MailFolder,
		// MailMessage] whatever the item count or order.
		Set<String> types = new TreeSet<>();
		reply.get("Items").forEach(item -> types.add(item.get("_type").asText()));
		return types.toString();
	}

	@Test
	public void loginAndMailFolderOverWamp() throws Exception {
		configure("vncmail", "127.0.0.1", "admin@vnc.local", "adminpass"); // (re)starts WAMP with the AXF tree
		// nanoTime makes the user name new on every run, so earlier runs leave nothing that
		// clashes.
		String user = "wamp" + System.nanoTime();
		post("adminIDM/accounts", "{\"auth_token\":\"" + authToken() + "\",\"uid\":\"" + user + "\",\"sn\":\"Test\",\"mail\":\"" + user
				+ "@vnc.local\",\"password\":\"Secret123\",\"accountStatus\":\"active\",\"groups\":[{\"_id\":\"vncmail\",\"value\":\"true\"}]}");
		client = new WampClientBuilder().withConnectorProvider(new NettyWampClientConnectorProvider()).withRealm("default")
				.withUri("ws://localhost:" + SiteConfig.WAMPSettings.getPort() + "/" + SiteConfig.WAMPSettings.getPath()).build();
		// The future completes on the first ConnectedState reported. The subscription is made
		// before open, so that change of state cannot be missed.
		CompletableFuture<Void> connected = new CompletableFuture<>();
		client.statusChanged().subscribe(s -> {
			if (s instanceof WampClient.ConnectedState)
				connected.complete(null);
		});
		client.open();
		try {
			connected.get(30, TimeUnit.SECONDS);
			JsonNode login = call("{\"Operation\":\"POST\",\"Resource\":\"/sessions\",\"ObjectData\":{\"userName\":\"" + user
					+ "@vnc.local\",\"password\":\"Secret123\"}}");
			assertEquals("CREATED", login.get("Status").asText());
			// This session id is used both as the X-VNC-Auth header on REST and as Auth.vnc in the
			// later WAMP calls.
			String session = login.get("Items").get(0).get("sessionId").asText();
			// the same session pool serves REST
			assertEquals(200, target("licenses/global").request().header("X-VNC-Auth", session).get().getStatus());

			String auth = "\"Auth\":{\"vnc\":\"" + session + "\"}";
			String mail = "/" + SiteConfig.Settings.ProductHostName() + "/mail";
			JsonNode created = call("{\"Operation\":\"POST\",\"Resource\":\"" + mail + "\"," + auth
					+ ",\"ObjectData\":{\"_type\":\"MailFolder\",\"name\":\"Projects\"}}");
			assertEquals("CREATED", created.get("Status").asText());
			// The new folder's _url addresses it in the later READ, POST and DELETE calls.
			String folder = created.get("Items").get(0).get("_url").asText();
			assertEquals("Projects", call("{\"Operation\":\"READ\",\"Resource\":\"" + folder + "\"," + auth + "}")
					.get("Items").get(0).get("name").asText());
			// a draft, then READ filtered by type names: only the named types, down to MaxDepth; an unknown name is refused
			assertEquals("CREATED", call("{\"Operation\":\"POST\",\"Resource\":\"" + folder + "\"," + auth
					+ ",\"ObjectData\":{\"_type\":\"MailMessage\",\"to\":\"ada@example.org\",\"subject\":\"Filtered\"}}").get("Status").asText());
			assertEquals("[MailMessage]", types(call(readTypes(mail, auth, "\"MailMessage\""))));
			assertEquals("[MailFolder, MailMessage]", types(call(readTypes(mail, auth, "\"MailFolder\",\"MailMessage\""))));
			// One unknown type name makes the whole READ answer BAD_REQUEST rather than a smaller
			// result.
			assertEquals("BAD_REQUEST", call(readTypes(mail, auth, "\"NoSuchType\"")).get("Status").asText());
			assertEquals("OK", call("{\"Operation\":\"DELETE\",\"Resource\":\"" + folder + "\"," + auth + "}").get("Status").asText());
			assertEquals("NOT_FOUND", call("{\"Operation\":\"READ\",\"Resource\":\"" + folder + "\"," + auth + "}").get("Status").asText());

			// a Zimbra auth token is turned into a session of its owner; an unknown session is refused
			String token = DirectoryData.SingletonInstance.getZimbra().createUserSession(user + "@vnc.local", "Secret123").getAuthToken();
			// Auth.zimbra with a token from createUserSession stands in for Auth.vnc; READ
			// /sessions then reports the token owner's user name.
			assertEquals(user + "@vnc.local", call("{\"Operation\":\"READ\",\"Resource\":\"/sessions\",\"Auth\":{\"zimbra\":\"" + token
					+ "\"},\"Parameters\":{\"MaxDepth\":1}}").get("Items").get(0).get("userName").asText());
			assertEquals("UNAUTHORIZED", call("{\"Operation\":\"READ\",\"Resource\":\"" + mail
					+ "\",\"Auth\":{\"vnc\":\"00000000-0000-0000-0000-000000000000\"}}").get("Status").asText());
		} finally {
			// close returns an observable; blocking on its last item waits until the client has
			// finished closing.
			client.close().toBlocking().last();
		}
	}
}
