/*
 * Provisions user accounts on a Plone REST service through Apache HttpClient, mapping IDMUser
 * records to JSON payloads. The base URI, credentials, a precomputed Basic Authorization header
 * and a shared client are static; the static initializer loads them from SiteConfig, and
 * resetPloneAccessConfig rebuilds them so that the header and client match the current config.
 * Create, update and delete send requests to uri plus "/@users" and throw an Exception carrying
 * the HTTP status line when the reply is not the expected code. getAllUsers sends a GET to the
 * same path with its own short-lived client and maps the JSON array to PloneUser objects. login is
 * separate: it submits the HTML login form and decides success from the page text.
 */
package biz.evvimex.middleware.povisioning.handlers;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.PloneUser;
import biz.evvimex.middleware.povisioning.utilities.ProvisioningUtility;
import biz.evvimex.middleware.provisioning.vncportal.UpdateUser;
import biz.evvimex.middleware.provisioning.vncportal.User;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class VNCPloneHandler {
	private static String uri;
	private static String userName;
	private static String password;
	private static String usersId = "/@users";
	/**
	 * Computed once from userName and password; it changes only when resetPloneAccessConfig runs
	 * again.
	 */
	private static String authHeader;
	private static String vncPloneGroupName = SiteConfig.ProvisioningGroupsInfo.getVncPortalGroupName();
	/**
	 * Shared by login, create, update and delete; getAllUsers builds and closes its own client
	 * instead.
	 */
	private static CloseableHttpClient httpClient;

	private static String unit = VNCPloneHandler.class.getSimpleName();

	static {
		// Runs the reset so that every static field is set before any handler method is first
		// called.
		resetPloneAccessConfig();
	}

	private VNCPloneHandler() {

	}

	public static void resetPloneAccessConfig() {
		System.setProperty("jsse.enableSNIExtension", "false");
		uri = SiteConfig.PloneAPI.getPloneURL();
		userName = SiteConfig.PloneAPI.getPloneUserName();
		password = SiteConfig.PloneAPI.getPlonePassword();
		// Must come after userName and password are assigned, because getAuthHeader reads those
		// static fields rather than taking arguments.
		authHeader = getAuthHeader();
		httpClient = ProvisioningUtility.createHttpClient_AcceptsUntrustedCerts();
	}

	/**
	 * Uses the given credentials, not the stored ones, but still goes through the shared client.
	 * It returns false on a connection failure, an IO error or an empty body. Any other reply,
	 * including an error status, counts as success unless the page contains the exact failure
	 * message.
	 */
	public static boolean login(String uri, String userName, String password) {
		HttpPost httpPost = null;
		try {
			httpPost = new HttpPost(uri + "/login_form");
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("__ac_name", userName));
			urlParameters.add(new BasicNameValuePair("__ac_password", password));
			// These fields reproduce what a browser sends when it submits the login form.
			urlParameters.add(new BasicNameValuePair("form.submitted", "1"));
			urlParameters.add(new BasicNameValuePair("cookie_enabled", ""));
			urlParameters.add(new BasicNameValuePair("pwd_empty", "0"));
			urlParameters.add(new BasicNameValuePair("submit", "Log in"));
			httpPost.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = httpClient.execute(httpPost);
			if (response.getEntity() == null) {
				return false;
			} else {
				String responseData = EntityUtils.toString(response.getEntity());
				if (responseData.contains("<dd>Login failed. Both email address and password are case sensitive, "
						+ "check that caps lock is not enabled.</dd>")) {
					return false;
				} else {
					return true;
				}
			}
		} catch (HttpHostConnectException hhce) {
			return false;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The User payload from getUser is sent as JSON. Only a 201 reply counts as success, and the
	 * method then returns true. Any failure resets the portal flag and id on idmUser and rethrows,
	 * so the method never returns false.
	 */
	public static boolean createPloneUser(IDMUser idmUser) throws Exception {
		Log.info(unit, "Creating User account on " + vncPloneGroupName);
		boolean isUserCreated = false;
		CloseableHttpResponse response = null;
		HttpPost httpPost = null;
		User user = null;
		try {
			user = getUser(idmUser);
			Gson json = new Gson();
			String jsonUser = json.toJson(user);
			httpPost = new HttpPost(uri + usersId);
			httpPost.setHeader("Authorization", authHeader);
			StringEntity entity = new StringEntity(jsonUser, "UTF-8");
			httpPost.setEntity(entity);
			httpPost.setHeader("Content-type", "application/json");
			httpPost.setHeader("Accept", "application/json");
			response = httpClient.execute(httpPost);
			if (response.getStatusLine().getStatusCode() != 201) {
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit,  "User account not created on" + vncPloneGroupName);
				response.close();
				throw new Exception(responseMessage);
			}
			isUserCreated = true;
			idmUser.setVncPortal(true);
			// The portal id is the mail address; update and delete put this value into the
			// "/@users/{id}" path.
			idmUser.setVncPortalId(idmUser.getMail());
			Log.debug(unit, "Created User account on" + vncPloneGroupName);
			response.close();
		} catch (Exception e) {
			idmUser.setVncPortal(false);
			idmUser.setVncPortalId(null);
			throw e;
		} finally {
			if (response != null)
				response.close();
		}
		return isUserCreated;
	}

	public static boolean updatePloneUser(IDMUser idmUser) throws Exception {
		boolean isUserUpdated = false;
		Log.debug(unit, "Updating User account on" + vncPloneGroupName);
		CloseableHttpResponse response = null;
		HttpPatch httpPatch = null;
		UpdateUser user = null;
		try {
			Gson json = new Gson();
			user = new UpdateUser();

			user.email = idmUser.getMail();
			// Plain string concatenation: a given name "Anna" with a null surname gives "Anna
			// null".
			user.fullname = idmUser.getGivenName() + " " + idmUser.getSn();
			user.telephone = idmUser.getTelephoneNumber();
			user.username = idmUser.getUserName();
			// The password is copied only when idmUser holds one.
			if (idmUser.getPassword() != null) {
				user.password = idmUser.getPassword();
			}

			String jsonUser = json.toJson(user);
			httpPatch = new HttpPatch(uri + usersId + "/" + idmUser.getVncPortalId());
			httpPatch.setHeader("Authorization", authHeader);
			StringEntity entity = new StringEntity(jsonUser, "UTF-8");
			httpPatch.setEntity(entity);
			httpPatch.setHeader("Content-type", "application/json");
			httpPatch.setHeader("Accept", "application/json");
			Log.info(unit, "test " + "2");
			response = httpClient.execute(httpPatch);
			httpPatch.releaseConnection();
			// 204 is the only accepted reply; the patched user is not read back.
			if (response.getStatusLine().getStatusCode() != 204) {
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit, "User account not updated on" + vncPloneGroupName);
				throw new Exception(responseMessage);
			}
			isUserUpdated = true;
			Log.debug(unit, "Updated User account on" + vncPloneGroupName);
		} catch (Exception e) {
			throw e;
		} finally {
			if (response != null)
				response.close();
		}
		return isUserUpdated;
	}

	public static boolean deletePloneUser(String id) throws Exception {
		boolean isUserDeleted = false;
		CloseableHttpResponse response = null;
		HttpDelete httpDelete = null;
		try {
			Log.debug(unit, "Deleteing User account on" + vncPloneGroupName);

			httpDelete = new HttpDelete(uri + usersId + "/" + id);
			httpDelete.setHeader("Accept", "application/json");
			httpDelete.setHeader("Content-type", "application/json");
			httpDelete.setHeader("Accept", "application/json");
			httpDelete.setHeader("Authorization", authHeader);

			response = httpClient.execute(httpDelete);

			if (response.getStatusLine().getStatusCode() != 204) {
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit, "User account not deleted" + vncPloneGroupName);
				throw new Exception(responseMessage);
			}
			isUserDeleted = true;
			Log.debug(unit, "Deleted User account on" + vncPloneGroupName);
		} catch (Exception e) {
			throw e;
		} finally {
			if (response != null)
				response.close();
		}
		return isUserDeleted;
	}

	/**
	 * The body is parsed before the status is checked, so an error reply whose body is not a JSON
	 * array fails in Gson rather than reaching the status exception.
	 */
	public static List<PloneUser> getAllUsers() throws Exception {
		CloseableHttpClient httpClientUpdate = null;
		httpClientUpdate = ProvisioningUtility.createHttpClient_AcceptsUntrustedCerts();

		CloseableHttpResponse response = null;
		HttpGet httpGet = null;
		List<PloneUser> ploneUsers = null;
		try {
			Log.debug(unit, "Retrieve User accounts on" + vncPloneGroupName);
			httpGet = new HttpGet(uri + usersId);
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Content-type", "application/json");
			httpGet.setHeader("Accept", "application/json");
			httpGet.setHeader("Authorization", authHeader);

			response = httpClientUpdate.execute(httpGet);
			String json = EntityUtils.toString(response.getEntity());

			ploneUsers = new ArrayList<PloneUser>();
			JsonArray PloneJsonArr = new Gson().fromJson(json, JsonElement.class).getAsJsonArray();
			for (JsonElement jsonElement : PloneJsonArr) {
				PloneUser ploneUser = new PloneUser();
				JsonObject ploneJson = jsonElement.getAsJsonObject();
				// Uses get() directly, so a user entry without "id" or "username" throws; email
				// and fullname may be absent or JSON null.
				ploneUser.setPloneId(ploneJson.get("id").getAsString());
				ploneUser.setEmail(getAsStringOrNull(ploneJson, "email"));
				ploneUser.setFullName(getAsStringOrNull(ploneJson, "fullname"));
				ploneUser.setUserName(ploneJson.get("username").getAsString());
				ploneUsers.add(ploneUser);
			}

			if (response.getStatusLine().getStatusCode() == 200) {
				Log.debug(unit, "Retrieve User account on" + vncPloneGroupName);
				return ploneUsers;
			} else {
				String responseMessage = response.getStatusLine().toString();
				Log.debug(unit, "User account not retrived" + vncPloneGroupName);
				throw new Exception(responseMessage);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (response != null)
				response.close();
			// Closes the per-call client even when parsing or the status check throws.
			httpClientUpdate.close();
		}
	}

	/**
	 * Returns null both when the key is missing and when its value is JSON null.
	 */
	private static String getAsStringOrNull(JsonObject obj, String key) {
		JsonElement element = obj.get(key);
		return (element == null || element.isJsonNull()) ? null : element.getAsString();
	}

	/**
	 * Basic scheme: Base64 of "user:password" encoded as ISO-8859-1; "a:b" becomes "YTpi", giving
	 * "Basic YTpi".
	 */
	private static String getAuthHeader() {
		String auth = userName + ":" + password;
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
		String authHeader = "Basic " + new String(encodedAuth);
		return authHeader;
	}

	/**
	 * The create payload nests fullname and telephone under properties, while the UpdateUser
	 * payload keeps them at the top level.
	 */
	private static User getUser(IDMUser idmUser) {
		User user = new User();
		user.email = idmUser.getMail();
		user.password = idmUser.getPassword();
		user.username = idmUser.getUserName();
		user.properties.fullname = idmUser.getGivenName() + " " + idmUser.getSn();
		user.properties.telephone = idmUser.getTelephoneNumber();
		return user;
	}

}
