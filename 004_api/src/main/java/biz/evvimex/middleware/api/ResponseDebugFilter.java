/*
 * Logs one debug line for every finished JAX-RS response, giving elapsed time, status code, HTTP
 * method and full request URI. It then rolls back the shared data store, so the thread does not
 * keep a transaction open into its next request. The elapsed time is taken from a Date stored as a
 * request property. If that property is missing or is not a Date, the time shows as question
 * marks.
 */
package biz.evvimex.middleware.api;

import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.logging.Log;

import java.io.IOException;
import java.util.Date;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(Integer.MAX_VALUE)
public class ResponseDebugFilter implements ContainerResponseFilter
{
	public ResponseDebugFilter()
	{
		Log.debug("ResponseDebugFilter", this + " created");
	}

	/**
	 * Method for ContainerResponseFilter.
	 */
	@Override
	public void filter(ContainerRequestContext request, ContainerResponseContext response) throws IOException
	{
		Object procStartTime = request.getProperty("biz.evvimex.middleware.httpRequestDebug.startTime");

		String processingTimeString = "[   ?? mSec]";

		if (procStartTime instanceof Date)
		{
			// Example: a start Date 1200 ms before now gives "[ 1200 mSec]". The %5d pads to five
			// columns so log lines align, and longer durations simply widen the bracket.
			processingTimeString = String.format("[%5d mSec]", (new Date().getTime() - ((Date) procStartTime).getTime()));
		}

		Log.debug("RequestDebugFilter",
			new StringBuilder()
				.append(processingTimeString)
				.append(" ")
				.append(response.getStatus())
				.append(" ")
				.append(request.getMethod())
				.append(" ")
				.append(request.getUriInfo().getRequestUri().toString())
				.toString());

		// a transaction the request left open (returned without commit) would keep the thread's connection
		DirectoryData.SingletonInstance.getDataStore().rollback();
	}
}
