/*
 * Connects to a Zimbra server through SOAP ports for the admin and user services, built lazily
 * from the WSDL URL in an AccessConfig and then reused. User methods log in, end or validate
 * sessions with an auth token. Admin lookups run through doZimbraAdminCall, which gets the cached
 * admin session, instantiates the request reflectively and passes it, with an auth header and the
 * admin port, to a callback that fills and sends it. Depending on the caller's flag, a failed call
 * either raises a RuntimeException or is logged and answered with null.
 */
package biz.evvimex.middleware.core.dataaccess;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;
import biz.evvimex.middleware.model.AccountState;
import biz.evvimex.middleware.model.exceptions.SessionException;
import biz.evvimex.middleware.model.exceptions.WebServiceException;
import biz.evvimex.zimbraconnector.zimbra.AccountBy;
import biz.evvimex.zimbraconnector.zimbra.AccountSelector;
import biz.evvimex.zimbraconnector.zimbra.HeaderContext;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.AuthToken;
import biz.evvimex.zimbraconnector.zimbraAccount.EndSessionRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.GetIdentitiesRequest;
import biz.evvimex.zimbraconnector.zimbraAccount.GetIdentitiesResponse;
import biz.evvimex.zimbraconnector.zimbraAccount.Identity;
import biz.evvimex.zimbraconnector.zimbraAdmin.AccountInfo;
import biz.evvimex.zimbraconnector.zimbraAdmin.Attr;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAccountRequest;
import biz.evvimex.zimbraconnector.zimbraAdmin.GetAccountResponse;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsAdminPortType;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsAdminService;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsPortType;
import biz.evvimex.zimbraconnector.zimbraservice.ZcsService;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;

/**
 * Both ports and the admin session are created on first use under the instance lock and then
 * shared by all callers.
 */
public class ZimbraInstance {

	/**
	 * Compact timestamp pattern with no separators and an ISO 8601 zone designator; the static
	 * block pins the zone to UTC, so output does not depend on the server's default zone.
	 */
	private static final SimpleDateFormat ZIMBRA_UTC_DATE_TIME = new SimpleDateFormat("yyyyMMdd'T'HHmmssX");
	static {
		ZIMBRA_UTC_DATE_TIME.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Both active states map to "active" and Deleted maps to "closed"; any other AccountState has
	 * no entry, so a lookup returns null.
	 */
	private static final Map<AccountState, String> MDOtoZimbraAccountState = new HashMap<AccountState, String>();
	static {
		MDOtoZimbraAccountState.put(AccountState.Active, "active");
		MDOtoZimbraAccountState.put(AccountState.ActiveTemporaryPassword, "active");
		MDOtoZimbraAccountState.put(AccountState.Deleted, "closed");
	}

	private final AccessConfig m_config;
	private final DirectoryData m_data;
	/**
	 * Cached admin login, replaced by getAdminSession when it is missing or reports itself
	 * invalid.
	 */
	private ZimbraSession m_adminSession;

	/** Zimbra connection configuration. */
	public static class AccessConfig {

		private URL m_wsdUrl;

		public AccessConfig(String protocol, String host, Integer port, String username, String password, String serviceHome, String serviceUpload, String wsd_url) {
			this.protocol = protocol;
			this.hostName = host;
			this.port = port;
			this.adminUserName = username;
			this.adminPassword = password;
			this.serviceHome = serviceHome;
			this.serviceUpload = serviceUpload;
			zimbraWSDL = wsd_url;
		}

		private final String protocol;
		private final String hostName;
		private final Integer port;
		private final String adminUserName;
		private final String adminPassword;
		private final String serviceHome;
		private final String serviceUpload;
		private final String zimbraWSDL;

		public String getProtocol() {
			return protocol;
		}

		public String getHost() {
			return hostName;
		}

		public Integer getPort() {
			return port;
		}

		public String getUsername() {
			return adminUserName;
		}

		public String getPassword() {
			return adminPassword;
		}

		public String getServiceHome() {
			return serviceHome;
		}

		public String getServiceUpload() {
			return serviceUpload;
		}

		/**
		 * Only the five connection and admin login fields are required, and an empty string fails
		 * like null; the service paths and WSDL string are not checked.
		 */
		public boolean isConfigured() {
			return StringUtils.isNotEmpty(protocol)
					&& StringUtils.isNotEmpty(hostName)
					&& port != null
					&& StringUtils.isNotEmpty(adminUserName)
					&& StringUtils.isNotEmpty(adminPassword);
		}

		public boolean isValid() {
			return isConfigured() && getWSD_URL() != null;
		}

		/**
		 * Parsed once under the lock. A parse failure caches nothing, so each later call retries,
		 * logs again and returns null.
		 */
		public synchronized URL getWSD_URL() {
			try {
				if (m_wsdUrl == null) {
					m_wsdUrl = new URL(zimbraWSDL);
				}
				return m_wsdUrl;
			} catch (MalformedURLException e) {
				Log.error("Siteconfig", "Could not create url from zimbra service config. Malformed or missing values: " + VNC.toShortString(e));
				return null;
			}
		}
	}

	public ZimbraInstance(AccessConfig config, DirectoryData parentFacade) {
		VNC.AssertNotNull(config, "config");
		VNC.AssertNotNull(parentFacade, "parentFacade");
		m_config = config;
		m_data = parentFacade;
	}

	private ZcsAdminPortType m_adminServicePort = null;
	private ZcsPortType m_userServicePort = null;
	private static final QName ADMIN_SERVICE_NAME = new QName("http://www.zimbra.com/wsdl/ZimbraService.wsdl", "zcsAdminService");
	private static final QName USER_SERVICE_NAME = new QName("http://www.zimbra.com/wsdl/ZimbraService.wsdl", "zcsService");

	/**
	 * Built once per instance and reused by every admin call; the lock keeps two threads from
	 * building it twice.
	 */
	private synchronized ZcsAdminPortType getAdminPort() {
		if (m_adminServicePort == null) {
			ZcsAdminService ws = new ZcsAdminService(m_config.getWSD_URL(), ADMIN_SERVICE_NAME);
			m_adminServicePort = ws.getZcsAdminServicePort();
			Log.debug(this + "", "created " + m_adminServicePort + " from " + m_config.getWSD_URL());
		}
		return m_adminServicePort;
	}

	private synchronized ZcsPortType getUserPort() {
		if (m_userServicePort == null) {
			URL wsd = m_config.getWSD_URL();
			ZcsService ws = new ZcsService(wsd, USER_SERVICE_NAME);
			m_userServicePort = ws.getZcsServicePort();
			Log.debug(this + "", "created " + m_userServicePort + " from " + wsd);
		}
		return m_userServicePort;
	}

	/**
	 * Logs in by account name and password. Any throwable from the request, a null response
	 * included, becomes a RuntimeException. An empty token is rejected outside the try, so that
	 * failure is not wrapped twice.
	 */
	public ZimbraSession createUserSession(String username, String password) {

		String token = null;
		try {
			AuthRequest auth = new AuthRequest();
			AccountSelector account = new AccountSelector();
			account.setBy(AccountBy.NAME);
			account.setValue(username);
			auth.setAccount(account);
			auth.setPassword(password);
			token = getUserPort().authRequest(auth, null).getAuthToken();
		} catch (Throwable e) {
			String msg = "Zimbra user login failed: " + VNC.toShortString(e);
			error(msg);
			throw new RuntimeException(msg, e);
		}
		if (StringUtils.isEmpty(token)) {
			throw new RuntimeException("Zimbra user login failed for user " + username);
		}
		ZimbraSession session = new ZimbraSession(token);
		info("started user session for user '" + username + "'");
		return session;
	}

	private ZimbraSession createAdminSession(String username, String password) {

		String token = null;
		try {
			// The admin AuthRequest names the account directly instead of through an
			// AccountSelector.
			biz.evvimex.zimbraconnector.zimbraAdmin.AuthRequest auth = new biz.evvimex.zimbraconnector.zimbraAdmin.AuthRequest();
			auth.setName(username);
			auth.setPassword(password);
			token = getAdminPort().authRequest(auth, null).getAuthToken();
		} catch (Throwable e) {
			String msg = "Zimbra admin login failed: " + VNC.toShortString(e);
			error(msg);
			throw new RuntimeException(msg, e);
		}
		if (StringUtils.isEmpty(token)) {
			throw new RuntimeException("Zimbra admin login failed for user " + username);
		}
		ZimbraSession session = new ZimbraSession(token);
		info("started admin session for user '" + username + "'");
		return session;
	}

	/**
	 * Best effort: an empty token sends nothing and any failure is only logged, so callers can
	 * carry on with local cleanup.
	 */
	public void terminateSession(String authToken) {
		try {
			if (StringUtils.isNotEmpty(authToken)) {
				getUserPort().endSessionRequest(new EndSessionRequest(), getHeaderContext(authToken));
			}
		} catch (Exception e) {
			error("terminateSession : " + VNC.toVerboseString(e));
		}
	}

	/**
	 * Takes two calls: the user's identities, fetched with the token itself, and then an admin
	 * lookup of the id of the identity named DEFAULT. Any failure or missing piece gives null.
	 */
	public String getUserNameForAuthToken(String authToken) {

		if (StringUtils.isEmpty(authToken)) {
			return null;
		}
		GetIdentitiesResponse response = null;
		try {
			response = getUserPort().getIdentitiesRequest(new GetIdentitiesRequest(), getHeaderContext(authToken));
		} catch (Exception e) {
			debug("unable to get Identities for auth token : " + VNC.toVerboseString(e));
			return null;
		}
		String id = null;
		// If several identities are named DEFAULT, the last one wins.
		for (Identity identity : response.getIdentity()) {
			if ("DEFAULT".equals(identity.getName())) {
				id = identity.getId();
			}
		}
		if (!StringUtils.isEmpty(id)) {
			// The identity id is looked up as an account id through the admin session, not with
			// the user's token.
			AccountInfo accountInfo = admin_getAccountInfoById(id, false);
			if (accountInfo != null) {
				return accountInfo.getName();
			}
		}
		return null;
	}

	/**
	 * Asks Zimbra to authenticate the named account again with the given token and account
	 * verification on. The token counts as valid only when the response returns it unchanged; a
	 * null response counts as not verified.
	 */
	public boolean validateAuthToken(String userName, String zimbraAuthToken) {
		VNC.AssertNotNullOrEmpty(userName, "userName");
		VNC.AssertNotNullOrEmpty(zimbraAuthToken, "zimbraAuthToken");
		AuthRequest request = new AuthRequest();
		AuthToken authToken = new AuthToken();
		authToken.setValue(zimbraAuthToken);
		authToken.setVerifyAccount(true);
		request.setAuthToken(authToken);
		AccountSelector account = new AccountSelector();
		account.setBy(AccountBy.NAME);
		account.setValue(userName);
		request.setAccount(account);

		try {
			debug("ZmAuth  IN");
			AuthResponse response = getUserPort().authRequest(request, null);
			boolean verified = response != null && zimbraAuthToken.equals(response.getAuthToken());
			if (response != null) {
				debug("ZmAuth OUT (" + verified + ")");
			} else {
				debug("ZmAuth OUT (" + verified + ") null");
			}
			return verified;
		} catch (Exception e) {
			String msg = "Zimbra validate auth token failed: " + VNC.toShortString(e);
			error(msg);
			// A failed call raises SessionException rather than returning false, unlike a
			// mismatch.
			throw new SessionException(msg, e);
		}
	}

	private synchronized ZimbraSession getAdminSession() {
		if (m_adminSession == null || !m_adminSession.isValid()) {
			m_adminSession = createAdminSession(m_config.adminUserName, m_config.adminPassword);
		}
		return m_adminSession;
	}

	public boolean admin_accountExists(UserAccount account) {
		VNC.AssertNotNull(account, "account");
		return admin_accountExists(account.getUserName());
	}

	public boolean admin_accountExists(String userName) {
		// Runs without throwing, so both a missing account and a failed call give false.
		return StringUtils.isNotEmpty(admin_getAccountId(userName, false));
	}

	public String admin_getAccountId(String userName, boolean throwExceptionWhenNotfound) {
		VNC.AssertNotNullOrEmpty(userName, "userName");

		AccountInfo accountInfo = admin_getAccountInfoByUserName(userName, throwExceptionWhenNotfound);
		String id = null;
		if (accountInfo != null) {
			id = accountInfo.getId();
		}
		debug("admin_getAccountId(" + userName + ") = " + id);
		// Also turns an account returned without an id into a 404 when throwing is requested.
		if (throwExceptionWhenNotfound && StringUtils.isEmpty(id)) {
			throw new WebServiceException("Account '" + userName + "' not found", 404);
		}
		return id;
	}

	public AccountInfo admin_getAccountInfoByUserName(String userName, boolean throwExceptionWhenNotfound) {
		return admin_getAccountInfoBy(userName, AccountBy.NAME, throwExceptionWhenNotfound);
	}

	public AccountInfo admin_getAccountInfoById(String id, boolean throwExceptionWhenNotfound) {
		return admin_getAccountInfoBy(id, AccountBy.ID, throwExceptionWhenNotfound);
	}

	/**
	 * The call runs with throwException false, so a transport error, a SOAP fault and a missing
	 * account all reach this method as a null response and are treated as not found.
	 */
	private AccountInfo admin_getAccountInfoBy(final String key, final AccountBy by, boolean throwExceptionWhenNotfound) {

		VNC.AssertNotNullOrEmpty(key, "key");
		VNC.AssertNotNull(by, "by");

		GetAccountResponse response = doZimbraAdminCall(GetAccountRequest.class, new ZimbraCall<GetAccountResponse, GetAccountRequest>() {

			@Override
			public GetAccountResponse method(GetAccountRequest auth, HeaderContext context, ZcsAdminPortType port) {
				AccountSelector account = new AccountSelector();
				account.setBy(by);
				account.setValue(key);
				auth.setAccount(account);
				return port.getAccountRequest(auth, context);
			}
		}, false);
		if (response != null) {
			return response.getAccount();
		} else {
			debug("admin_getAccountInfo(" + by + ":" + key + ") = not found");
			if (throwExceptionWhenNotfound) {
				throw new WebServiceException("Account '" + by + ":" + key + "' not found", 404);
			} else {
				return null;
			}
		}
	}

	public boolean isZimbraAdmin(String userName) {
		AccountInfo account = admin_getAccountInfoByUserName(userName, false);
		if (account == null) {
			return false;
		}
		for (Attr attr : account.getA()) {
			if ("zimbraIsAdminAccount".equals(attr.getN())) {
				// The account counts as admin only when zimbraIsAdminAccount is "true" in any
				// letter case; a missing attribute or account gives false.
				if ("true".equalsIgnoreCase(attr.getValue())) {
					return true;
				}
			}
		}
		return false;
	}

	private HeaderContext getHeaderContext(ZimbraSession session) {
		return getHeaderContext(session.getAuthToken());
	}

	/**
	 * Carries the auth token in the SOAP header of each request.
	 */
	private HeaderContext getHeaderContext(String zimbraAuthToken) {
		HeaderContext xlate = new HeaderContext();
		xlate.setAuthToken(zimbraAuthToken);
		return xlate;
	}

	/**
	 * Callback receiving the new request, the header context and the port, and returning the
	 * response; ZimbraCall is the same shape for the admin port.
	 */
	private interface ZimbraUserCall<TResponse, TRequest> extends VNC.Func3<TResponse, TRequest, HeaderContext, ZcsPortType> {
	}

	private interface ZimbraCall<TResponse, TRequest> extends VNC.Func3<TResponse, TRequest, HeaderContext, ZcsAdminPortType> {
	}

	/**
	 * The request type needs a no-argument constructor. An instantiation failure is caught by the
	 * outer handler as well, so it follows throwException like any call error. With throwException
	 * true a null response is also an error; with false the caller gets null and only a debug line
	 * is logged.
	 */
	private <TRequest, TResponse> TResponse doZimbraAdminCall(Class<TRequest> requestType, ZimbraCall<TResponse, TRequest> command, boolean throwException) {
		TResponse response = null;
		try {
			TRequest request = null;
			try {
				request = requestType.newInstance();
			} catch (Throwable e) {
				throw new RuntimeException("Unable to create instance of " + requestType, e);
			}
			// The admin session is fetched inside the try, so a failed admin login also follows
			// throwException.
			response = command.method(request, getHeaderContext(getAdminSession()), getAdminPort());
		} catch (Throwable e) {
			if (throwException) {
				String msg = "Exception while admin-calling Zimbra: " + VNC.toShortString(e);
				error(msg);
				throw new RuntimeException(msg, e);
			}
			debug("Zimbra admin-call failed : " + VNC.toShortString(e));
		}
		if (throwException && response == null) {
			String msg = "Empty result from Zimbra admin call";
			error(msg);
			throw new RuntimeException(msg);
		}
		return response;
	}

	/**
	 * Defaults to throwing on any failure or empty response.
	 */
	private <TRequest, TResponse> TResponse doZimbraCall(Class<TRequest> requestType, ZimbraUserCall<TResponse, TRequest> command) {
		return doZimbraCall(requestType, command, true);
	}

	private <TRequest, TResponse> TResponse doZimbraCall(Class<TRequest> requestType, ZimbraUserCall<TResponse, TRequest> command, boolean throwException) {
		TResponse response = null;
		String requestDebugString = null;
		try {
			TRequest request = null;
			try {
				request = requestType.newInstance();
			} catch (Throwable e) {
				throw new RuntimeException("Unable to create instance of " + requestType, e);
			}
			requestDebugString = requestType + "(" + request + ")";
			debug(requestDebugString);
			// Authenticates as the Zimbra session attached to the current thread's context session
			// in the directory data, not as the admin. An exception while getting that session
			// also lands in the catch below.
			response = command.method(request, getHeaderContext(m_data.getThreadContextSession().ZimbraSession), getUserPort());
		} catch (Throwable e) {
			if (throwException) {
				String msg = "Exception while user-calling Zimbra: " + VNC.toShortString(e);
				error(msg);
				throw new RuntimeException(msg, e);
			}
			debug("Zimbra user-call failed : " + VNC.toShortString(e));
		}
		if (throwException && response == null) {
			String msg = "Empty result from Zimbra admin call";
			error(msg);
			throw new RuntimeException(msg);
		}
		return response;
	}

	/**
	 * Each recipient role carries its short code string in value.
	 */
	public enum ReceipientType {
		FROM("f"),
		TO("t"),
		CC("c"),
		BCC("b"),
		REPLY_TO("r"),
		SENDER("s"),
		READ_RECEIPT_NOTIFICATION("n"),
		RESENT_FROM("rf");

		public final String value;

		private ReceipientType(String value) {
			this.value = value;
		}
	}

	public enum InviteStatus {
		TENTATIVE("TENT"),
		CONFIRMED("CONF"),
		CANCELLED("CANC"),
		COMPLETED("COMP"),
		INPROGRESS("INPR"),
		WAITING("WAIT"),
		DEFERRED("DEFERRED");

		public final String value;

		private InviteStatus(String value) {
			this.value = value;
		}
	}

	/**
	 * Logging helpers tag every message with the class name.
	 */
	private void info(String msg) {
		Log.info("ZimbraInstance", msg);
	}

	private void debug(String msg) {
		Log.debug("ZimbraInstance", msg);
	}

	private void warn(String msg) {
		Log.warning("ZimbraInstance", msg);
	}

	private void error(String msg) {
		Log.error("ZimbraInstance", msg);
	}
}
