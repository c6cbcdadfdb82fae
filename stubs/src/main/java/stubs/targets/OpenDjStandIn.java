/*
 * Stand-in for the OpenDJ REST (REST2LDAP) gateway's /users collection, which VNCOpenDJHandler calls
 * (GET /users?_queryFilter=true, PUT/GET/DELETE /users/<uid>, Basic auth). Users live in memory; the admin account
 * comes from standin.admin.user / standin.admin.password. Configured URL: http://127.0.0.1:7070/opendj. Not part of the product.
 */
package stubs.targets;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The /users resource of an OpenDJ REST gateway: reads for any bound user, writes for the admin. */
public final class OpenDjStandIn extends TargetStandIn {

	private final Map<String, JsonObject> users = new LinkedHashMap<>();
	private int revision;

	@Override
	void serve(final Call call) throws IOException {
		final String[] auth = call.basic();
		if (auth == null || !bind(auth[0], auth[1])) {
			call.json(401, crestError(401, "Unauthorized", "Invalid Credentials"));
			return;
		}
		final boolean admin = ADMIN_USER.equals(auth[0]);
		final String[] parts = call.path.split("/");
		if (!"users".equals(parts[0]) || parts.length > 2) {
			call.json(404, crestError(404, "Not Found", "Resource '" + call.path + "' not found"));
			return;
		}
		if (parts.length == 1) {
			if (!"GET".equals(call.method))
				call.json(405, crestError(405, "Method Not Allowed", "The requested method is not supported"));
			else
				list(call);
			return;
		}
		final String id = parts[1];
		final JsonObject user = users.get(id);
		if (!"GET".equals(call.method) && !admin) {
			call.json(403, crestError(403, "Forbidden", "Insufficient Access Rights"));
		} else if ("PUT".equals(call.method)) {
			if (user != null && "*".equals(call.header("If-None-Match"))) {
				call.json(412, crestError(412, "Precondition Failed", "The entry 'uid=" + id + "' already exists"));
				return;
			}
			final JsonObject entry = call.json().getAsJsonObject();
			entry.addProperty("_id", id);
			if (user != null && !entry.has("password") && user.has("password"))
				entry.add("password", user.get("password"));
			entry.addProperty("_rev", String.valueOf(++revision));
			users.put(id, entry);
			call.json(user == null ? 201 : 200, view(entry));
		} else if (user == null) {
			call.json(404, crestError(404, "Not Found", "Resource 'users/" + id + "' not found"));
		} else if ("GET".equals(call.method)) {
			call.json(200, view(user));
		} else if ("DELETE".equals(call.method)) {
			users.remove(id);
			call.json(200, view(user));
		} else {
			call.json(405, crestError(405, "Method Not Allowed", "The requested method is not supported"));
		}
	}

	/** the collection; of the query filters only _queryFilter=true (all entries) is understood */
	private void list(final Call call) throws IOException {
		final String filter = call.query.get("_queryFilter");
		if (!"true".equals(filter)) {
			call.json(400, crestError(400, "Bad Request", filter == null ? "The request did not specify a query"
					: "The query filter '" + filter + "' is not supported"));
			return;
		}
		final JsonArray result = new JsonArray();
		for (final JsonObject user : users.values())
			result.add(view(user));
		call.json(200, object("result", result, "resultCount", result.size(), "pagedResultsCookie", null, "remainingPagedResults", -1));
	}

	/** the admin, or an active user with this uid and password */
	private boolean bind(final String name, final String password) {
		if (ADMIN_USER.equals(name))
			return ADMIN_PASSWORD.equals(password);
		final JsonObject user = users.get(name);
		return user != null && password.equals(str(user, "password")) && !"inactive".equals(str(user, "accountStatus"));
	}

	private static JsonElement view(final JsonObject user) {
		return without(user, "password");
	}
}
