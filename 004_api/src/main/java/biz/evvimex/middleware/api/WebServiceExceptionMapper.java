package biz.evvimex.middleware.api;

import biz.evvimex.middleware.api.controller.ApiController;
import biz.evvimex.middleware.model.exceptions.WebServiceException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers a {@link WebServiceException} a controller lets through (e.g. the session error of
 * ApiController.getSessionFromRequestOrFail) with its HTTP result code and message.
 */
@Provider
public class WebServiceExceptionMapper implements ExceptionMapper<WebServiceException>
{
	@Override
	public Response toResponse(WebServiceException e)
	{
		return ApiController.GenerateServerErrorResponse2(e);
	}
}
