/*
 * Supplies typesafe JDOQL query expressions for oc_appconfig through DataNucleus. A shared
 * candidate named "this" stands for the rows being queried. The parameter and variable factories
 * bind a new expression to the oc_appconfig class with the matching expression type.
 */
package biz.evvimex.middleware.core.model.owncloud;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.api.jdo.query.PersistableExpressionImpl;
import org.datanucleus.query.typesafe.PersistableExpression;

public class Qoc_appconfig extends PersistableExpressionImpl<oc_appconfig> implements PersistableExpression<oc_appconfig> {
    /**
     * Built once when the class loads, so every candidate() call with no name returns this same
     * instance, while candidate(name) builds a fresh one.
     */
    public static final Qoc_appconfig jdoCandidate = candidate("this");

    public static Qoc_appconfig candidate(String name) {
        return new Qoc_appconfig(null, name, 5);
    }

    public static Qoc_appconfig candidate() {
        return jdoCandidate;
    }

    public static Qoc_appconfig parameter(String name) {
        return new Qoc_appconfig(oc_appconfig.class, name, ExpressionType.PARAMETER);
    }

    public static Qoc_appconfig variable(String name) {
        return new Qoc_appconfig(oc_appconfig.class, name, ExpressionType.VARIABLE);
    }

    public Qoc_appconfig(PersistableExpression parent, String name, int depth) {
        super(parent, name);
    }

    public Qoc_appconfig(Class type, String name, ExpressionType exprType) {
        super(type, name, exprType);
    }
}
