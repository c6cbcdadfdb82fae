/*
 * Read-only leaf item for a logon session. It is named by its session id and exposes sessionId,
 * userName and zmAuth as fields. It cannot be modified, deleted or trashed: modify throws, and
 * delete and trash return false.
 */
package biz.evvimex.middleware.core.axf.items;

import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.axf.AXFException;
import biz.evvimex.middleware.core.axf.AXFRequest;
import biz.evvimex.middleware.core.axf.AXFTypeInfo;

import java.util.Date;

/**
 * Models a logon session.
 */
public class Session implements Item {
	public final static AXFTypeInfo TypeInfo = new AXFTypeInfo("Session", new String[] { "sessionId", "userName", "zmAuth" });

	private final String SessionId;
	private final String UserName;
	private final String ZMAuth;

	public Session(String sessionId, String userName, String zmAuth) {
		VNC.AssertNotNullOrEmpty(sessionId, "sessionId");
		VNC.AssertNotNullOrEmpty(userName, "userName");

		SessionId = sessionId;
		UserName = userName;
		// zmAuth is not checked here and may be null.
		ZMAuth = zmAuth;
	}

	@Override
	public String getNodeName() {
		return SessionId;
	}

	@Override
	public AXFTypeInfo getType() {
		return TypeInfo;
	}

	@Override
	public Date getLastModified() {
		// No timestamp is stored, so each call returns the current time.
		return new Date();
	}

	@Override
	public boolean modify(AXFRequest parameters) {
		throw new AXFException("Session may not be modified.");
	}

	@Override
	public boolean delete() {
		return false;
	}

	@Override
	public boolean trash() {
		return false;
	}

	@Override
	public String getFieldValue(String fieldName) {
		VNC.AssertNotNullOrEmpty(fieldName, "fieldName");

		switch (fieldName) {
		case "sessionId":
			return SessionId;
		case "userName":
			return UserName;
		case "zmAuth":
			return ZMAuth;
		// Any other field name yields null rather than an error.
		default:
			return null;
		}
	}
}
