/*
 * Stand-in support: the shared base of the stand-ins for the target systems the middleware provisions users into
 * (OpenDJ REST gateway, OpenIDM, Plone, Redmine, ownCloud, Odoo). It parses requests (path, query, form, JSON body,
 * Basic auth) and writes replies; each subclass keeps its users in memory. Not part of the product.
 */
package stubs.targets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/** Base of the target-system stand-ins: one request at a time per stand-in (its maps need no other locking). */
public abstract class TargetStandIn implements HttpHandler {

	/** the one admin account of each target system */
	static final String ADMIN_USER = System.getProperty("standin.admin.user", "admin");
	static final String ADMIN_PASSWORD = System.getProperty("standin.admin.password", "adminpass");
	static final Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

	/** one request: method, path below the context (no leading '/'), query parameters, body text */
	static final class Call {
		final HttpExchange exchange;
		final String method, path, body;
		final Map<String, String> query;

		Call(final HttpExchange exchange) throws IOException {
			this.exchange = exchange;
			method = exchange.getRequestMethod().toUpperCase();
			final String full = exchange.getRequestURI().getPath();
			final String rest = full.substring(Math.min(full.length(), exchange.getHttpContext().getPath().length()));
			path = rest.replaceAll("^/+", "").replaceAll("/+$", "");
			query = parseForm(exchange.getRequestURI().getRawQuery());
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				final byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) > 0;)
					buffer.write(chunk, 0, n);
			}
			body = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}

		String header(final String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		/** {user, password} of an Authorization: Basic header, or null */
		String[] basic() {
			final String auth = header("Authorization");
			if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6))
				return null;
			final String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.ISO_8859_1);
			final int colon = pair.indexOf(':');
			return colon < 0 ? null : new String[] { pair.substring(0, colon), pair.substring(colon + 1) };
		}

		Map<String, String> form() {
			return parseForm(body);
		}

		/** the body as JSON (JsonNull when empty) */
		JsonElement json() {
			return body.trim().isEmpty() ? JsonNull.INSTANCE : JsonParser.parseString(body);
		}

		/** sends the reply; headers come as name, value pairs */
		void reply(final int status, final String contentType, final String text, final String... headers) throws IOException {
			final byte[] bytes = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
			if (contentType != null)
				exchange.getResponseHeaders().set("Content-Type", contentType);
			for (int i = 0; i + 1 < headers.length; i += 2)
				exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			if (bytes.length > 0)
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
		}

		void json(final int status, final JsonElement json) throws IOException {
			reply(status, "application/json; charset=utf-8", json == null ? null : GSON.toJson(json));
		}
	}

	@Override
	public final void handle(final HttpExchange exchange) throws IOException {
		try {
			final Call call = new Call(exchange);
			synchronized (this) {
				serve(call);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	abstract void serve(Call call) throws IOException;

	static Map<String, String> parseForm(final String text) {
		final Map<String, String> values = new LinkedHashMap<>();
		if (text != null && !text.isEmpty())
			for (final String pair : text.split("&")) {
				final int eq = pair.indexOf('=');
				try {
					values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		return values;
	}

	/** a member as a string, or null when absent, JSON null or false */
	static String str(final JsonObject json, final String name) {
		final JsonElement value = json == null ? null : json.get(name);
		if (value == null || value.isJsonNull() || value.isJsonObject() || value.isJsonArray()
				|| (value.getAsJsonPrimitive().isBoolean() && !value.getAsBoolean()))
			return null;
		return value.getAsString();
	}

	/** a copy of the object without the given members (e.g. the password) */
	static JsonObject without(final JsonObject json, final String... names) {
		final JsonObject copy = json.deepCopy();
		for (final String name : names)
			copy.remove(name);
		return copy;
	}

	/** now as Redmine/ISO-8601 UTC text, e.g. 2024-01-02T10:00:00Z */
	static String now() {
		return java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
	}

	static String xmlEscape(final String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** a JSON object from name, value pairs (values: JsonElement, String, Number, Boolean or null) */
	static JsonObject object(final Object... pairs) {
		final JsonObject json = new JsonObject();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			json.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
		return json;
	}

	/** an error in the shape of the ForgeRock REST interfaces (OpenDJ gateway, OpenIDM) */
	static JsonObject crestError(final int code, final String reason, final String message) {
		return object("code", code, "reason", reason, "message", message);
	}
}
