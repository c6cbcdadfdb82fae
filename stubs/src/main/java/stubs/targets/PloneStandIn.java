/*
 * Stand-in for a Plone site with plone.restapi as VNCPloneHandler calls it: POST /login_form and the @users endpoint
 * (GET, POST, PATCH, DELETE, Basic auth), with email addresses as login names and user ids. Users live in memory;
 * the admin comes from standin.admin.user / standin.admin.password. Configured URL: http://127.0.0.1:7070/plone.
 * Not part of the product.
 */
package stubs.targets;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Plone's login form and @users: the admin manages users, every user can log in through the form. */
public final class PloneStandIn extends TargetStandIn {

	private static final String LOGIN_FAILED = "<dd>Login failed. Both email address and password are case sensitive, "
			+ "check that caps lock is not enabled.</dd>";

	/** users by id (the email address) */
	private final Map<String, JsonObject> users = new LinkedHashMap<>();

	@Override
	void serve(final Call call) throws IOException {
		if ("login_form".equals(call.path)) {
			final Map<String, String> form = call.form();
			final boolean submitted = "POST".equals(call.method) && form.containsKey("form.submitted");
			if (submitted && valid(form.get("__ac_name"), form.get("__ac_password")))
				call.reply(200, "text/html; charset=utf-8", "<html><body><h1>You are now logged in</h1></body></html>",
						"Set-Cookie", "__ac=" + Long.toHexString(System.nanoTime()) + "; Path=/");
			else
				call.reply(200, "text/html; charset=utf-8", "<html><body>" + (submitted ? "<dl class=\"portalMessage error\">"
						+ "<dt>Error</dt>" + LOGIN_FAILED + "</dl>" : "") + "<form method=\"post\" action=\"login_form\">"
						+ "<input name=\"__ac_name\"/><input name=\"__ac_password\" type=\"password\"/></form></body></html>");
			return;
		}
		final String[] parts = call.path.split("/");
		if (!"@users".equals(parts[0]) || parts.length > 2) {
			call.json(404, error("NotFound", "Resource not found: " + call.path));
			return;
		}
		final String[] auth = call.basic();
		if (auth == null || !ADMIN_USER.equals(auth[0]) || !ADMIN_PASSWORD.equals(auth[1])) {
			// the list is always answered with an array, which is what VNCPloneHandler.getAllUsers parses first
			final JsonObject error = error("Unauthorized", "You are not authorized to access this resource.");
			call.json(401, parts.length == 1 && "GET".equals(call.method) ? new JsonArray() : error);
			return;
		}
		final String base = "http://" + call.header("Host") + call.exchange.getHttpContext().getPath().replaceAll("/$", "") + "/@users/";
		if (parts.length == 1 && "GET".equals(call.method)) {
			final JsonArray list = new JsonArray();
			for (final JsonObject user : users.values())
				list.add(view(user, base));
			call.json(200, list);
		} else if (parts.length == 1 && "POST".equals(call.method)) {
			final JsonObject data = call.json().getAsJsonObject();
			final String email = str(data, "email");
			if (email == null || !email.contains("@")) {
				call.json(400, error("MissingParameterError", "Property 'email' is required"));
			} else if (users.containsKey(email)) {
				call.json(400, error("BadRequest", "The login name you selected is already in use or is not valid. Please choose another."));
			} else {
				final JsonObject properties = data.has("properties") ? data.getAsJsonObject("properties") : new JsonObject();
				final JsonObject user = object("id", email, "email", email, "username", str(data, "username") != null
						? str(data, "username") : email, "fullname", str(properties, "fullname"), "telephone", str(properties, "telephone"),
						"password", str(data, "password"));
				users.put(email, user);
				call.exchange.getResponseHeaders().set("Location", base + email);
				call.json(201, view(user, base));
			}
		} else if (parts.length == 1) {
			call.json(405, error("MethodNotAllowed", "Method not allowed"));
		} else if (!users.containsKey(parts[1])) {
			call.json(404, error("NotFound", "User " + parts[1] + " not found."));
		} else if ("GET".equals(call.method)) {
			call.json(200, view(users.get(parts[1]), base));
		} else if ("PATCH".equals(call.method)) {
			final JsonObject user = users.get(parts[1]);
			for (final Map.Entry<String, JsonElement> change : call.json().getAsJsonObject().entrySet())
				if (!"id".equals(change.getKey()) && !("password".equals(change.getKey()) && "\"\"".equals(change.getValue().toString())))
					user.add(change.getKey(), change.getValue());
			call.reply(204, null, null);
		} else if ("DELETE".equals(call.method)) {
			users.remove(parts[1]);
			call.reply(204, null, null);
		} else {
			call.json(405, error("MethodNotAllowed", "Method not allowed"));
		}
	}

	/** the admin, or a user by login name (the email address) with its password */
	private boolean valid(final String login, final String password) {
		if (ADMIN_USER.equals(login))
			return ADMIN_PASSWORD.equals(password);
		for (final JsonObject user : users.values())
			if (login != null && login.equals(str(user, "email")))
				return password != null && password.equals(str(user, "password"));
		return false;
	}

	/** plone.restapi's user summary; empty properties as "" */
	private static JsonObject view(final JsonObject user, final String base) {
		final JsonObject view = new JsonObject();
		view.addProperty("@id", base + str(user, "id"));
		for (final String name : new String[] { "id", "email", "username", "fullname", "telephone" })
			view.addProperty(name, str(user, name) == null ? "" : str(user, name));
		view.add("roles", GSON.toJsonTree(new String[] { "Member" }));
		return view;
	}

	private static JsonObject error(final String type, final String message) {
		return object("type", type, "message", message);
	}
}
