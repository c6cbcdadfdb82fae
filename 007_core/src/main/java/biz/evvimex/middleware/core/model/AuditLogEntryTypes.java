package biz.evvimex.middleware.core.model;

/**
 * Defines the kinds of audit log entries.
 * 
 * @see AuditLogEntry
 */
public enum AuditLogEntryTypes
{
	Normal
}
