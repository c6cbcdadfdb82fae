/*
 * A response whose constructor requires a session UUID, checked by VNC.AssertNotNull and stored as
 * its string form, while the availability flags start false and the contact fields start null.
 */
package biz.evvimex.middleware.model;

import biz.evvimex.common.VNC;

import java.util.UUID;

public class RequestAccountRecoveryResponse extends GenericResponse {
		public String SessionId;
		public boolean MobileNumberAvailable;
		public boolean ExternalEMailAvailable;
		public String PartialMobileNumber;
		public String ExternalEmailAddress;

		public RequestAccountRecoveryResponse(UUID sessionId) {
			VNC.AssertNotNull(sessionId, "sessionId");
			this.SessionId = sessionId.toString();
		}
	}
