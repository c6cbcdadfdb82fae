/*
 * Builds typesafe query expressions over MailServerConfig, inheriting the AutoIntIdObject property
 * expressions and adding factories for candidates, parameters and variables.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QMailServerConfig extends QAutoIntIdObject {
	/**
	 * Shared candidate with the alias "this", which candidate() returns.
	 */
	public static final QMailServerConfig jdoCandidate = candidate("this");

	public static QMailServerConfig candidate(String name) {
		return new QMailServerConfig(null, name, 5);
	}

	public static QMailServerConfig candidate() {
		return jdoCandidate;
	}

	public static QMailServerConfig parameter(String name) {
		return new QMailServerConfig(MailServerConfig.class, name,
				ExpressionType.PARAMETER);
	}

	public static QMailServerConfig variable(String name) {
		return new QMailServerConfig(MailServerConfig.class, name,
				ExpressionType.VARIABLE);
	}

	public QMailServerConfig(PersistableExpression parent, String name,
			int depth) {
		super(parent, name, depth);
	}

	public QMailServerConfig(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
