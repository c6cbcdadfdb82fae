/*
 * AXFException for bad input; both constructors fix the status to BAD_REQUEST.
 */
package biz.evvimex.middleware.core.axf;

public class AXFInputException extends AXFException {
	
	private static final long serialVersionUID = 1L;
	
	public AXFInputException(String message){
		super(message, null, ResponseStatus.BAD_REQUEST);
	}
	public AXFInputException(String message, Throwable cause){
		super(message, cause, ResponseStatus.BAD_REQUEST);
	}
}
