/*
 * Builds typesafe JDOQL query expressions over ActivationCode: a shared candidate, named
 * candidates, parameters and variables, plus string expressions for two properties to use in
 * filters.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.api.jdo.query.PersistableExpressionImpl;
import org.datanucleus.api.jdo.query.StringExpressionImpl;
import org.datanucleus.query.typesafe.PersistableExpression;
import org.datanucleus.query.typesafe.StringExpression;

public class QActivationCode extends PersistableExpressionImpl<ActivationCode> implements PersistableExpression<ActivationCode> {
	/**
	 * Shared candidate with the alias "this", built when the class initializes; candidate()
	 * without an argument returns this same instance.
	 */
	public static final QActivationCode jdoCandidate = candidate("this");

	/**
	 * The string must match the persisted property name that the query refers to.
	 */
	public final StringExpression Code = new StringExpressionImpl(this, "Code");
	public final StringExpression extDataText = new StringExpressionImpl(this,
			"extDataText");

	public static QActivationCode candidate(String name) {
		// The depth argument is accepted, but only parent and name reach the superclass.
		return new QActivationCode(null, name, 5);
	}

	public static QActivationCode candidate() {
		return jdoCandidate;
	}

	public static QActivationCode parameter(String name) {
		return new QActivationCode(ActivationCode.class, name, ExpressionType.PARAMETER);
	}

	public static QActivationCode variable(String name) {
		return new QActivationCode(ActivationCode.class, name, ExpressionType.VARIABLE);
	}

	public QActivationCode(PersistableExpression parent, String name,
			int depth) {
		super(parent, name);
	}

	public QActivationCode(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
