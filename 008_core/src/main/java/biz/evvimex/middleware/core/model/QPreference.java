/*
 * Typesafe query expression for Preference on top of QAutoIntIdObject. Its factories build the
 * "this" candidate, parameters and variables, and both constructors hand their arguments straight
 * to the superclass.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QPreference extends QAutoIntIdObject
{
    /**
     * Shared across all callers of candidate(); candidate(name) builds a new instance for any
     * other alias.
     */
    public static final QPreference jdoCandidate = candidate("this");

    public static QPreference candidate(String name)
    {
        return new QPreference(null, name, 5);
    }

    public static QPreference candidate()
    {
        return jdoCandidate;
    }

    public static QPreference parameter(String name)
    {
        // A named query parameter typed as Preference, for binding at execution time.
        return new QPreference(Preference.class, name, ExpressionType.PARAMETER);
    }

    public static QPreference variable(String name)
    {
        return new QPreference(Preference.class, name, ExpressionType.VARIABLE);
    }

    public QPreference(PersistableExpression parent, String name, int depth)
    {
        super(parent, name, depth);
    }

    public QPreference(Class cls, String name, ExpressionType exprType)
    {
        super(cls, name, exprType);
    }
}
