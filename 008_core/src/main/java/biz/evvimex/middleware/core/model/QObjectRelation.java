/*
 * Typesafe JDOQL query expression for ObjectRelation, built on DataNucleus
 * PersistableExpressionImpl. The static factories return the candidate expression "this" or a
 * named parameter or variable, and query filters are built from these.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.api.jdo.query.PersistableExpressionImpl;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QObjectRelation extends PersistableExpressionImpl<ObjectRelation>
    implements PersistableExpression<ObjectRelation>
{
    /**
     * Shared candidate expression named "this". candidate() hands back this one instance, while
     * candidate(name) builds a new expression on each call.
     */
    public static final QObjectRelation jdoCandidate = candidate("this");

    public static QObjectRelation candidate(String name)
    {
        return new QObjectRelation(null, name, 5);
    }

    public static QObjectRelation candidate()
    {
        return jdoCandidate;
    }

    public static QObjectRelation parameter(String name)
    {
        // Parameter and variable expressions carry the ObjectRelation class, whereas candidate
        // expressions pass neither a class nor a parent.
        return new QObjectRelation(ObjectRelation.class, name, ExpressionType.PARAMETER);
    }

    public static QObjectRelation variable(String name)
    {
        return new QObjectRelation(ObjectRelation.class, name, ExpressionType.VARIABLE);
    }

    public QObjectRelation(PersistableExpression parent, String name, int depth)
    {
        super(parent, name);
    }

    public QObjectRelation(Class type, String name, ExpressionType exprType)
    {
        super(type, name, exprType);
    }
}
