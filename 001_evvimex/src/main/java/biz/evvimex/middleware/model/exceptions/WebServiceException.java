package biz.evvimex.middleware.model.exceptions;

/**
 * Runtime exception carrying an HTTP result code that error handling routines can use to return
 * specific HTTP error codes.
 */
public class WebServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Set once in the constructor and read directly by error handling to pick the HTTP status
	 * returned to the client.
	 */
	public final int HTTPResultCode;

	/**
	 * Throws a runtime exception carrying an HTTP result code that may be used to generate
	 * an error message
	 * @param message message describing the exception
	 * @param httpResultCode HTTP result code to return to a client in this scenario (consult RFCs 1945 and 2616 for a description of those codes) 
	 * @param cause The exception responsible for this (may be null)
	 */
	public WebServiceException( String message, int httpResultCode, Throwable cause ) {
		// Unchecked, so it passes up through methods without throws clauses.
		super( message, cause );
		// Stored as given, with no range check on the code.
		this.HTTPResultCode = httpResultCode;
	}

	/**
	 * Throws a runtime exception carrying an HTTP result code that may be used to generate
	 * an error message
	 * @param message message describing the exception
	 * @param httpResultCode HTTP result code to return to a client in this scenario (consult RFCs 1945 and 2616 for a description of those codes)
	 */
	public WebServiceException( String message, int httpResultCode ) {
		// With no cause given, getCause() returns null.
		this( message, httpResultCode, null );
	}
	
	/**
	 * Throws a runtime exception with a default 500 (internal server error) HTTP result code
	 * @param message message describing the exception
	 */
	public WebServiceException( String message ) {
		// With no status given, 500 is used and the cause is null.
		this( message, 500 );
	}

}
