/*
 * Stand-in for Redmine's REST API (users.json, users/<id>.json, users/current.json) as redmine-java-api 3.1.3 calls it for
 * VNCProjectHandler: Basic auth, JSON bodies, replies never compressed. Users live in memory; the admin (id 1) comes
 * from standin.admin.user / standin.admin.password. Configured URL: http://127.0.0.1:7070/redmine. Not part of the product.
 */
package stubs.targets;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** Redmine's user administration: only the admin may use it; statuses 1 active, 2 registered, 3 locked. */
public final class RedmineStandIn extends TargetStandIn {

	private static final String JSON = "application/json; charset=utf-8";

	/** users by id, each with its password */
	private final Map<Integer, JsonObject> users = new TreeMap<>();
	private int nextId = 1;

	public RedmineStandIn() {
		final JsonObject admin = object("login", ADMIN_USER, "password", ADMIN_PASSWORD, "firstname", "Redmine", "lastname", "Admin",
				"mail", "admin@example.net", "admin", true, "status", 1);
		add(admin);
		// the real server never hands out an id twice; the middleware's database outlives this in-memory state
		nextId = (int) (System.currentTimeMillis() / 1000 % 1000000000L);
	}

	@Override
	void serve(final Call call) throws IOException {
		final String[] auth = call.basic();
		JsonObject self = null;
		for (final JsonObject user : users.values())
			if (auth != null && auth[0].equals(str(user, "login")) && auth[1].equals(str(user, "password"))
					&& user.get("status").getAsInt() == 1)
				self = user;
		if (self == null) {
			call.reply(401, JSON, "");
			return;
		}
		final java.util.regex.Matcher one = java.util.regex.Pattern.compile("users/(\\d+)\\.json").matcher(call.path);
		if ("users/current.json".equals(call.path) && "GET".equals(call.method)) {
			call.json(200, object("user", view(self)));
		} else if (!"users.json".equals(call.path) && !one.matches()) {
			call.reply(404, JSON, "");
		} else if (!self.has("admin")) {
			call.reply(403, JSON, "");
		} else if ("users.json".equals(call.path)) {
			if ("GET".equals(call.method))
				list(call);
			else if ("POST".equals(call.method))
				create(call);
			else
				call.reply(405, JSON, "");
		} else {
			final JsonObject user = users.get(Integer.valueOf(one.group(1)));
			if (user == null) {
				call.reply(404, JSON, "");
			} else if ("GET".equals(call.method)) {
				final JsonObject view = view(user);
				// Memberships and groups are always empty arrays in this stub, while Redmine fills
				// them with the user's actual project memberships and groups when they are
				// included.
				if (String.valueOf(call.query.get("include")).contains("memberships"))
					view.add("memberships", new JsonArray());
				if (String.valueOf(call.query.get("include")).contains("groups"))
					view.add("groups", new JsonArray());
				call.json(200, object("user", view));
			} else if ("PUT".equals(call.method)) {
				final JsonObject changed = user.deepCopy();
				final JsonObject data = call.json().getAsJsonObject().getAsJsonObject("user");
				for (final String name : new String[] { "login", "firstname", "lastname", "mail", "status", "password" })
					if (data.has(name) && !data.get(name).isJsonNull())
						changed.add(name, data.get(name));
				if (!errors(call, changed))
					return;
				users.put(changed.get("id").getAsInt(), changed);
				call.reply(200, JSON, "");
			} else if ("DELETE".equals(call.method)) {
				users.remove(user.get("id").getAsInt());
				call.reply(200, JSON, "");
			} else {
				call.reply(405, JSON, "");
			}
		}
	}

	/** GET users.json: status (default 1, "" = all), limit (default 25, at most 100), offset */
	private void list(final Call call) throws IOException {
		final String status = call.query.containsKey("status") ? call.query.get("status") : "1";
		final int limit = Math.min(100, Math.max(1, intOr(call.query.get("limit"), 25))), offset = Math.max(0, intOr(call.query.get("offset"), 0));
		final JsonArray page = new JsonArray();
		int total = 0;
		for (final JsonObject user : users.values())
			if (status.isEmpty() || status.equals(str(user, "status")))
				if (total++ >= offset && page.size() < limit)
					page.add(view(user));
		call.json(200, object("users", page, "total_count", total, "offset", offset, "limit", limit));
	}

	/** POST users.json: 201 with the new user, 422 with Redmine's validation messages */
	private void create(final Call call) throws IOException {
		final JsonElement data = call.json().getAsJsonObject().get("user");
		final JsonObject user = new JsonObject();
		// The admin flag in the request is ignored here, so a user created through this stub can
		// never use the user administration, unlike Redmine, where an administrator may create
		// other administrators.
		for (final String name : new String[] { "login", "firstname", "lastname", "mail", "password" })
			if (data != null && data.getAsJsonObject().has(name))
				user.add(name, data.getAsJsonObject().get(name));
		user.addProperty("status", data != null && data.getAsJsonObject().has("status") ? data.getAsJsonObject().get("status").getAsInt() : 1);
		if (!errors(call, user))
			return;
		add(user);
		call.json(201, object("user", view(user)));
	}

	/** answers 422 and returns false when the user (new or changed) is not valid */
	private boolean errors(final Call call, final JsonObject user) throws IOException {
		final JsonArray errors = new JsonArray();
		final String login = str(user, "login"), mail = str(user, "mail"), password = str(user, "password");
		for (final String[] field : new String[][] { { "login", "Login" }, { "firstname", "First name" }, { "lastname", "Last name" }, { "mail", "Email" } })
			if (str(user, field[0]) == null || str(user, field[0]).trim().isEmpty())
				errors.add(field[1] + " cannot be blank");
		for (final JsonObject other : users.values())
			if (!other.get("id").equals(user.get("id"))) {
				if (login != null && login.equalsIgnoreCase(str(other, "login")))
					errors.add("Login has already been taken");
				if (mail != null && mail.equalsIgnoreCase(str(other, "mail")))
					errors.add("Email has already been taken");
			}
		if (password != null && password.length() < 8)
			errors.add("Password is too short (minimum is 8 characters)");
		if (errors.size() == 0)
			return true;
		call.json(422, object("errors", errors));
		return false;
	}

	private void add(final JsonObject user) {
		user.addProperty("id", nextId++);
		user.addProperty("created_on", now());
		users.put(user.get("id").getAsInt(), user);
	}

	private static JsonObject view(final JsonObject user) {
		return without(user, "password", "admin");
	}

	private static int intOr(final String text, final int otherwise) {
		try {
			return text == null ? otherwise : Integer.parseInt(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
