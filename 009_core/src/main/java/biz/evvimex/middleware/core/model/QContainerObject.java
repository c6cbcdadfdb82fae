/*
 * Builds typesafe query expressions for ContainerObject on top of the AutoIntIdObject expression,
 * so inherited property expressions are available; QFolder and QOrgUnit extend it in turn.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QContainerObject extends QAutoIntIdObject {
	/**
	 * Shared candidate with the alias "this", created once when the class initializes.
	 */
	public static final QContainerObject jdoCandidate = candidate("this");

	public static QContainerObject candidate(String name) {
		return new QContainerObject(null, name, 5);
	}

	public static QContainerObject candidate() {
		return jdoCandidate;
	}

	public static QContainerObject parameter(String name) {
		return new QContainerObject(ContainerObject.class, name, ExpressionType.PARAMETER);
	}

	public static QContainerObject variable(String name) {
		return new QContainerObject(ContainerObject.class, name, ExpressionType.VARIABLE);
	}

	public QContainerObject(PersistableExpression parent, String name,
			int depth) {
		super(parent, name, depth);
	}

	public QContainerObject(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
