/*
 * Builds typesafe query expressions over OrgUnit through the ContainerObject expression chain,
 * adding only the factory methods.
 */
package biz.evvimex.middleware.core.model;

import org.datanucleus.api.jdo.query.ExpressionType;
import org.datanucleus.query.typesafe.PersistableExpression;

public class QOrgUnit
  extends QContainerObject
{
  /**
   * Shared candidate with the alias "this", which candidate() returns.
   */
  public static final QOrgUnit jdoCandidate = candidate("this");

  public static QOrgUnit candidate(String name)
  {
    return new QOrgUnit(null, name, 5);
  }

  public static QOrgUnit candidate() {
    return jdoCandidate;
  }

  public static QOrgUnit parameter(String name) {
    return new QOrgUnit(OrgUnit.class, name, ExpressionType.PARAMETER);
  }

  public static QOrgUnit variable(String name) {
    return new QOrgUnit(OrgUnit.class, name, ExpressionType.VARIABLE);
  }

  public QOrgUnit(PersistableExpression parent, String name, int depth)
  {
    super(parent, name, depth);
  }

  public QOrgUnit(Class type, String name, ExpressionType exprType)
  {
    super(type, name, exprType);
  }
}
