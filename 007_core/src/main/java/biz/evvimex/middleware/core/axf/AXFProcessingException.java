/*
 * AXFException for processing failures; neither constructor sets a status, so Status is always
 * null.
 */
package biz.evvimex.middleware.core.axf;

public class AXFProcessingException extends AXFException {
	
	private static final long serialVersionUID = 1L;
	
	public AXFProcessingException(String message) {
		super(message);
	}
	public AXFProcessingException(String message, Throwable cause){
		super(message, cause, null);
	}
}
