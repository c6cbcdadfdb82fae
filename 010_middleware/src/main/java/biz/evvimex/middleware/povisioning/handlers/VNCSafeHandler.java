/*
 * Provisions user accounts on a remote server through its user API at /ocs/v1.php/cloud/users,
 * using static HTTP state set up once when the class loads. resetVncSafeAccessConfig fills the
 * shared base URL, credentials, Basic auth header and client, and the create, update, status and
 * delete calls all send requests through them. Each call parses the XML reply with getStatusCode
 * and treats "100" as success, and anything else as failure that throws. getAllUsers uses its own
 * short-lived client and asks for JSON instead. login stands apart: it opens a separate client and
 * signs in through the web form.
 */
package biz.evvimex.middleware.povisioning.handlers;

import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.IDMUser;
import biz.evvimex.middleware.core.model.OwncloudUser;
import biz.evvimex.middleware.povisioning.utilities.ProvisioningUtility;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Static-only utility: the private constructor blocks instances, and all state lives in static
 * fields shared by every caller.
 */
public class VNCSafeHandler {

	/**
	 * Base URL of the server; the user endpoint path in userId is appended to it for each request.
	 */
	private static String uri;
	private static String userName; 
	private static String password;
	/**
	 * Prebuilt "Basic ..." value sent by create, update, status and delete; getAllUsers builds its
	 * own copy from userName and password.
	 */
	private static String authHeader;
	private static String userId;
	/**
	 * Shared client for create, update, status and delete; replaced each time
	 * resetVncSafeAccessConfig runs.
	 */
	private static CloseableHttpClient httpClient;
	private static String unit = VNCSafeHandler.class.getSimpleName();
	/**
	 * Read once when the class loads and used only in log messages; resetVncSafeAccessConfig does
	 * not refresh it.
	 */
	private static String vncSafeGroupName = SiteConfig.ProvisioningGroupsInfo.getVncSafeGroupName();
	/**
	 * EMAIL, DISPLAY and PASSWORD are the "key" values sent by updateOwncloudUserField; ENABLE and
	 * DISABLE are path suffixes for updateOwncloudUserStatus.
	 */
	private static final String EMAIL = "email";
	private static final String DISPLAY = "display";
	private static final String PASSWORD = "password";
	private static final String ENABLE = "enable";
	private static final String DISABLE = "disable";

	static {
		// Runs on class load, so the static fields are set before any public method can use them.
		resetVncSafeAccessConfig();
	}

	private VNCSafeHandler() {

	}

	/**
	 * Reloads URL and credentials from SiteConfig and rebuilds the auth header and shared client,
	 * so later calls pick up changed settings.
	 */
	public static void resetVncSafeAccessConfig() {

		// This is a JVM-wide system property, so it turns off the TLS SNI extension for every
		// connection in the process, not only this class's.
		System.setProperty("jsse.enableSNIExtension", "false");
		uri = SiteConfig.OwncloudAPI.getOwncloudAPIURL();
		userId = "/ocs/v1.php/cloud/users";

		userName = SiteConfig.OwncloudAPI.getOwncloudAPIUserName();
		password = SiteConfig.OwncloudAPI.getOwncloudAPIPassword();

		String auth = userName + ":" + password;
		// The bytes of "user:password" are Base64-encoded; for example "admin:secret" becomes the
		// header "Basic YWRtaW46c2VjcmV0".
		byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
		authHeader = "Basic " + new String(encodedAuth);
		httpClient = HttpClients.createDefault();
	}

	/**
	 * Signs in through the web form instead of the API and reports the outcome as a boolean: any
	 * exception, including a failed token scrape, yields false rather than propagating.
	 */
	public static boolean login(String uri, String userName, String password) throws Exception {

		BasicCookieStore store = new BasicCookieStore();
		HttpContext localContext = new BasicHttpContext();
		localContext.setAttribute("http.cookie-store", store);

		CloseableHttpResponse response = null;
		CloseableHttpClient SafeHttpClient = HttpClients.createDefault();

		try {
			HttpGet beforeLogin = new HttpGet(uri + "/index.php");

			response = SafeHttpClient.execute(beforeLogin);
			String html = EntityUtils.toString(response.getEntity());
			// 19 is the length of the text data-requesttoken=" itself, so firstIndex points at the
			// token's first character and lastIndex at its closing quote.
			int firstIndex = html.indexOf("data-requesttoken=\"") + 19;
			int lastIndex = html.indexOf("\"", firstIndex);
			String oc_token = html.substring(firstIndex, lastIndex);

			response.close();

			HttpPost login = new HttpPost(uri + "/index.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("user", userName));
			nameValuePairs.add(new BasicNameValuePair("password", password));
			nameValuePairs.add(new BasicNameValuePair("remember_login", "1"));
			nameValuePairs.add(new BasicNameValuePair("requesttoken", oc_token));

			login.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			response = SafeHttpClient.execute(login);

			// A successful form login answers with a 302 redirect; any other status, including
			// 200, counts as a failed login.
			if (response.getStatusLine().getStatusCode() != 302) {
				response.close();
				return false;
			}

			response.close();
		} catch (Exception e) {
			return false;
		} finally {
			if (response != null) {
				response.close();
			}
			// The client is local to this method, so it is closed here on every path.
			SafeHttpClient.close();
		}
		return true;
	}

	/**
	 * Returns true or throws; it never returns false. On success the remote id is set to the user
	 * name and the flag is set on idmUser.
	 */
	public static boolean createOwncloudUser(IDMUser idmUser) throws Exception {
		Log.info(unit, "Creating User account on " + vncSafeGroupName);
		boolean isUserCreated = false;
		CloseableHttpResponse response = null;
		HttpPost httpPost = null;
		try {

			List<NameValuePair> userFields = new ArrayList<NameValuePair>();
			userFields.add(new BasicNameValuePair("userid", idmUser.getUserName()));

			// The password field is sent only when non-empty; otherwise the request carries just
			// the userid.
			if (idmUser.getPassword() != null && !idmUser.getPassword().isEmpty()) {
				userFields.add(new BasicNameValuePair("password", idmUser.getPassword()));
			}

			httpPost = new HttpPost(uri + userId);

			httpPost.setEntity(new UrlEncodedFormEntity(userFields, "UTF-8"));
			httpPost.setHeader("Authorization", authHeader);
			response = httpClient.execute(httpPost);

			String json = EntityUtils.toString(response.getEntity());
			String responseCode = getStatusCode(json);

			if (responseCode != null && responseCode.equals("100")) {
				isUserCreated = true;
				idmUser.setVncSafeId(idmUser.getUserName());
				idmUser.setVncSafe(true);

				// A user whose account state is "inactive" is created first and then disabled with
				// a second request.
				if (idmUser.getAccountState().equals("inactive")) {
					updateOwncloudUserStatus(idmUser.getVncSafeId(), VNCSafeHandler.DISABLE);
				}
				Log.debug(unit, new StringBuilder("Created User account on ").append(vncSafeGroupName).toString());
				response.close();

			} else {
				String responseMessage = response.getStatusLine().toString();
				Log.error(unit, new StringBuilder("User account not created on ").append(vncSafeGroupName).toString());
				response.close();
				throw new Exception(responseMessage);
			}

		} catch (Exception e) {
			e.printStackTrace();
			idmUser.setVncSafeId(null);
			idmUser.setVncSafe(false);
			throw e;
		} finally {
			if (response != null) {
				response.close();
			}
		}

		return isUserCreated;
	}

	/**
	 * Sends one PUT per non-empty field, in the order display name, email, password, then always a
	 * status call. The first failing request throws and stops the rest, and changes already sent
	 * stay applied.
	 */
	public static boolean updateOwncloudUser(IDMUser idmUser) throws Exception {

		boolean isUserUpdated = true;
		Log.info(unit, "Updating User account on " + vncSafeGroupName);
		if (idmUser.getDisplayName() != null && !idmUser.getDisplayName().isEmpty()) {
			updateOwncloudUserField(idmUser.getVncSafeId(), DISPLAY, idmUser.getDisplayName());
		}

		if (idmUser.getMail() != null && !idmUser.getMail().isEmpty()) {

			updateOwncloudUserField(idmUser.getVncSafeId(), EMAIL, idmUser.getMail());
		}

		if (idmUser.getPassword() != null && !idmUser.getPassword().isEmpty()) {
			updateOwncloudUserField(idmUser.getVncSafeId(), PASSWORD, idmUser.getPassword());
		}

		// Status is always pushed: "inactive" maps to disable and every other state to enable.
		if (idmUser.getAccountState().equals("inactive")) {
			updateOwncloudUserStatus(idmUser.getVncSafeId(), VNCSafeHandler.DISABLE);
		} else {
			updateOwncloudUserStatus(idmUser.getVncSafeId(), VNCSafeHandler.ENABLE);
		}

		Log.debug(unit, new StringBuilder("Updated User account on ").append(vncSafeGroupName).toString());
		return isUserUpdated;
	}

	/**
	 * PUTs a form with key and value to users/{uid}; returns true on status code "100" and
	 * otherwise throws with the HTTP status line.
	 */
	public static boolean updateOwncloudUserField(String uid, String key, String value) throws Exception {

		boolean isUserUpdated = false;

		CloseableHttpResponse response = null;
		HttpPut httpPut = null;
		String json;

		try {

			List<NameValuePair> userFields = new ArrayList<NameValuePair>();
			userFields.add(new BasicNameValuePair("key", key));
			userFields.add(new BasicNameValuePair("value", value));

			httpPut = new HttpPut(uri + userId + "/" + uid);

			httpPut.setEntity(new UrlEncodedFormEntity(userFields, "UTF-8"));
			httpPut.setHeader("Authorization", authHeader);

			response = httpClient.execute(httpPut);
			json = EntityUtils.toString(response.getEntity());

			// The body is trimmed so that getStatusCode's leading-character check sees the first
			// real character rather than whitespace.
			String responseCode = getStatusCode(json.trim());
			if (responseCode != null && responseCode.equals("100")) {
				isUserUpdated = true;
			} else {
				String responseMessage = response.getStatusLine().toString();
				Log.error(unit, new StringBuilder("User account not updated on ").append(vncSafeGroupName).toString());
				throw new Exception(responseMessage);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (response != null) {
				response.close();
			}
		}

		return isUserUpdated;
	}

	/**
	 * PUTs an empty body to users/{uid}/{status}, where status is ENABLE or DISABLE.
	 */
	public static boolean updateOwncloudUserStatus(String uid, String status) throws Exception {
		boolean isUserUpdated = false;
		CloseableHttpResponse response = null;
		HttpPut httpPut = null;
		String json;

		try {

			httpPut = new HttpPut(uri + userId + "/" + uid + "/" + status);

			httpPut.setHeader("Authorization", authHeader);

			response = httpClient.execute(httpPut);
			json = EntityUtils.toString(response.getEntity());

			String responseCode = getStatusCode(json.trim());
			if (responseCode != null && responseCode.equals("100")) {
				isUserUpdated = true;

			} else {
				String responseMessage = response.getStatusLine().toString();
				Log.error(unit, new StringBuilder("User account not updated on ").append(vncSafeGroupName).toString());
				throw new Exception(responseMessage);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (response != null) {
				response.close();
			}
		}
		return isUserUpdated;
	}

	/**
	 * Sends DELETE to users/{id}; returns true on status code "100" and otherwise throws with the
	 * HTTP status line.
	 */
	public static boolean deleteOwncloudUser(String id) throws Exception {

		boolean isUserDeleted = false;

		CloseableHttpResponse response = null;
		HttpDelete httpDelete = null;
		String json;

		try {
			Log.debug(unit, new StringBuilder("Deleteing User account on ").append(vncSafeGroupName).toString());
			httpDelete = new HttpDelete(uri + userId + "/" + id);
			httpDelete.setHeader("Authorization", authHeader);

			response = httpClient.execute(httpDelete);
			json = EntityUtils.toString(response.getEntity());

			String responseCode = getStatusCode(json);
			if (responseCode != null && responseCode.equals("100")) {
				isUserDeleted = true;
				Log.debug(unit, new StringBuilder("Deleted User account on ").append(vncSafeGroupName).toString());
			} else {

				String responseMessage = response.getStatusLine().toString();
				Log.error(unit, new StringBuilder("User account not deleted on ").append(vncSafeGroupName).toString());
				throw new Exception(responseMessage);
			}
		} catch (Exception e) {

			throw e;
		} finally {
			if (response != null) {
				response.close();
			}

		}

		return isUserDeleted;
	}

	/**
	 * Uses a fresh client and a header rebuilt from the current credentials, and asks for JSON
	 * with ?format=json instead of the XML that the other calls parse.
	 */
	public static List<OwncloudUser> getAllUsers() throws Exception {

		CloseableHttpClient httpClientUpdate = null;
		
		httpClientUpdate = HttpClients.createDefault();

		CloseableHttpResponse response = null;
		HttpGet httpGet = null;

		List<OwncloudUser> owncloudUsers = null;
		try {
			Log.debug(unit, new StringBuilder("Retrieveing user accounts from ").append(vncSafeGroupName).toString());

			httpGet = new HttpGet(uri + userId + "?format=json");

			String auth = userName + ":" + password;
			byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(Charset.forName("ISO-8859-1")));
			String authHeader = "Basic " + new String(encodedAuth);
			httpGet.setHeader("Authorization", authHeader);

			response = httpClientUpdate.execute(httpGet);

			Log.info(unit, new StringBuilder("Retrieveing User accounts on ").append(response).toString());

			String json = EntityUtils.toString(response.getEntity());

			owncloudUsers = new ArrayList<OwncloudUser>();
			JsonElement jelement = new Gson().fromJson(json, JsonElement.class);
			// Expects the shape {"ocs":{"data":{"users":[...]}}}; each array entry is a plain user
			// name string, and only that name is copied into an OwncloudUser.
			JsonArray owncloudJsonArr = jelement.getAsJsonObject().get("ocs").getAsJsonObject().get("data")
					.getAsJsonObject().getAsJsonArray("users");

			for (int i = 0; i < owncloudJsonArr.size(); i++) {
				OwncloudUser owncloudUser = new OwncloudUser();
				owncloudUser.setUserName(owncloudJsonArr.get(i).getAsString());
				owncloudUsers.add(owncloudUser);
			}

			// The HTTP status is checked only after parsing, so a non-JSON error body fails in
			// Gson first and that exception propagates instead.
			if (response != null && response.getStatusLine().getStatusCode() == 200) {
				Log.debug(unit, new StringBuilder("User accounts retrieved from ").append(vncSafeGroupName).toString());

				return owncloudUsers;
			} else {
				String responseMessage = response.getStatusLine().toString();
				Log.error(unit, "Unable to retrieve users info");
				throw new Exception(responseMessage);
			}

		} catch (Exception e) {
			throw e;
		} finally {
			if (response != null) {
				response.close();
			}
			httpClientUpdate.close();
		}

	}

	/**
	 * Returns the text of the first statuscode element, or null when parsing fails or no such
	 * element exists; in that case the NullPointerException from node is caught here.
	 */
	private static String getStatusCode(String xmlString) {
		// Get Document Builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		String responseCode = null;
		// Drop a leading digit before the XML content
		if (Character.isDigit(xmlString.charAt(0))) {
			xmlString = xmlString.substring(1);
		}
		try {
			// Rejecting DOCTYPE declarations stops the parser from reading DTDs or expanding
			// entities from the response.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Log.info(unit, xmlString);
			Document document = builder.parse(new InputSource(new StringReader(xmlString.trim())));
			NodeList element = document.getElementsByTagName("statuscode");
			Node node = element.item(0);
			Log.info(unit, new StringBuilder("Status: ").append(node.getTextContent()).toString());
			responseCode = node.getTextContent().toString();

		} catch (Exception e) {

			e.printStackTrace();

		}
		return responseCode;
	}
}
