/*
 * Checks WebServiceSession's printed form and that a session waiting in antiBruteForceDelay does
 * not block WebServiceSessionManager lookups of other sessions.
 */
package biz.evvimex.middleware.core.common;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import biz.evvimex.middleware.core.model.UserAccount;
import biz.evvimex.middleware.core.model.ZimbraSession;

/** sessions as WebServiceSessionManager holds them */
public class WebServiceSessionTest {
	private static UserAccount account(final String userName) {
		final UserAccount account = new UserAccount();
		account.setUserName(userName);
		return account;
	}

	@Test
	public void aSessionWithAShortZimbraTokenIsPrinted() {
		final WebServiceSession session = new WebServiceSession(account("a@vnc.local"), UUID.randomUUID(), WebServiceSession.SessionType.Full);
		session.ZimbraSession = new ZimbraSession("0_1");
		// The trailing space in the expected text shows the token is printed in full and followed
		// by the next field.
		assertTrue(session.toString().contains("zAuth=0_1 "));
	}

	/**
	 * The timeout fails the test instead of letting it hang if the lookup stays blocked.
	 */
	@Test(timeout = 10000)
	public void aDelayedSessionDoesNotHoldUpTheLookupOfOthers() throws Exception {
		final WebServiceSessionManager sessions = new WebServiceSessionManager();
		final WebServiceSession delayed = sessions.newSession(account("a@vnc.local"), WebServiceSession.SessionType.Full);
		final WebServiceSession other = sessions.newSession(account("b@vnc.local"), WebServiceSession.SessionType.Full);
		delayed.antiBruteForceDelay("test", 3, 0, 0);
		final Thread repeated = new Thread(() -> delayed.antiBruteForceDelay("test", 3, 0, 0)); // waits out the 3 s
		repeated.start();
		// The pause lets the second thread enter its wait before the lookup is timed.
		Thread.sleep(500);
		final long begin = System.currentTimeMillis();
		assertSame(other, sessions.getByVNCId(other.Id));
		// A lookup that waited for the delayed session would take longer than this one second.
		assertTrue(System.currentTimeMillis() - begin < 1000);
		// Joining lets the delayed call finish before the test ends.
		repeated.join();
	}
}
