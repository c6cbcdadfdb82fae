/*
 * Typesafe JDOQL query expression for PropertyValue, extending DataNucleus
 * PersistableExpressionImpl directly. The static factories return the "this" candidate or a named
 * parameter or variable, which filters over PropertyValue are built from.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.api.jdo.query.PersistableExpressionImpl;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QPropertyValue extends PersistableExpressionImpl<PropertyValue>
    implements PersistableExpression<PropertyValue>
{
    /**
     * Shared "this" candidate: candidate() always returns this instance, while candidate(name)
     * creates a new one per call.
     */
    public static final QPropertyValue jdoCandidate = candidate("this");

    public static QPropertyValue candidate(String name)
    {
        return new QPropertyValue(null, name, 5);
    }

    public static QPropertyValue candidate()
    {
        return jdoCandidate;
    }

    public static QPropertyValue parameter(String name)
    {
        // Parameter and variable expressions name the PropertyValue class, whereas candidate
        // expressions pass a null parent instead.
        return new QPropertyValue(PropertyValue.class, name, ExpressionType.PARAMETER);
    }

    public static QPropertyValue variable(String name)
    {
        return new QPropertyValue(PropertyValue.class, name, ExpressionType.VARIABLE);
    }

    public QPropertyValue(PersistableExpression parent, String name, int depth)
    {
        super(parent, name);
    }

    public QPropertyValue(Class type, String name, ExpressionType exprType)
    {
        super(type, name, exprType);
    }
}
