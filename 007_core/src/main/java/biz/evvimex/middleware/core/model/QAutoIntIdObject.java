/*
 * Typesafe query expression for AutoIntIdObject, used with the typesafe JDO query API to build
 * filters on the Id field. The shared jdoCandidate stands for the query candidate named "this";
 * parameter and variable create named expressions of those two kinds.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.api.jdo.query.NumericExpressionImpl;
import org.datanucleus.api.jdo.query.PersistableExpressionImpl;
import org.datanucleus.query.typesafe.NumericExpression;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QAutoIntIdObject extends PersistableExpressionImpl<AutoIntIdObject> implements PersistableExpression<AutoIntIdObject> {
	public static final QAutoIntIdObject jdoCandidate = candidate("this");

	public static QAutoIntIdObject candidate(String name) {
		return new QAutoIntIdObject(null, name, 5);
	}

	public static QAutoIntIdObject candidate() {
		return jdoCandidate;
	}

	public static QAutoIntIdObject parameter(String name) {
		return new QAutoIntIdObject(AutoIntIdObject.class, name, ExpressionType.PARAMETER);
	}

	public static QAutoIntIdObject variable(String name) {
		return new QAutoIntIdObject(AutoIntIdObject.class, name, ExpressionType.VARIABLE);
	}

	/**
	 * Numeric expression for the persistent Id member, built in both constructors so every
	 * instance can filter or order on it.
	 */
	public final NumericExpression<Integer> Id;

	public QAutoIntIdObject(PersistableExpression parent, String name, int depth) {
		super(parent, name);
		this.Id = new NumericExpressionImpl<Integer>(this, "Id");
	}

	public QAutoIntIdObject(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
		this.Id = new NumericExpressionImpl<Integer>(this, "Id");
	}
}
