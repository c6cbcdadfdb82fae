/*
 * Carries a success flag and an optional message; the no-argument constructor means success with a
 * null message.
 */
package biz.evvimex.middleware.model;

public class GenericResponse {
	public boolean Success;
	public String Message;
	
	public GenericResponse(boolean Success, String Message) {
		this.Success = Success;
		this.Message = Message;
	}
	
	public GenericResponse() {
		this(true);
	}
	
	public GenericResponse(boolean Success) {
		this(Success, null);
	}
}
