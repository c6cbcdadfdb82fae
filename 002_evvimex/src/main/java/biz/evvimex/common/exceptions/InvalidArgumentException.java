/*
 * Signals a bad input argument as a web-service failure that carries HTTP status code 400.
 */
package biz.evvimex.common.exceptions;

import biz.evvimex.middleware.model.exceptions.WebServiceException;

public class InvalidArgumentException extends WebServiceException {

	private static final long serialVersionUID = 1L;

	public InvalidArgumentException(String message) {
		super(message, 400);
	}
	
	
}
