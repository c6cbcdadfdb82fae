/*
 * Unchecked exception carrying the HTTP status code to report. Each constructor chains down to the
 * three-argument one, with the code defaulting to 500 and the cause to null.
 */
package biz.evvimex.middleware.model.exceptions;

public class WebServiceException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public final int HTTPResultCode;

	public WebServiceException(String message, int HTTPResultCode, Throwable cause) {
		super(message, cause);
		this.HTTPResultCode = HTTPResultCode;
	}
	
	public WebServiceException(String message, int HTTPResultCode) {
		this(message, HTTPResultCode, null);
	}

	public WebServiceException(String message) {
		this(message, 500);
	}

	

}
