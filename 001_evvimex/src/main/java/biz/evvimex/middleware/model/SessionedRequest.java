/*
 * Base for requests tied to a session id; the one-argument constructor asserts it is not null or
 * empty, while the empty one leaves it null.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

public class SessionedRequest extends BaseRequest
{
	public SessionedRequest() {

	}

	public SessionedRequest(String sessionId) {
		VNC.AssertNotNullOrEmpty(sessionId, "sessionId");
		this.SessionId = sessionId;
	}

	public String SessionId;
}
