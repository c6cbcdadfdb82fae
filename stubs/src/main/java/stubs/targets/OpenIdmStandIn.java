/*
 * Stand-in for OpenIDM's REST interface as VNCOpenIDMHandler calls it: GET /openidm/info/login and the managed
 * objects user, domain and group (PUT, PATCH, GET, DELETE, _queryFilter=true), authenticated with the
 * X-OpenIDM-Username / X-OpenIDM-Password headers. Objects live in memory; the admin (role openidm-admin) comes from
 * standin.admin.user / standin.admin.password. Configured URL: http://127.0.0.1:7070/idm. Not part of the product.
 */
package stubs.targets;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** OpenIDM below <url>/openidm/: the admin may do everything, managed users only /info/login. */
public final class OpenIdmStandIn extends TargetStandIn {

	/** managed objects by type, then by _id */
	private final Map<String, Map<String, JsonObject>> managed = new LinkedHashMap<>();
	private int revision;

	public OpenIdmStandIn() {
		for (final String type : new String[] { "user", "domain", "group" })
			managed.put(type, new LinkedHashMap<String, JsonObject>());
	}

	@Override
	void serve(final Call call) throws IOException {
		final String name = call.header("X-OpenIDM-Username"), password = call.header("X-OpenIDM-Password");
		final boolean admin = ADMIN_USER.equals(name) && ADMIN_PASSWORD.equals(password);
		final JsonObject self = admin || name == null ? null : managed.get("user").get(name);
		if (!admin && (self == null || !String.valueOf(password).equals(str(self, "password"))
				|| "inactive".equals(str(self, "accountStatus")))) {
			call.json(401, crestError(401, "Unauthorized", "Access Denied"));
			return;
		}
		if ("openidm/info/login".equals(call.path) && "GET".equals(call.method)) {
			final JsonArray roles = new JsonArray();
			if (admin)
				roles.add("openidm-admin");
			roles.add("openidm-authorized");
			call.json(200, object("_id", "login", "authenticationId", name, "authorization", object("id", name, "roles", roles,
					"component", admin ? "repo/internal/user" : "managed/user")));
			return;
		}
		final String[] parts = call.path.split("/");
		final Map<String, JsonObject> objects = parts.length >= 3 && parts.length <= 4 && "openidm".equals(parts[0])
				&& "managed".equals(parts[1]) ? managed.get(parts[2]) : null;
		if (objects == null) {
			call.json(404, crestError(404, "Not Found", "Resource '" + call.path + "' not found"));
		} else if (!admin) {
			call.json(403, crestError(403, "Forbidden", "Access denied"));
		} else if (parts.length == 3) {
			if (!"GET".equals(call.method) || !"true".equals(call.query.get("_queryFilter"))) {
				call.json(400, crestError(400, "Bad Request", "Only GET with _queryFilter=true is supported on a collection"));
				return;
			}
			final JsonArray result = new JsonArray();
			for (final JsonObject object : objects.values())
				result.add(view(object));
			call.json(200, object("result", result, "resultCount", result.size(), "remainingPagedResults", -1));
		} else {
			object(call, "managed/" + parts[2], objects, parts[3]);
		}
	}

	/** PUT (create or replace), PATCH, GET, DELETE of one managed object */
	private void object(final Call call, final String type, final Map<String, JsonObject> objects, final String id)
			throws IOException {
		final JsonObject object = objects.get(id);
		// This stub reads no If-Match header here or on PATCH and DELETE, so a stale _rev never
		// fails, while OpenIDM answers 412 on a revision mismatch.
		if ("PUT".equals(call.method)) {
			if (object != null && "*".equals(call.header("If-None-Match"))) {
				call.json(412, crestError(412, "Precondition Failed", "Object " + type + "/" + id + " already exists"));
				return;
			}
			final JsonObject created = call.json().getAsJsonObject();
			created.addProperty("_id", id);
			created.addProperty("_rev", String.valueOf(++revision));
			objects.put(id, created);
			call.json(object == null ? 201 : 200, view(created));
		} else if (object == null) {
			call.json(404, crestError(404, "Not Found", "Object " + type + "/" + id + " not found"));
		} else if ("PATCH".equals(call.method)) {
			for (final JsonElement element : call.json().getAsJsonArray()) {
				final JsonObject operation = element.getAsJsonObject();
				// Only a leading slash is stripped, so a nested pointer such as /name/given
				// becomes one top-level key in this stub, unlike OpenIDM, which follows the JSON
				// pointer into the object.
				final String field = str(operation, "field").replaceAll("^/", "");
				if ("remove".equals(str(operation, "operation")))
					object.remove(field);
				else if ("add".equals(str(operation, "operation")) || "replace".equals(str(operation, "operation")))
					object.add(field, operation.get("value"));
				else {
					call.json(400, crestError(400, "Bad Request", "Unsupported patch operation " + str(operation, "operation")));
					return;
				}
			}
			object.addProperty("_rev", String.valueOf(++revision));
			call.json(200, view(object));
		} else if ("GET".equals(call.method)) {
			call.json(200, view(object));
		} else if ("DELETE".equals(call.method)) {
			objects.remove(id);
			call.json(200, view(object));
		} else {
			call.json(405, crestError(405, "Method Not Allowed", "The requested method is not supported"));
		}
	}

	/** as OpenIDM returns objects: the password is private */
	private static JsonElement view(final JsonObject object) {
		return without(object, "password");
	}
}
