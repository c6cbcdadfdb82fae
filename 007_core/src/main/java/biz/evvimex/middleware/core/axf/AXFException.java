/*
 * Unchecked exception for AXF handling that can carry a ResponseStatus, with helpers that throw it
 * as METHOD_NOT_ALLOWED for writes to read-only containers or items and for deletes of static
 * items.
 */
package biz.evvimex.middleware.core.axf;

public class AXFException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null when built with the message-only constructor.
	 */
	public final ResponseStatus Status;
	public AXFException(String message){
		this(message, null, null);
	}
	public AXFException(String message, Throwable cause, ResponseStatus status){
		super(message, cause);
		
		Status = status;
	}
	
	public static void throw_CreatingChildInReadOnlyContainer(){
		throw new AXFException("Unable to create child in read-only container",
				null, ResponseStatus.METHOD_NOT_ALLOWED);
	}
	public static void throw_ModifyingReadOnlyItem(){
		throw new AXFException("Unable to modify read-only item",
				null, ResponseStatus.METHOD_NOT_ALLOWED);
	}
	public static void throw_DeletingStaticItem(){
		throw new AXFException("Unable to delete static item",
				null, ResponseStatus.METHOD_NOT_ALLOWED);
	}
}
