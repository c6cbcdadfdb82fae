/*
 * Models the outcome of an AXF operation as a status, an optional message and a list of path
 * items. The constructor requires a non-null status, while the static factories cover the common
 * cases: not found, bad request, one or many OK items, or a bare status. The result list is filled
 * only at construction time by the factories, though callers can still add to it afterwards.
 */
package biz.evvimex.middleware.core.axf;

import biz.evvimex.common.VNC;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class AXFResponse
{
	public final ResponseStatus Status;
	
	public final String Message;
	
	/**
	 * Mutable list, starting empty, that the factories fill right after construction.
	 */
	public final List<PathItem> ResultItems = new ArrayList<PathItem>();
	
	/**
	 * The reason may be null; toString then leaves out the parenthesised part.
	 */
	public AXFResponse(ResponseStatus status, String reason)
	{
		VNC.AssertNotNull(status, "status");
		Status = status;
		Message = reason;
	}
	
	@Override
	public String toString()
	{
		// For example, a BAD_REQUEST status with reason "x" and no items gives "AXFResponse " plus
		// the status, then "(x) 0 items".
		StringBuilder result = new StringBuilder("AXFResponse ");
		result.append(Status);
		if (StringUtils.isNotEmpty(Message))
		{
			result.append('(').append(Message).append(')');
		}
		result.append(' ').append(ResultItems.size()).append(" items");
		return result.toString();
	}
	
	public static AXFResponse notFound()
	{
		return new AXFResponse(ResponseStatus.NOT_FOUND, null);
	}
	
	public static AXFResponse badRequest()
	{
		return new AXFResponse(ResponseStatus.BAD_REQUEST, null);
	}
	
	public static AXFResponse badRequest(String reason)
	{
		return new AXFResponse(ResponseStatus.BAD_REQUEST, reason);
	}
	
	public static AXFResponse entitiy(PathItem resultItem)
	{
		VNC.AssertNotNull(resultItem, "resultItem");
		AXFResponse result = new AXFResponse(ResponseStatus.OK, null);
		result.ResultItems.add(resultItem);
		return result;
	}
	
	/**
	 * The elements are copied into ResultItems, so an empty collection still yields an OK response
	 * with zero items.
	 */
	public static AXFResponse entities(Collection<PathItem> resultItems)
	{
		VNC.AssertNotNull(resultItems, "resultItems");
		AXFResponse result = new AXFResponse(ResponseStatus.OK, null);
		result.ResultItems.addAll(resultItems);
		return result;
	}
	
	public static AXFResponse entitiy(PathItem resultItem, ResponseStatus status)
	{
		VNC.AssertNotNull(resultItem, "resultItem");
		VNC.AssertNotNull(status, "status");
		AXFResponse result = new AXFResponse(status, null);
		result.ResultItems.add(resultItem);
		return result;
	}
	
	public static AXFResponse status(ResponseStatus status)
	{
		return status(status, null);
	}
	
	/**
	 * A null status does not fail the assertion; it is turned into INTERNAL_SERVER_ERROR, and any
	 * given reason is kept inside the message.
	 */
	public static AXFResponse status(ResponseStatus status, String reason)
	{
		if (status == null)
		{
			if (StringUtils.isEmpty(reason))
				return new AXFResponse(ResponseStatus.INTERNAL_SERVER_ERROR, "null response status");
			else
				return new AXFResponse(ResponseStatus.INTERNAL_SERVER_ERROR, "null response status (reason was: " + reason + ")");
		}
		else
			return new AXFResponse(status, reason);
	}
}
