/*
 * Builds typesafe query expressions over PendingTask, extending the AutoIntIdObject expression
 * with candidate, parameter and variable factories.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QPendingTask extends QAutoIntIdObject {
	/**
	 * Shared candidate with the alias "this", which candidate() returns.
	 */
	public static final QPendingTask jdoCandidate = candidate("this");

	public static QPendingTask candidate(String name) {
		return new QPendingTask(null, name, 5);
	}

	public static QPendingTask candidate() {
		return jdoCandidate;
	}

	public static QPendingTask parameter(String name) {
		return new QPendingTask(PendingTask.class, name, ExpressionType.PARAMETER);
	}

	public static QPendingTask variable(String name) {
		return new QPendingTask(PendingTask.class, name, ExpressionType.VARIABLE);
	}

	public QPendingTask(PersistableExpression parent, String name,
			int depth) {
		super(parent, name, depth);
	}

	public QPendingTask(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
