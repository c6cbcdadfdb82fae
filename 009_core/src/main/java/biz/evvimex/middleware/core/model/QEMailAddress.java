/*
 * Builds typesafe query expressions over EMailAddress, extending the AutoIntIdObject expression
 * and adding only factories for candidates, parameters and variables.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QEMailAddress extends QAutoIntIdObject {
	/**
	 * Shared candidate with the alias "this", which candidate() returns.
	 */
	public static final QEMailAddress jdoCandidate = candidate("this");

	public static QEMailAddress candidate(String name) {
		return new QEMailAddress(null, name, 5);
	}

	public static QEMailAddress candidate() {
		return jdoCandidate;
	}

	public static QEMailAddress parameter(String name) {
		return new QEMailAddress(EMailAddress.class, name, ExpressionType.PARAMETER);
	}

	public static QEMailAddress variable(String name) {
		return new QEMailAddress(EMailAddress.class, name, ExpressionType.VARIABLE);
	}

	public QEMailAddress(PersistableExpression parent, String name,
			int depth) {
		super(parent, name, depth);
	}

	public QEMailAddress(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
