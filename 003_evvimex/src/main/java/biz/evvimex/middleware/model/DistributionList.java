/*
 * Distribution list reduced to a string id and a name, both public and mutable.
 */
package biz.evvimex.middleware.model;

public class DistributionList
{
  public String Id;

  public String Name;
}
