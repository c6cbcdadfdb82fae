/*
 * Typesafe query expression for WhiteBoardData that extends QAutoIntIdObject. Factories give the
 * shared "this" candidate, a named parameter or a named variable, and both constructors simply
 * delegate to the superclass.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QWhiteBoardData extends QAutoIntIdObject
{
    /**
     * candidate() returns this one instance each time; candidate(name) makes a new expression for
     * a different alias.
     */
    public static final QWhiteBoardData jdoCandidate = candidate("this");

    public static QWhiteBoardData candidate(String name)
    {
        return new QWhiteBoardData(null, name, 5);
    }

    public static QWhiteBoardData candidate()
    {
        return jdoCandidate;
    }

    public static QWhiteBoardData parameter(String name)
    {
        // A named parameter typed as WhiteBoardData, bound when the query runs.
        return new QWhiteBoardData(WhiteBoardData.class, name, ExpressionType.PARAMETER);
    }

    public static QWhiteBoardData variable(String name)
    {
        return new QWhiteBoardData(WhiteBoardData.class, name, ExpressionType.VARIABLE);
    }

    public QWhiteBoardData(PersistableExpression parent, String name, int depth)
    {
        super(parent, name, depth);
    }

    public QWhiteBoardData(Class cls, String name, ExpressionType exprType)
    {
        super(cls, name, exprType);
    }
}
