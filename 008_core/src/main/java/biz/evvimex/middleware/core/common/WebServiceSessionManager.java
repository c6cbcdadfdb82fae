/*
 * Tracks live web service sessions in three structures kept in step: a map by session UUID, a map
 * by Zimbra auth token, and a list ordered by creation time. put registers a session and evicts
 * any other session holding the same token or UUID. drop removes a session from all three
 * structures and cascades to whatever the maps held under its keys. Lookups, put and
 * getSessionOrderNumber run enforceSessionTimeout, so idle sessions are removed only when the
 * manager is used.
 */
package biz.evvimex.middleware.core.common;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.logging.Log;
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

/**
 * Holds a list of current active web service sessions identified by a VNC session id and/or a Zimbra auth token.
 */
public class WebServiceSessionManager {

	private final HashMap<UUID, WebServiceSession> _sessionsByVNCId = new HashMap<>();
	private final HashMap<String, WebServiceSession> _sessionsByZMAuth = new HashMap<>();
	/**
	 * Kept sorted ascending by getCreated, so the head is the oldest session, which
	 * getSessionOrderNumber depends on.
	 */
	private final LinkedList<WebServiceSession> _sessionsByLoginOrder = new LinkedList<>();

	private static final Comparator<WebServiceSession> sortSessionsByCreationDate = new Comparator<WebServiceSession>() {
		@Override
		public int compare(WebServiceSession x, WebServiceSession y) {
			return x.getCreated().compareTo(y.getCreated());
		}
	};

	/**
	 * Re-putting the same instance is harmless, because the identity checks skip self-eviction and
	 * the contains check prevents a second list entry. A session with an empty token is indexed
	 * only by UUID.
	 */
	public synchronized WebServiceSession put(WebServiceSession session) {
		VNC.AssertNotNull(session, "session");
		String zmAuth = session.getZmAuthToken();
		if (!StringUtils.isEmpty(zmAuth)) {
			WebServiceSession oldLoginSession = _sessionsByZMAuth.get(zmAuth);
			// A different session already owns this token, so it is dropped from every structure,
			// including its UUID entry, and the new session takes its place.
			if (oldLoginSession != null && oldLoginSession != session) {
				warn("multiple sessions for zmAuth\n" + oldLoginSession + "\n" + session + " (retained)");
				drop(oldLoginSession);
			}
			_sessionsByZMAuth.put(zmAuth, session);
		}
		WebServiceSession oldIdSession = _sessionsByVNCId.get(session.Id);
		if (oldIdSession != null && oldIdSession != session) {
			warn("multiple sessions for id : " + session.Id + "\n" + oldIdSession + "\n" + session + " (retained)");
			drop(oldIdSession);
		}
		_sessionsByVNCId.put(session.Id, session);
		// Expiry runs before the new session joins the login-order list, so this call never times
		// out the session being put.
		enforceSessionTimeout();
		if (!_sessionsByLoginOrder.contains(session)) {
			if (_sessionsByLoginOrder.size() > 0) {
				// A newcomer at least as new as the last entry is simply appended. For example, if
				// the last entry was created at t=100 and the new one at t=90, it is appended and
				// the sort moves it ahead.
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
	 * Per thread, the session most recently dropped, which stops the mutual recursion of the two
	 * drop overloads when a map removal hands back the same session.
	 */
	private final ThreadLocal<WebServiceSession> l_dontRedroplastDropped = new ThreadLocal<>();

	public synchronized void drop(WebServiceSession session) {
		if (session == null || session == l_dontRedroplastDropped.get()) {
			return;
		}
		debug("drop(" + session + ")");
		// Marked before the map removals, because drop(UUID, String) calls back here with whatever
		// the maps held.
		l_dontRedroplastDropped.set(session);
		_sessionsByLoginOrder.remove(session);
		drop(session.Id, session.getZmAuthToken());
	}

	/**
	 * If a key maps to another session than the caller's, that session is dropped too, with its
	 * own keys; drop(null) returns at once.
	 */
	public synchronized void drop(UUID vncId, String zmAuth) {
		WebServiceSession session;
		session = _sessionsByZMAuth.remove(zmAuth);
		drop(session);
		session = _sessionsByVNCId.remove(vncId);
		drop(session);
	}

	public synchronized WebServiceSession getByVNCId(String vncId32) {
		enforceSessionTimeout();
		return getByVNCId(VNC.tryUUIDFromString(vncId32));
	}

	public synchronized WebServiceSession getByVNCId(UUID vncId) {
		if (vncId == null) {
			return null;
		}
		enforceSessionTimeout();
		WebServiceSession session = _sessionsByVNCId.get(vncId);
		return session;
	}

	public synchronized WebServiceSession getByZmId(String zmAuth) {
		enforceSessionTimeout();
		WebServiceSession session = _sessionsByZMAuth.get(zmAuth);
		return session;
	}

	public synchronized WebServiceSession newSession(UserAccount account, WebServiceSession.SessionType type) {
		return newSession(account, type, null);
	}

	public synchronized WebServiceSession newSession(UserAccount account, WebServiceSession.SessionType type, ZimbraSession zimbraSession) {

		UUID id = UUID.randomUUID();
		// Regenerates until the UUID is unused, so put never evicts a session through an id
		// collision.
		while (_sessionsByVNCId.containsKey(id)) {
			id = UUID.randomUUID();
		}

		WebServiceSession session = new WebServiceSession(account, id, type);
		if (zimbraSession != null) {
			session.ZimbraSession = zimbraSession;
		}
		put(session);
		return session;
	}

	private synchronized void enforceSessionTimeout() {
		Date validCutoff = DateUtils.addSeconds(new Date(), -SiteConfig.Settings.sessionTimeoutSeconds());
		// Collected first because drop removes from the list being iterated. Example: with a 1800
		// second timeout, a session idle for 1801 seconds is dropped.
		List<WebServiceSession> timedOut = new ArrayList<>();
		for (WebServiceSession session : _sessionsByLoginOrder) {
			if (session.getLastUsed().before(validCutoff)) {
				timedOut.add(session);
			}
		}
		for (WebServiceSession session : timedOut) {
			debug("session timed out : " + session);
			drop(session);
		}
	}

	public synchronized WebServiceSession terminate(String vncId32) {
		return terminate(VNC.tryUUIDFromString(vncId32));
	}

	public synchronized WebServiceSession terminate(UUID sessionID) {
		WebServiceSession session = _sessionsByVNCId.get(sessionID);
		drop(session);
		return session;
	}

	public synchronized int getSessionOrderNumber(WebServiceSession session) {
		VNC.AssertNotNull(session, "session");
		enforceSessionTimeout();
		// Position counted from 1, where 1 is the oldest live session; an unknown session gives 0
		// because indexOf returns -1.
		return _sessionsByLoginOrder.indexOf(session) + 1;
	}

	public synchronized ArrayList<WebServiceSession> getCurrentSessions() {
		// A copy, so callers can iterate it without holding the manager's lock.
		return new ArrayList<WebServiceSession>(_sessionsByLoginOrder);
	}

	private static void debug(String msg) {
		Log.debug("WebServiceSessionManager",msg);
	}

	@SuppressWarnings("unused")
	private static void info(String msg) {
		Log.info("WebServiceSessionManager",msg);
	}

	@SuppressWarnings("unused")
	private static void error(String msg) {
		Log.error("WebServiceSessionManager",msg);
	}

	private static void warn(String msg) {
		Log.warning("WebServiceSessionManager", msg);
	}
}
