/*
 * Builds typesafe JDOQL query expressions over AuditLogEntry, with no property expressions of its
 * own; all instances come from the static candidate, parameter and variable factories.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.api.jdo.query.PersistableExpressionImpl;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QAuditLogEntry extends PersistableExpressionImpl<AuditLogEntry> implements PersistableExpression<AuditLogEntry> {
	/**
	 * Single shared candidate with the alias "this", which candidate() returns.
	 */
	public static final QAuditLogEntry jdoCandidate = candidate("this");

	public static QAuditLogEntry candidate(String name) {
		return new QAuditLogEntry(null, name, 5);
	}

	public static QAuditLogEntry candidate() {
		return jdoCandidate;
	}

	public static QAuditLogEntry parameter(String name) {
		return new QAuditLogEntry(AuditLogEntry.class, name, ExpressionType.PARAMETER);
	}

	public static QAuditLogEntry variable(String name) {
		return new QAuditLogEntry(AuditLogEntry.class, name, ExpressionType.VARIABLE);
	}

	public QAuditLogEntry(PersistableExpression parent, String name, int depth) {
		// Only parent and name are passed on; depth is not used.
		super(parent, name);
	}

	public QAuditLogEntry(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
