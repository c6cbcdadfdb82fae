/*
 * Enumerates outcome codes named after HTTP statuses, with no numeric values attached.
 */
package biz.evvimex.middleware.core.axf;

public enum ResponseStatus {
	OK,
	CREATED,
	NOT_MODIFIED,
	BAD_REQUEST,
	UNAUTHORIZED,
	NOT_FOUND,
	METHOD_NOT_ALLOWED,
	INTERNAL_SERVER_ERROR,
	NOT_IMPLEMENTED
}
