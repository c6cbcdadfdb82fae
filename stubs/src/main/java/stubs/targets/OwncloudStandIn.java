/*
 * Stand-in for ownCloud as VNCSafeHandler calls it: the web login (GET /index.php for the request token, POST
 * /index.php with the session cookie) and the OCS v1 provisioning API /ocs/v1.php/cloud/users (Basic auth, XML or
 * ?format=json). Users live in memory; the admin comes from standin.admin.user / standin.admin.password.
 * Configured URL: http://127.0.0.1:7070/owncloud. Not part of the product.
 */
package stubs.targets;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** ownCloud's users: every enabled user may log in, only the admin may provision. */
public final class OwncloudStandIn extends TargetStandIn {

	private static final String OCS = "ocs/v1.php/cloud/users";

	/** users by uid: password, displayname, email, enabled */
	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	/** request token of each web session (cookie oc_session) */
	private final Map<String, String> sessions = new HashMap<>();

	public OwncloudStandIn() {
		final JsonObject admin = object("password", ADMIN_PASSWORD, "displayname", ADMIN_USER, "enabled", true);
		users.put(ADMIN_USER, admin);
	}

	@Override
	void serve(final Call call) throws IOException {
		if ("index.php".equals(call.path)) {
			login(call);
			return;
		}
		if (!call.path.equals(OCS) && !call.path.startsWith(OCS + "/")) {
			call.reply(404, "text/html; charset=utf-8", "<html><body>Page not found</body></html>");
			return;
		}
		final String[] auth = call.basic();
		if (auth == null || !ADMIN_USER.equals(auth[0]) || !valid(auth[0], auth[1])) {
			ocs(call, 997, "Unauthorised", null);
			return;
		}
		final String[] parts = call.path.substring(OCS.length()).replaceAll("^/", "").split("/");
		final String uid = parts[0];
		final JsonObject user = users.get(uid);
		final Map<String, String> form = call.form();
		if (uid.isEmpty() && "GET".equals(call.method)) {
			final JsonArray list = new JsonArray();
			for (final String name : users.keySet())
				list.add(name);
			ocs(call, 100, null, object("users", list));
		} else if (uid.isEmpty() && "POST".equals(call.method)) {
			final String newUid = form.get("userid");
			if (newUid == null || !newUid.matches("[a-zA-Z0-9 _.@\\-']+"))
				ocs(call, 101, "Invalid user name", null);
			else if (users.containsKey(newUid))
				ocs(call, 102, "User already exists", null);
			else {
				users.put(newUid, object("password", form.get("password"), "displayname", newUid, "enabled", true));
				ocs(call, 100, null, null);
			}
		} else if (user == null) {
			// ownCloud answers 997 for editing an unknown user, 998 for reading one, 101 otherwise
			ocs(call, "PUT".equals(call.method) && parts.length == 1 ? 997 : "GET".equals(call.method) ? 998 : 101,
					"The requested user could not be found", null);
		} else if (parts.length == 2 && "PUT".equals(call.method) && parts[1].matches("enable|disable")) {
			user.addProperty("enabled", "enable".equals(parts[1]));
			ocs(call, 100, null, null);
		} else if (parts.length > 1) {
			ocs(call, 998, "Not found", null);
		} else if ("GET".equals(call.method)) {
			ocs(call, 100, null, object("enabled", user.get("enabled").getAsBoolean() ? "true" : "false", "email",
					str(user, "email"), "displayname", str(user, "displayname")));
		} else if ("PUT".equals(call.method)) {
			final String key = form.get("key"), value = form.get("value");
			if ("display".equals(key) || "displayname".equals(key))
				user.addProperty("displayname", value);
			else if ("email".equals(key) && value != null && value.matches("[^@\\s]+@[^@\\s]+"))
				user.addProperty("email", value);
			else if ("password".equals(key) && value != null && !value.isEmpty())
				user.addProperty("password", value);
			else {
				ocs(call, "email".equals(key) ? 102 : 103, null, null);
				return;
			}
			ocs(call, 100, null, null);
		} else if ("DELETE".equals(call.method) && !uid.equals(auth[0])) {
			users.remove(uid);
			ocs(call, 100, null, null);
		} else {
			ocs(call, 101, null, null);
		}
	}

	/** GET shows the login page with a new session and request token; POST logs in (302) or shows the page again */
	private void login(final Call call) throws IOException {
		final String cookie = String.valueOf(call.header("Cookie"));
		final java.util.regex.Matcher session = java.util.regex.Pattern.compile("oc_session=([\\w-]+)").matcher(cookie);
		final String id = session.find() && sessions.containsKey(session.group(1)) ? session.group(1) : null;
		boolean failed = false;
		if ("POST".equals(call.method)) {
			final Map<String, String> form = call.form();
			if (id != null && sessions.get(id).equals(form.get("requesttoken")) && valid(form.get("user"), form.get("password"))) {
				call.reply(302, "text/html; charset=utf-8", null, "Location",
						call.exchange.getHttpContext().getPath().replaceAll("/$", "") + "/index.php/apps/files/");
				return;
			}
			failed = true;
		}
		final String newId = UUID.randomUUID().toString(), token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(newId, token);
		call.reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head data-requesttoken=\"" + token + "\">"
				+ "<title>ownCloud</title></head><body id=\"body-login\"><form method=\"post\">"
				+ (failed ? "<p class=\"warning\">Wrong password.</p>" : "")
				+ "<input name=\"user\"/><input name=\"password\" type=\"password\"/></form></body></html>",
				"Set-Cookie", "oc_session=" + newId + "; path=/; HttpOnly");
	}

	/** an enabled user with this password */
	private boolean valid(final String uid, final String password) {
		final JsonObject user = uid == null ? null : users.get(uid);
		return user != null && user.get("enabled").getAsBoolean() && password != null && password.equals(str(user, "password"));
	}

	/** an OCS v1 reply: HTTP 200 (401 for 997), XML unless format=json */
	private static void ocs(final Call call, final int code, final String message, final JsonObject data) throws IOException {
		final String status = code == 100 ? "ok" : "failure";
		final int http = code == 997 ? 401 : 200;
		if ("json".equals(call.query.get("format"))) {
			final JsonObject meta = object("status", status, "statuscode", code, "message", message);
			call.json(http, object("ocs", object("meta", meta, "data", data == null ? new JsonArray() : data)));
			return;
		}
		call.reply(http, "text/xml; charset=UTF-8", "<?xml version=\"1.0\"?>\n<ocs>\n <meta>\n  <status>" + status
				+ "</status>\n  <statuscode>" + code + "</statuscode>\n  " + (message == null ? "<message/>"
						: "<message>" + xmlEscape(message) + "</message>") + "\n </meta>\n " + xml("data", data) + "\n</ocs>\n");
	}

	/** JSON as OCS XML: members become elements, array items <element> */
	private static String xml(final String name, final JsonElement value) {
		if (value == null || value.isJsonNull())
			return "<" + name + "/>";
		final StringBuilder text = new StringBuilder("<" + name + ">");
		if (value.isJsonObject())
			for (final Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet())
				text.append(xml(member.getKey(), member.getValue()));
		else if (value.isJsonArray())
			for (final JsonElement item : value.getAsJsonArray())
				text.append(xml("element", item));
		else
			text.append(xmlEscape(value.getAsString()));
		return text.append("</" + name + ">").toString();
	}
}
