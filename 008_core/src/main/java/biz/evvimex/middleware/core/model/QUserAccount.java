/*
 * Typesafe query expression for UserAccount on top of QAutoIntIdObject. Besides the usual
 * candidate, parameter and variable factories, it exposes two collection paths of the account, so
 * filters can test the states held in those collections.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.CollectionExpressionImpl;
import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.CollectionExpression;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QUserAccount extends QAutoIntIdObject
{
    /**
     * Shared "this" candidate returned by candidate(); candidate(name) builds a new expression for
     * any other alias.
     */
    public static final QUserAccount jdoCandidate = candidate("this");
    /**
     * Collection paths rooted at this expression under the given field names. Each instance,
     * candidate or parameter alike, gets its own pair, so filters can apply collection tests such
     * as contains to that alias.
     */
    public final CollectionExpression UIVisibleAccountStates = new CollectionExpressionImpl(this, "UIVisibleAccountStates");
	public final CollectionExpression ActiveAccountStates = new CollectionExpressionImpl(this, "ActiveAccountStates");

    public static QUserAccount candidate(String name)
    {
        return new QUserAccount(null, name, 5);
    }

    public static QUserAccount candidate()
    {
        return jdoCandidate;
    }

    public static QUserAccount parameter(String name)
    {
        // Parameter and variable expressions are typed as UserAccount, while candidates pass only
        // a null parent.
        return new QUserAccount(UserAccount.class, name, ExpressionType.PARAMETER);
    }

    public static QUserAccount variable(String name)
    {
        return new QUserAccount(UserAccount.class, name, ExpressionType.VARIABLE);
    }

    public QUserAccount(PersistableExpression parent, String name, int depth)
    {
        super(parent, name, depth);
    }

    public QUserAccount(Class cls, String name, ExpressionType exprType)
    {
        super(cls, name, exprType);
    }
}
