package biz.evvimex.middleware.core.model;

import biz.evvimex.middleware.model.exceptions.WebServiceException;

/**
 * The JSON envelope of API responses: an HTTP-like status, a message and a
 * description, and (on success) the result object.
 */
public class ApiResponseMessage {

	private int status;
	private String message;
	private String description;
	// kept last: clients find the result at the end of the JSON object
	private Object result;

	public ApiResponseMessage() {
	}

	public static ApiResponseMessage createSuccessResponseMessage(Object data) {
		ApiResponseMessage m = new ApiResponseMessage();
		m.status = 200;
		m.message = "OK";
		m.result = data;
		return m;
	}

	public static ApiResponseMessage createFailureResponseMessage(int errorCode, String status, String notes) {
		ApiResponseMessage m = new ApiResponseMessage();
		m.status = errorCode;
		m.message = status;
		m.description = notes;
		return m;
	}

	public static ApiResponseMessage fromException(Throwable t) {
		ApiResponseMessage m = new ApiResponseMessage();
		m.status = (t instanceof WebServiceException) ? ((WebServiceException) t).HTTPResultCode : 500;
		m.message = t.getMessage();
		return m;
	}

	public int getStatus() {
		return status;
	}
}
