/*
 * Stand-in for Odoo's JSON-RPC endpoint (POST /jsonrpc) as VNCerpHandler calls it: common.login and
 * object.execute_kw on res.users (search_read, create, write, unlink). Users live in memory in one database,
 * named by standin.odoo.db (default odoo); the admin (uid 2) comes from standin.admin.user / standin.admin.password.
 * Configured URL: http://127.0.0.1:7070/odoo. Not part of the product.
 */
package stubs.targets;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** Odoo's res.users over JSON-RPC: every active user may read, the admin may also create, write and unlink. */
public final class OdooStandIn extends TargetStandIn {

	private static final String DB = System.getProperty("standin.odoo.db", "odoo");
	private static final int ADMIN_ID = 2;

	/** an Odoo server error: the exception's Python name and message */
	private static final class OdooError extends Exception {
		private static final long serialVersionUID = 1L;
		final String name;

		OdooError(final String name, final String message) {
			super(message);
			this.name = name;
		}
	}

	/** res.users records by id, each with its password */
	private final Map<Integer, JsonObject> users = new TreeMap<>();
	private int nextId = ADMIN_ID;

	public OdooStandIn() {
		add(object("name", "Administrator", "login", ADMIN_USER, "password", ADMIN_PASSWORD, "email", "admin@example.com",
				"active", true));
		// the real server never hands out an id twice; the middleware's database outlives this in-memory state
		nextId = (int) (System.currentTimeMillis() / 1000 % 1000000000L);
	}

	@Override
	void serve(final Call call) throws IOException {
		if (!"jsonrpc".equals(call.path) || !"POST".equals(call.method)) {
			call.reply(404, "text/html; charset=utf-8", "<html><body>404: Not Found</body></html>");
			return;
		}
		final JsonObject request = call.json().getAsJsonObject();
		final JsonObject answer = new JsonObject();
		answer.addProperty("jsonrpc", "2.0");
		answer.add("id", request.get("id"));
		try {
			final JsonObject params = request.getAsJsonObject("params");
			final String service = str(params, "service"), method = str(params, "method");
			final JsonArray args = params.getAsJsonArray("args");
			if ("common".equals(service) && "login".equals(method)) {
				database(args.get(0).getAsString());
				final Integer uid = login(args.get(1).getAsString(), args.get(2).getAsString());
				answer.add("result", uid == null ? new JsonPrimitive(false) : new JsonPrimitive(uid));
			} else if ("object".equals(service) && "execute_kw".equals(method)) {
				answer.add("result", execute(args));
			} else {
				throw new OdooError("builtins.KeyError", "'" + service + "." + method + "'");
			}
		} catch (OdooError e) {
			final JsonObject data = object("name", e.name, "message", e.getMessage(), "arguments", new String[] { e.getMessage() },
					"debug", "Traceback (most recent call last):\n" + e.name + ": " + e.getMessage());
			answer.add("error", object("code", 200, "message", "Odoo Server Error", "data", data));
		}
		call.json(200, answer);
	}

	/** execute_kw [db, uid, password, model, method, args(, kwargs)] */
	private JsonElement execute(final JsonArray args) throws OdooError {
		database(args.get(0).getAsString());
		final JsonObject self = users.get(args.get(1).getAsInt());
		if (self == null || !self.get("active").getAsBoolean() || !args.get(2).getAsString().equals(str(self, "password")))
			throw new OdooError("odoo.exceptions.AccessDenied", "Access Denied");
		final String model = args.get(3).getAsString(), method = args.get(4).getAsString();
		final JsonArray methodArgs = args.get(5).getAsJsonArray();
		final JsonObject kwargs = args.size() > 6 ? args.get(6).getAsJsonObject() : new JsonObject();
		if (!"res.users".equals(model))
			throw new OdooError("builtins.KeyError", "'" + model + "'");
		if ("search_read".equals(method)) {
			if (methodArgs.size() > 0 && methodArgs.get(0).getAsJsonArray().size() > 0)
				throw new OdooError("builtins.NotImplementedError", "the stand-in searches with an empty domain only");
			final JsonArray result = new JsonArray();
			for (final JsonObject user : users.values())
				if (user.get("active").getAsBoolean())
					result.add(record(user, kwargs.has("fields") ? kwargs.getAsJsonArray("fields") : null));
			return result;
		}
		if (self.get("id").getAsInt() != ADMIN_ID)
			throw new OdooError("odoo.exceptions.AccessError", "You are not allowed to modify 'User' (res.users) records.");
		if ("create".equals(method)) {
			final JsonObject user = new JsonObject();
			user.addProperty("active", true);
			write(user, methodArgs.get(0).getAsJsonObject());
			add(user);
			return user.get("id");
		}
		if ("write".equals(method)) {
			for (final JsonObject user : records(methodArgs.get(0)))
				write(user, methodArgs.get(1).getAsJsonObject());
			return new JsonPrimitive(true);
		}
		if ("unlink".equals(method)) {
			for (final JsonObject user : records(methodArgs.get(0)))
				if (user.get("id").getAsInt() == ADMIN_ID)
					throw new OdooError("odoo.exceptions.UserError", "You can not remove the admin user as it is used internally for resources created by Odoo");
			for (final JsonObject user : records(methodArgs.get(0)))
				users.remove(user.get("id").getAsInt());
			return new JsonPrimitive(true);
		}
		throw new OdooError("builtins.AttributeError", "type object 'res.users' has no attribute '" + method + "'");
	}

	private static void database(final String name) throws OdooError {
		if (!DB.equals(name))
			throw new OdooError("psycopg2.OperationalError", "FATAL:  database \"" + name + "\" does not exist");
	}

	/** the uid of the active user with this login and password, or null */
	private Integer login(final String login, final String password) {
		for (final JsonObject user : users.values())
			if (login.equals(str(user, "login")) && user.get("active").getAsBoolean() && password.equals(str(user, "password")))
				return user.get("id").getAsInt();
		return null;
	}

	/** the records of a list of ids; MissingError when one does not exist */
	private java.util.List<JsonObject> records(final JsonElement ids) throws OdooError {
		final java.util.List<JsonObject> found = new java.util.ArrayList<>();
		for (final JsonElement id : ids.getAsJsonArray()) {
			final JsonObject user = users.get(id.getAsInt());
			if (user == null)
				throw new OdooError("odoo.exceptions.MissingError", "Record does not exist or has been deleted.\n(Record: res.users(" + id + ",))");
			found.add(user);
		}
		return found;
	}

	/** sets the values on a (new or existing) user; the login must be unique and the name and login set */
	private void write(final JsonObject user, final JsonObject values) throws OdooError {
		final JsonObject changed = user.deepCopy();
		for (final Map.Entry<String, JsonElement> value : values.entrySet())
			if (!"id".equals(value.getKey()))
				changed.add(value.getKey(), value.getValue());
		for (final String required : new String[] { "login", "name" })
			if (str(changed, required) == null)
				throw new OdooError("psycopg2.IntegrityError", "null value in column \"" + required + "\" violates not-null constraint");
		for (final JsonObject other : users.values())
			if (other != user && str(changed, "login").equals(str(other, "login")))
				throw new OdooError("odoo.exceptions.ValidationError", "You can not have two users with the same login !");
		for (final Map.Entry<String, JsonElement> value : changed.entrySet())
			user.add(value.getKey(), value.getValue());
	}

	private void add(final JsonObject user) {
		user.addProperty("id", nextId++);
		users.put(user.get("id").getAsInt(), user);
	}

	/** the record with the asked fields (all but the password without a list), false for empty ones */
	private static JsonObject record(final JsonObject user, final JsonArray fields) {
		final JsonObject record = new JsonObject();
		record.add("id", user.get("id"));
		for (final String name : fields == null ? user.keySet() : Arrays.asList(GSON.fromJson(fields, String[].class)))
			if (!"password".equals(name))
				record.add(name, user.get(name) == null || user.get(name).isJsonNull() ? new JsonPrimitive(false) : user.get(name));
		return record;
	}
}
