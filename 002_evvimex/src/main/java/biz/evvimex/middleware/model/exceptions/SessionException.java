/*
 * Session failure reported with HTTP status 401 that can wrap a cause; the one-argument form
 * passes null as the cause.
 */
package biz.evvimex.middleware.model.exceptions;

public class SessionException extends WebServiceException {
	
	static final long serialVersionUID = 1L;

	public SessionException(String message, Throwable cause) {
		super(message, 401, cause);
	}
	
	public SessionException(String message) {
		this(message, null);
	}

	
}
