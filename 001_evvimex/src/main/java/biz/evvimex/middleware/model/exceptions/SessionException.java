package biz.evvimex.middleware.model.exceptions;

/**
 * Exception that should be thrown when the sessionID of the current session is invalid and a new session 
 * has to be created in order to proceed
 */
public class SessionException extends WebServiceException {

	static final long serialVersionUID = 1L;

	/**
	 * Throws a 401 for when the session is expired and needs to be renewed before continuing operation
	 * @param message message describing the exception
	 * @param cause The exception responsible for this (may be null)
	 */
	public SessionException( String message, Throwable cause ) {
		// 401 tells the client to open a new session before retrying; cause may be null.
		super( message, 401, cause );
	}
	/**
	 * Throws a 401 for when the session is expired and needs to be renewed before continuing operation
	 * @param message message describing the exception
	 */
	public SessionException( String message ) {
		// Passes a null cause, so getCause() returns null.
		this( message, null );
	}

}
