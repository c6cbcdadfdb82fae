package biz.evvimex.middleware.api.connector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.namespace.QName;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import biz.evvimex.middleware.ServiceTestBase;
import biz.evvimex.zimbraconnector.zimbra.AccountBy;
import biz.evvimex.zimbraconnector.zimbra.AccountSelector;
import biz.evvimex.zimbraconnector.zimbra.HeaderContext;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthRequest;
import biz.evvimex.zimbraconnector.zimbraMail.GetMsgRequest;
import biz.evvimex.zimbraconnector.zimbraMail.MessageInfo;
import biz.evvimex.zimbraconnector.zimbraMail.MsgSpec;
import biz.evvimex.zimbraconnector.zimbraMail.PartInfo;
import biz.evvimex.zimbraconnector.zimbraMail.SearchRequest;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsPortType;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsService;

/**
 * The identity-management connector's calls (/accountIDM, /adminIDM, /migration) against the stand-ins on 127.0.0.1:7070,
 * whose admin accounts are admin / adminpass (Zimbra: admin@vnc.local).
 */
public abstract class ConnectorTestBase extends ServiceTestBase {
	protected static final String STANDINS = "http://127.0.0.1:7070";

	/** configures Zimbra and the given target systems through /migration/config */
	protected void configureTargets(final String... types) {
		// Zimbra always comes first, with its own admin address; the other targets use the plain
		// admin login.
		configure("vncmail", "127.0.0.1", "admin@vnc.local", "adminpass");
		for (final String type : types)
			configure(type, url(type), "admin", "adminpass");
	}

	/** the stand-in's URL for a target system type */
	protected static String url(final String type) {
		return STANDINS + "/" + path(type);
	}

	private static String path(final String type) {
		return "opendj".equals(type) ? "opendj" : "openidm".equals(type) ? "idm" : "vncproject".equals(type) ? "redmine"
				: "vncportal".equals(type) ? "plone" : "vncsafe".equals(type) ? "owncloud" : "odoo";
	}

	protected static JsonObject json(final String text) {
		// Throws on a body that isn't a JSON object, such as the "" standIn returns on failure.
		return new JsonParser().parse(text).getAsJsonObject();
	}

	/** a call on a stand-in as its admin (Basic auth and OpenIDM's headers); the reply's body, "" when it failed */
	protected static String standIn(final String method, final String path, final String json) throws IOException {
		final HttpURLConnection http = (HttpURLConnection) new URL(STANDINS + path).openConnection();
		http.setRequestMethod(method);
		http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:adminpass".getBytes()));
		http.setRequestProperty("X-OpenIDM-Username", "admin");
		http.setRequestProperty("X-OpenIDM-Password", "adminpass");
		// A null json means a request without a body, such as a GET; otherwise the body is sent as
		// UTF-8 JSON.
		if (json != null) {
			http.setDoOutput(true);
			http.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = http.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status of 300 or more returns "" without reading, since error replies have no
		// readable input stream.
		if (http.getResponseCode() >= 300)
			return "";
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = http.getInputStream()) {
			final byte[] chunk = new byte[4096];
			// Copies the body in chunks of 4096 bytes until read signals end of stream.
			for (int n; (n = in.read(chunk)) > 0;)
				body.write(chunk, 0, n);
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	/** the plain text of the messages a Zimbra mailbox finds for the query, newest first, subjects included */
	protected static String mailbox(final String user, final String password, final String query) throws Exception {
		final ZcsPortType port = new ZcsService(new URL(STANDINS + "/service/wsdl/ZimbraService.wsdl"), new QName("zcsService"))
				.getZcsServicePort();
		final AuthRequest auth = new AuthRequest();
		final AccountSelector account = new AccountSelector();
		account.setBy(AccountBy.NAME);
		account.setValue(user);
		auth.setAccount(account);
		auth.setPassword(password);
		final HeaderContext context = new HeaderContext();
		// Logs in as the user by name; the returned token goes into the header context that the
		// search and message calls carry.
		context.setAuthToken(port.authRequest(auth, null).getAuthToken());
		final SearchRequest search = new SearchRequest();
		search.setQuery(query);
		search.setTypes("message");
		final StringBuilder text = new StringBuilder();
		// Each hit is cast to MessageInfo because only messages are searched; its subject line
		// comes before the text of its parts.
		for (final Object hit : port.searchRequest(search, context).getHitOrCOrM()) {
			final GetMsgRequest get = new GetMsgRequest();
			get.setM(new MsgSpec());
			get.getM().setId(((MessageInfo) hit).getId());
			text.append(((MessageInfo) hit).getSu()).append('\n');
			for (final Object part : port.getMsgRequest(get, context).getM().getMpOrShrOrDlSubs())
				append(text, (PartInfo) part);
		}
		return text.toString();
	}

	/**
	 * Walks the MIME tree depth first and appends every text/plain part that has content; other
	 * parts contribute only through their children.
	 */
	private static void append(final StringBuilder text, final PartInfo part) {
		if ("text/plain".equals(part.getCt()) && part.getContent() != null)
			text.append(part.getContent()).append('\n');
		for (final PartInfo child : part.getMp())
			append(text, child);
	}
}
