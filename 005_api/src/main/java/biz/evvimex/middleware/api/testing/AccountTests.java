/*
 * Wraps the two /rest/account calls, login and get-session-info, for other API tests. Each helper
 * posts its request through the inherited doPost and asserts the reply's Success flag before
 * returning it, so a failed call stops the calling test there.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.model.GetSessionInfoResponse;
import biz.evvimex.middleware.model.LoginRequest;
import biz.evvimex.middleware.model.LoginResponse;
import biz.evvimex.middleware.model.SessionedRequest;

import org.junit.Assert;

/**
 * Account REST helpers used by the other API tests (login, session info).
 **/
public class AccountTests extends JerseyAPITest
{
	private static final String LOGTAG = AccountTests.class.getSimpleName();
	private static final String BASE_PATH = "/rest/account";

	public AccountTests()
	{
		Log.debug(LOGTAG, "called: AccountTests()");
		try
		{
			// The base class setup runs here so the helpers can be used as soon as the object
			// exists; if it throws, the trace is printed and construction goes on.
			super.setUp();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public LoginResponse login(String userName, String password)
	{
		Log.debug(LOGTAG, "called: login(" + userName + ", ***)");

		LoginResponse response = doPost(BASE_PATH + "/login", new LoginRequest(userName, password), LoginResponse.class);
		Assert.assertTrue(response.Success);

		return response;
	}

	public GetSessionInfoResponse getSessionInfo(String sessionId)
	{
		Log.debug(LOGTAG, "called: getSessionInfo(" + sessionId + ")");

		GetSessionInfoResponse response = doPost(BASE_PATH + "/get-session-info", new SessionedRequest(sessionId), GetSessionInfoResponse.class);
		Assert.assertTrue(response.Success);

		return response;
	}
}
