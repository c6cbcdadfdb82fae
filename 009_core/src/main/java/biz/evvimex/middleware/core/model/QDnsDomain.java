/*
 * Builds typesafe query expressions over DnsDomain, inheriting the AutoIntIdObject property
 * expressions, with candidate, parameter and variable factories.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QDnsDomain extends QAutoIntIdObject {
	/**
	 * Shared candidate with the alias "this", which candidate() returns.
	 */
	public static final QDnsDomain jdoCandidate = candidate("this");

	public static QDnsDomain candidate(String name) {
		return new QDnsDomain(null, name, 5);
	}

	public static QDnsDomain candidate() {
		return jdoCandidate;
	}

	public static QDnsDomain parameter(String name) {
		return new QDnsDomain(DnsDomain.class, name, ExpressionType.PARAMETER);
	}

	public static QDnsDomain variable(String name) {
		return new QDnsDomain(DnsDomain.class, name, ExpressionType.VARIABLE);
	}

	public QDnsDomain(PersistableExpression parent, String name,
			int depth) {
		super(parent, name, depth);
	}

	public QDnsDomain(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
