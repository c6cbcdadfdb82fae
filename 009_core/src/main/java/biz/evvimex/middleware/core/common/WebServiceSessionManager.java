/*
 * Keeps every live WebServiceSession in memory, indexed by session UUID, by the account's user
 * name and by Zimbra auth token, plus a list ordered by creation time. put registers a session
 * under each of its keys and drops any other session already holding one of them. drop removes a
 * session from every index and cascades to any session found under those keys. Most lookups first
 * run enforceSessionTimeout, which drops sessions idle longer than the configured timeout. Every
 * public method synchronizes on the manager.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.ActivationCode;
import biz.evvimex.middleware.core.model.EMailAddress;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class WebServiceSessionManager {

	private final HashMap<UUID, WebServiceSession> _sessionsByVNCId = new HashMap<UUID, WebServiceSession>();
	private final HashMap<String, WebServiceSession> _sessionsByUserName = new HashMap<>();
	private final HashMap<String, WebServiceSession> _sessionsByZMAuth = new HashMap<>();

	private final LinkedList<WebServiceSession> _sessionsByLoginOrder = new LinkedList<WebServiceSession>();
	/**
	 * Orders sessions oldest first, by creation Date.
	 */
	private static final Comparator<WebServiceSession> sortSessionsByCreationDate = new Comparator<WebServiceSession>() {
		@Override
		public int compare(WebServiceSession x1, WebServiceSession x2) {
			return x1.getCreated().compareTo(x2.getCreated());
		}
	};

	/**
	 * The incoming session is always kept, and any different session found under its token, user
	 * name or id is dropped with a warning. A session without a Zimbra token is not indexed by
	 * token.
	 */
	public synchronized WebServiceSession put(WebServiceSession session) {
		VNC.AssertNotNull(session, "session");

		String zimbraToken = session.getZmAuthToken();
		if (!StringUtils.isEmpty(zimbraToken)) {
			WebServiceSession existingSession = _sessionsByZMAuth.get(zimbraToken);
			if (existingSession != null && existingSession != session) {
				warn("multiple sessions for zmAuth : " + zimbraToken + "\n" + existingSession + "\n" + session
						+ " (retained)");
				drop(existingSession);
			}

			_sessionsByZMAuth.put(zimbraToken, session);
		}

		{
			WebServiceSession existingSession = _sessionsByUserName.get(session.getAccount().getUserName());
			if (existingSession != null && existingSession != session) {
				warn("multiple sessions for user name : " + session.getAccount().getUserName() + "\n"
						+ existingSession + "\n" + session + " (retained)");
				drop(existingSession);
			}
		}
		_sessionsByUserName.put(session.getAccount().getUserName(), session);

		WebServiceSession existingSession;
		if ((existingSession = _sessionsByVNCId.get(session.Id)) != null && existingSession != session) {
			warn("multiple sessions for id : " + session.Id + "\n" + existingSession + "\n" + session
					+ " (retained)");
			drop(existingSession);
		}
		_sessionsByVNCId.put(session.Id, session);
		enforceSessionTimeout();

		// Appending keeps the list sorted while sessions arrive in creation order; an older
		// arrival triggers a full sort, so list positions stay in creation order for
		// getSessionOrderNumber.
		if (!_sessionsByLoginOrder.contains(session)) {

			if (_sessionsByLoginOrder.size() > 0) {
				if (_sessionsByLoginOrder.getLast().getCreated().after(session.getCreated())) {
					warn("new session is not youngest - sorting required");
					_sessionsByLoginOrder.add(session);
					_sessionsByLoginOrder.sort(sortSessionsByCreationDate);
				} else {
					_sessionsByLoginOrder.addLast(session);
				}
			} else {
				_sessionsByLoginOrder.addLast(session);
			}
		}

		debug("put(" + session.toString() + ")");

		return session;
	}

	/**
	 * Remembers the last session dropped on this thread, so the nested drops that reach the same
	 * session again through the other maps return at once.
	 */
	private final ThreadLocal<WebServiceSession> l_dontRedroplastDropped = new ThreadLocal<WebServiceSession>();

	public synchronized void drop(WebServiceSession session) {
		if (session == null || session == l_dontRedroplastDropped.get()) {
			return;
		}

		debug("drop(" + session + ")");

		l_dontRedroplastDropped.set(session);

		_sessionsByLoginOrder.remove(session);
		drop(session.Id, session.getZmAuthToken(), session.getAccount().getUserName());
	}

	/**
	 * Each remove returns whatever session was stored under that key, which may differ from the
	 * one being dropped; the recursive drop then removes that session too, and a null result
	 * returns at once.
	 */
	public synchronized void drop(UUID id, String zAuth, String userName) {
		drop(_sessionsByZMAuth.remove(zAuth));
		drop(_sessionsByVNCId.remove(id));
		drop(_sessionsByUserName.remove(userName));
	}

	public synchronized WebServiceSession getByVNCId(String vncId) {
		enforceSessionTimeout();
		return getByVNCId(VNC.tryUUIDFromString(vncId));
	}

	public synchronized WebServiceSession getByVNCId(UUID id) {
		if (id == null) {
			return null;
		}
		enforceSessionTimeout();
		return _sessionsByVNCId.get(id);
	}

	public synchronized WebServiceSession getByZmId(String zmId) {
		enforceSessionTimeout();
		return _sessionsByZMAuth.get(zmId);
	}

	public synchronized WebServiceSession getByAccount(UserAccount userAccount) {
		VNC.AssertNotNull(userAccount, "userAccount");
		enforceSessionTimeout();
		return _sessionsByUserName.get(userAccount.getUserName());
	}

	public synchronized void terminateAllSessionsForUser(UserAccount account) {
		if (account != null) {
			drop(_sessionsByUserName.get(account.getUserName()));
		}
	}

	private static void debug(String msg) {
		Log.debug("WebServiceSessionManager", msg);
	}

	private static void info(String msg) {
		Log.info("WebServiceSessionManager", msg);
	}

	private static void error(String msg) {
		Log.error("WebServiceSessionManager", msg);
	}

	private static void warn(String msg) {
		Log.warning("WebServiceSessionManager", msg);
	}

	public synchronized WebServiceSession newSession(UserAccount account, WebServiceSession.SessionType type) {
		return newSession(account, type, null);
	}

	public synchronized WebServiceSession newSession(UserAccount account, WebServiceSession.SessionType type,
			ZimbraSession zSession) {
		// A new random UUID is drawn until it is not already a key, so a new session cannot
		// overwrite an existing one by id.
		UUID sessionId = UUID.randomUUID();
		while (_sessionsByVNCId.containsKey(sessionId)) {
			sessionId = UUID.randomUUID();
		}
		WebServiceSession session = new WebServiceSession(account, sessionId, type);

		if (zSession != null) {
			session.ZimbraSession = zSession;
		}

		put(session);

		return session;
	}

	/**
	 * Example: with a 1800 s timeout, a session last used 31 minutes ago is before notBefore and
	 * is dropped. Sessions are collected first and dropped afterwards, because drop removes them
	 * from the list being iterated.
	 */
	private synchronized void enforceSessionTimeout() {
		Date notBefore = DateUtils.addSeconds(new Date(), -SiteConfig.Settings.sessionTimeoutSeconds());

		List<WebServiceSession> timedOut = new ArrayList<>();

		for (WebServiceSession ws : _sessionsByLoginOrder) {
			if (ws.getLastUsed().before(notBefore)) {
				timedOut.add(ws);
			}
		}

		for (WebServiceSession ws : timedOut) {
			debug("session timed out : " + ws);
			drop(ws);
		}

	}

	public synchronized WebServiceSession newOnboardingSession(UserAccount account, ActivationCode ac, OrgUnit company,
			EMailAddress primaryMailboxAddress, DirectoryData dataContext) {
		UUID sessionId = UUID.randomUUID();
		while (_sessionsByVNCId.containsKey(sessionId)) {
			sessionId = UUID.randomUUID();
		}
		WebServiceSession session = new WebServiceSession(account, sessionId, ac, company, primaryMailboxAddress,
				dataContext);
		put(session);
		return session;
	}

	public synchronized WebServiceSession terminate(String vncId) {
		return terminate(VNC.tryUUIDFromString(vncId));
	}

	public synchronized WebServiceSession terminate(UUID id) {
		WebServiceSession session = _sessionsByVNCId.get(id);
		drop(session);
		return session;
	}

	/**
	 * Returns the session's position in creation order: 0 is the oldest, and -1 means the manager
	 * does not hold it.
	 */
	public synchronized int getSessionOrderNumber(WebServiceSession session) {
		VNC.AssertNotNull(session, "session");
		enforceSessionTimeout();
		return _sessionsByLoginOrder.indexOf(session);
	}

}
