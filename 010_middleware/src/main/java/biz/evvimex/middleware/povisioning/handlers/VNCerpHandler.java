/*
 * Creates, reads, updates and deletes user accounts on the ERP server through its JSON-RPC
 * endpoint, acting on the res.users model. All state is static and is filled by
 * resetVNCerpAccessInfo when the class loads. Every public method therefore uses the configured
 * server, database and credentials, except login, which checks credentials given by the caller on
 * a client of its own. Each operation goes through executeKw, which logs in afresh to get a
 * numeric uid and then sends execute_kw through call. call turns an HTTP status other than 200, or
 * an error member in the reply, into an exception.
 */
package biz.evvimex.middleware.povisioning.handlers;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.OdooUser;
import biz.evvimex.middleware.povisioning.utilities.ProvisioningUtility;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Handles user accounts on Odoo (VNCerp) via Odoo's JSON-RPC interface.
 * 
 *
 */
public class VNCerpHandler {

	private static String uri;
	private static String dbName;
	private static String userName;
	private static String password;
	private static Integer samlProviderId;
	private static String jsonRpcId = "/jsonrpc";
	private static String usersModel = "res.users";
	private static CloseableHttpClient httpClient;
	private static final Random RANDOM = new Random();
	private static String unit = VNCerpHandler.class.getSimpleName();
	/**
	 * Read once at class load and used only in log and exception texts; resetVNCerpAccessInfo does
	 * not refresh it.
	 */
	private static String vncErpGroupName = SiteConfig.ProvisioningGroupsInfo.getVncErpGroupName();

	static {
		resetVNCerpAccessInfo();
	}

	private VNCerpHandler() {

	}

	public static void resetVNCerpAccessInfo() {
		// This property is global to the JVM, so the setting applies to every later TLS connection
		// in the process, not only this handler's.
		System.setProperty("jsse.enableSNIExtension", "false");
		uri = SiteConfig.OdooAPI.getOdooURL();
		dbName = SiteConfig.OdooAPI.getOdooDBName();
		userName = SiteConfig.OdooAPI.getOdooUserName();
		password = SiteConfig.OdooAPI.getOdooPassword();
		samlProviderId = SiteConfig.OdooAPI.getOdooSamlProviderId();
		httpClient = ProvisioningUtility.createHttpClient_AcceptsUntrustedCerts();
	}

	public static boolean login(String uri, String dbName, String userName, String password) throws Exception {
		CloseableHttpClient erpHttpClient = ProvisioningUtility.createHttpClient_AcceptsUntrustedCerts();
		try {
			JsonElement result = call(erpHttpClient, uri, "common", "login", loginArgs(dbName, userName, password));
			// The login call answers with the numeric uid on success, so only a number counts as a
			// valid login; any exception, such as an unreachable server, also gives false.
			return result != null && result.isJsonPrimitive() && result.getAsJsonPrimitive().isNumber();
		} catch (Exception e) {
			return false;
		} finally {
			erpHttpClient.close();
		}
	}

	public static List<OdooUser> getAllUserList() throws Exception {
		Log.debug(unit, "Retrieve User accounts on " + vncErpGroupName);
		JsonArray fields = new JsonArray();
		fields.add("id");
		fields.add("name");
		fields.add("login");
		fields.add("email");
		JsonObject kwargs = new JsonObject();
		kwargs.add("fields", fields);
		JsonArray args = new JsonArray();
		// The single positional argument is an empty search domain, so search_read applies no
		// filter of its own and returns only the four fields named in kwargs.
		args.add(new JsonArray());

		JsonElement result = executeKw("search_read", args, kwargs);

		List<OdooUser> odooUsers = new ArrayList<OdooUser>();
		for (JsonElement jsonElement : result.getAsJsonArray()) {
			JsonObject odooJson = jsonElement.getAsJsonObject();
			// The numeric id is turned into a string for OdooUser, and getString maps a false or
			// missing name, login or email to null.
			odooUsers.add(new OdooUser(odooJson.get("id").getAsString(), getString(odooJson, "name"),
					getString(odooJson, "login"), getString(odooJson, "email")));
		}
		Log.debug(unit, "Retrieved User accounts on " + vncErpGroupName);
		return odooUsers;
	}

	public static Integer createOdooUser(IDMUser idmUser) throws Exception {
		Log.info(unit, "Creating User account on " + vncErpGroupName);
		Integer id = null;
		try {
			JsonObject values = getUserValues(idmUser);
			// Links the new account to the configured SAML provider, with the IDM user name as its
			// SAML uid.
			values.addProperty("saml_provider_id", samlProviderId);
			values.addProperty("saml_uid", idmUser.getUserName());
			JsonArray args = new JsonArray();
			args.add(values);

			JsonElement result = executeKw("create", args, null);
			// create answers with the new record id. On any failure the IDMUser is marked as
			// having no ERP account and its stored id is cleared before the exception is rethrown.
			id = result.getAsInt();
			idmUser.setVncErpId(id);
			Log.debug(unit, "Created User account on " + vncErpGroupName);
		} catch (Exception e) {
			idmUser.setVncErp(false);
			idmUser.setVncErpId(null);
			throw e;
		}
		return id;
	}

	public static boolean updateOdooUser(IDMUser idmUser) throws Exception {
		Log.debug(unit, "Updating User account on " + vncErpGroupName);
		JsonArray ids = new JsonArray();
		// write takes the list of record ids, here only the stored ERP id, followed by the new
		// values. A false answer is turned into an exception, so a normal return is always true.
		ids.add(idmUser.getVncErpId());
		JsonArray args = new JsonArray();
		args.add(ids);
		args.add(getUserValues(idmUser));

		JsonElement result = executeKw("write", args, null);
		boolean isUserUpdated = result.getAsBoolean();
		if (!isUserUpdated) {
			Log.error(unit, "User account not updated on " + vncErpGroupName);
			throw new Exception("User account not updated on " + vncErpGroupName);
		}
		Log.debug(unit, "Updated User account on " + vncErpGroupName);
		return isUserUpdated;
	}

	public static boolean deleteOdooUser(Integer odooId) throws Exception {
		Log.debug(unit, "Deleting User account on " + vncErpGroupName);
		JsonArray ids = new JsonArray();
		// unlink takes a list of ids; as in updateOdooUser, a false answer throws and a normal
		// return is always true.
		ids.add(odooId);
		JsonArray args = new JsonArray();
		args.add(ids);

		JsonElement result = executeKw("unlink", args, null);
		boolean isUserDeleted = result.getAsBoolean();
		if (!isUserDeleted) {
			Log.error(unit, "User account not deleted on " + vncErpGroupName);
			throw new Exception("User account not deleted on " + vncErpGroupName);
		}
		Log.debug(unit, "Deleted User account on " + vncErpGroupName);
		return isUserDeleted;
	}

	private static JsonObject getUserValues(IDMUser idmUser) {
		JsonObject values = new JsonObject();
		// Null or empty fields are left out, so a create or write only sends fields that have a
		// value.
		if (idmUser.getDisplayName() != null && !idmUser.getDisplayName().isEmpty()) {
			values.addProperty("name", idmUser.getDisplayName());
		}
		if (idmUser.getUserName() != null && !idmUser.getUserName().isEmpty()) {
			values.addProperty("login", idmUser.getUserName());
		}
		if (idmUser.getMail() != null && !idmUser.getMail().isEmpty()) {
			values.addProperty("email", idmUser.getMail());
		}
		if (idmUser.getPassword() != null && !idmUser.getPassword().isEmpty()) {
			values.addProperty("password", idmUser.getPassword());
		}
		// active is false only for the exact state "inactive"; every other state, including an
		// empty one, gives true. The account state must be non-null.
		values.addProperty("active", !idmUser.getAccountState().equals("inactive"));
		return values;
	}

	private static JsonArray loginArgs(String dbName, String userName, String password) {
		JsonArray args = new JsonArray();
		args.add(dbName);
		args.add(userName);
		args.add(password);
		return args;
	}

	/**
	 * Calls execute_kw on res.users as the configured user.
	 */
	private static JsonElement executeKw(String method, JsonArray methodArgs, JsonObject kwargs) throws Exception {
		// Logs in on every call instead of keeping the uid, which costs one extra request each
		// time.
		JsonElement uid = call(httpClient, uri, "common", "login", loginArgs(dbName, userName, password));
		if (uid == null || !uid.isJsonPrimitive() || !uid.getAsJsonPrimitive().isNumber()) {
			Log.error(unit, "Login failed on " + vncErpGroupName);
			throw new Exception("Login failed on " + vncErpGroupName);
		}

		// Positional order expected by execute_kw: database, uid, password, model, method, method
		// arguments and, when given, keyword arguments. updateOdooUser, for example, sends [db,
		// uid, password, "res.users", "write", [[7], {values}]].
		JsonArray args = new JsonArray();
		args.add(dbName);
		args.add(uid);
		args.add(password);
		args.add(usersModel);
		args.add(method);
		args.add(methodArgs);
		if (kwargs != null) {
			args.add(kwargs);
		}
		return call(httpClient, uri, "object", "execute_kw", args);
	}

	/**
	 * One JSON-RPC call: POST <uri>/jsonrpc, returns the "result" member.
	 */
	private static JsonElement call(CloseableHttpClient client, String uri, String service, String method,
			JsonArray args) throws Exception {
		JsonObject params = new JsonObject();
		params.addProperty("service", service);
		params.addProperty("method", method);
		params.add("args", args);
		JsonObject request = new JsonObject();
		request.addProperty("jsonrpc", "2.0");
		request.addProperty("method", "call");
		request.add("params", params);
		// The request id is random in 0 to 999999999 and is never compared with the id in the
		// reply.
		request.addProperty("id", RANDOM.nextInt(1000000000));

		CloseableHttpResponse response = null;
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(uri + jsonRpcId);
			httpPost.setEntity(new StringEntity(request.toString(), "UTF-8"));
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept", "application/json");
			response = client.execute(httpPost);
			// The body is read before the status is checked; on a non-200 status only the status
			// line goes into the exception.
			String json = EntityUtils.toString(response.getEntity());

			if (response.getStatusLine().getStatusCode() != 200) {
				String responseMessage = response.getStatusLine().toString();
				Log.error(unit, "Request failed on " + vncErpGroupName + ": " + responseMessage);
				throw new Exception(responseMessage);
			}

			JsonObject jsonResponse = new Gson().fromJson(json, JsonElement.class).getAsJsonObject();
			if (jsonResponse.has("error")) {
				JsonObject error = jsonResponse.getAsJsonObject("error");
				String responseMessage = getString(error, "message");
				// A detailed message from an object-valued data member is appended to the short
				// one after a colon.
				if (error.has("data") && error.get("data").isJsonObject()) {
					responseMessage = responseMessage + ": " + getString(error.getAsJsonObject("data"), "message");
				}
				Log.error(unit, "Request failed on " + vncErpGroupName + ": " + responseMessage);
				throw new Exception(responseMessage);
			}
			// JsonObject.get gives null when the reply has no result member.
			return jsonResponse.get("result");
		} finally {
			if (response != null) {
				response.close();
			}
		}
	}

	/**
	 * Odoo sends false for empty fields.
	 */
	private static String getString(JsonObject json, String key) {
		JsonElement value = json.get(key);
		// Any boolean counts as absent, so both true and false give null, as do a missing key and
		// JSON null; other values come back through getAsString.
		if (value == null || value.isJsonNull() || (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean())) {
			return null;
		}
		return value.getAsString();
	}
}
