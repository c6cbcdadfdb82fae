/*
 * Typesafe query expression for PropertyDefinition that extends QAutoIntIdObject. Static factories
 * produce the "this" candidate, a named parameter or a named variable, and both constructors
 * forward everything to the superclass.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QPropertyDefinition extends QAutoIntIdObject
{
    /**
     * Single static candidate named "this" that candidate() returns each time, unlike
     * candidate(name), which builds a new expression.
     */
    public static final QPropertyDefinition jdoCandidate = candidate("this");

    public static QPropertyDefinition candidate(String name)
    {
        return new QPropertyDefinition(null, name, 5);
    }

    public static QPropertyDefinition candidate()
    {
        return jdoCandidate;
    }

    public static QPropertyDefinition parameter(String name)
    {
        // Parameter and variable expressions are typed with PropertyDefinition.class, while
        // candidate expressions pass a null parent.
        return new QPropertyDefinition(PropertyDefinition.class, name, ExpressionType.PARAMETER);
    }

    public static QPropertyDefinition variable(String name)
    {
        return new QPropertyDefinition(PropertyDefinition.class, name, ExpressionType.VARIABLE);
    }

    public QPropertyDefinition(PersistableExpression parent, String name, int depth)
    {
        super(parent, name, depth);
    }

    public QPropertyDefinition(Class cls, String name, ExpressionType exprType)
    {
        super(cls, name, exprType);
    }
}
