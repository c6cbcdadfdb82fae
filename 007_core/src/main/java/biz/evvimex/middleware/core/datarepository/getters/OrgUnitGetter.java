/*
 * Repository for organisational units that finds them by short name, long name or type through
 * filter queries, creates the root company when it is first requested, and cascades company
 * deletion. Name lookups return the first match and only warn on duplicates, so callers get one
 * unit even when the store holds several. Deleting a company first writes an audit entry, then
 * removes the company's DNS domains and the user accounts found under it in the org-unit
 * structure, and only then removes the unit itself.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.StrUtil;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.model.AutoIntIdObject;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.ObjectTypes;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.OrgUnitType;
import biz.evvimex.middleware.core.model.UserAccount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrgUnitGetter extends TypedKeyedRepository<OrgUnit, Integer>
{
  public OrgUnitGetter(DirectoryData parentFacade)
  {
    super (OrgUnit.class, parentFacade);
  }

  // ALL
  @Override
  public List<OrgUnit> getAll()
  {
    return super.getAll();
  }

  // shortName
  public OrgUnit getByShortName(String orgUnitShortName)
  {
    // A missing name raises IllegalArgumentException instead of returning null, so a null result
    // always means that no unit has this short name.
    if (StrUtil.isEmpty(orgUnitShortName))
      throw new IllegalArgumentException("orgUnitShortName is null or empty.");

    List<OrgUnit> candidates = super
        .getWhere(
            "shortName == p1", new String[] {"String p1"}, orgUnitShortName);
    if (candidates.size() < 1)
      return null;

    // Duplicates are reported on stderr but not treated as an error, and the first element of the
    // query result is returned.
    if (candidates.size() > 1)
      System.err
          .println("WARNING: multiple OrgUnits with shortName='" + orgUnitShortName + "' exist");

    return candidates.get(0);
  }

  // longName
  public OrgUnit getByLongName(String orgUnitLongName)
  {
    if (StrUtil.isEmpty(orgUnitLongName))
      throw new IllegalArgumentException("orgUnitLongName is null or empty.");

    List<OrgUnit> candidates = super
        .getWhere(
            "longName == p1", new String[] {"String p1"}, orgUnitLongName);
    // As with short names, an empty result gives null and several matches give the first one plus
    // a warning.
    if (candidates.size() < 1)
      return null;

    if (candidates.size() > 1)
      System.err
          .println("WARNING: multiple OrgUnits with longName='" + orgUnitLongName + "' exist");

    return candidates.get(0);
  }

  // type
  public List<OrgUnit> getByType(OrgUnitType type)
  {
    // Unlike the name lookups, this returns every matching unit, or an empty list when no unit has
    // the type.
    VNC.AssertNotNull(type, "OrgUnit type");
    return super.getWhere("type == p1", new String[]{"OrgUnitType p1"}, type);
  }

  /**
   * Synchronized so that two calls on this getter cannot both miss the lookup and each save a root
   * company. The unit is looked up by its fixed short name on every call. When it is absent, it is
   * saved and then placed under the root folder in the folder tree.
   */
  public synchronized OrgUnit RootCompany()
  {
    String rootCompanyShortName = "example-telecom.example";
    String rootCompanyLongName = "Example Telecom Group";
    OrgUnit m_rootCompany = getByShortName(rootCompanyShortName);

    if (m_rootCompany == null)
    {
      m_rootCompany = save(new OrgUnit(OrgUnitType.RootCompany, rootCompanyShortName, rootCompanyLongName));
      ParentFacade.Relations().FolderTree.putInto(ParentFacade.Folders().RootFolder(), m_rootCompany);
    }

    return m_rootCompany;
  }

  @Override
  public OrgUnit save(OrgUnit orgUnit)
  {
    return super.save(orgUnit);
  }

  @Override
  public void delete(OrgUnit orgUnit)
  {
    VNC.AssertNotNull(orgUnit, "orgUnit");

    if (orgUnit.getType() == OrgUnitType.Company
        || orgUnit.getType() == OrgUnitType.RootCompany)
    {
      info("Removing company '" + orgUnit + "'");
      // Accounts are collected before anything is removed. The relation result is a map keyed by
      // object type, and a missing UserAccount entry becomes an empty list, so the count and the
      // loop below still work.
      Collection<AutoIntIdObject> accounts = ParentFacade.Relations().OrgUnitStructure.getChildObjects(orgUnit,
          ObjectTypes.UserAccount).get(ObjectTypes.UserAccount);
      if (accounts == null)
        accounts = new ArrayList<AutoIntIdObject>();

      String message = "Removing company '" + orgUnit.getShortName() + "' and " + accounts.size() + " contained accounts.";
      ParentFacade.AuditLog.log(message);

      List<DnsDomain> remainingCompanyDomains;
      // The domains are queried again after each deletion and the first remaining one is removed,
      // so the loop ends only when getForOrgUnit returns an empty list.
      while ((remainingCompanyDomains = ParentFacade.DnsDomains().getForOrgUnit(orgUnit)).size() > 0)
        ParentFacade.DnsDomains().delete(remainingCompanyDomains.get(0));

      for (AutoIntIdObject o : accounts)
        ParentFacade.UserAccounts().delete((UserAccount) o);
    }
    // This runs for every unit type; only companies and the root company get the cascade above.
    super.delete(orgUnit);
  }
}
