/*
 * Typesafe query expression for ObjectRelationType that extends QAutoIntIdObject and passes every
 * constructor argument on to it unchanged. The static factories yield the candidate, a named
 * parameter or a named variable.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QObjectRelationType extends QAutoIntIdObject
{
    /**
     * One shared "this" candidate serves every query over ObjectRelationType; candidate(name)
     * gives a fresh expression for other aliases.
     */
    public static final QObjectRelationType jdoCandidate = candidate("this");

    public static QObjectRelationType candidate(String name)
    {
        return new QObjectRelationType(null, name, 5);
    }

    public static QObjectRelationType candidate()
    {
        return jdoCandidate;
    }

    public static QObjectRelationType parameter(String name)
    {
        // Only the parameter and variable factories pass the entity class; the candidate path
        // gives a null parent instead.
        return new QObjectRelationType(ObjectRelationType.class, name, ExpressionType.PARAMETER);
    }

    public static QObjectRelationType variable(String name)
    {
        return new QObjectRelationType(ObjectRelationType.class, name, ExpressionType.VARIABLE);
    }

    public QObjectRelationType(PersistableExpression parent, String name, int depth)
    {
        super(parent, name, depth);
    }

    public QObjectRelationType(Class type, String name, ExpressionType exprType)
    {
        super(type, name, exprType);
    }
}
