/*
 * Builds typesafe query expressions over Folder through the ContainerObject expression chain,
 * adding only the factory methods.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QFolder extends QContainerObject {
	/**
	 * Shared candidate with the alias "this", which candidate() returns.
	 */
	public static final QFolder jdoCandidate = candidate("this");

	public static QFolder candidate(String name) {
		return new QFolder(null, name, 5);
	}

	public static QFolder candidate() {
		return jdoCandidate;
	}

	public static QFolder parameter(String name) {
		return new QFolder(Folder.class, name, ExpressionType.PARAMETER);
	}

	public static QFolder variable(String name) {
		return new QFolder(Folder.class, name, ExpressionType.VARIABLE);
	}

	public QFolder(PersistableExpression parent, String name, int depth) {
		super(parent, name, depth);
	}

	public QFolder(Class type, String name, ExpressionType exprType) {
		super(type, name, exprType);
	}
}
