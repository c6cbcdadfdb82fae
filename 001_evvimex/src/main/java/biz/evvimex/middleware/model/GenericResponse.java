/*
 * Base response with a success flag and optional message; the no-argument form means success with
 * no message.
 */
package biz.evvimex.middleware.model;

public class GenericResponse {

	public GenericResponse(boolean success, String message) {
		Success = success;
		Message = message;
	}

	public GenericResponse(boolean success) {
		this(success, null);
	}

	public GenericResponse() {
		this(true, null);
	}

	public boolean Success;
	public String Message;

}
