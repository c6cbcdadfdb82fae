/*
 * Keeps DNS domains as a tree of label nodes under one internal root labelled ".", and resolves
 * full names by walking their labels from the top-level label down. createDomain finds or builds
 * the chain of nodes for a name, and addDomain persists the resulting leaf. Both save overrides
 * route through addDomain, so saving goes by name rather than by the passed object. delete removes
 * a domain depth-first, together with its sub-domains, its Zimbra domain when Zimbra is
 * configured, and its email addresses.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.StrUtil;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.common.SiteConfig;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.logging.Log;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.DomainRegistrationType;
import biz.evvimex.middleware.core.model.DomainType;
import biz.evvimex.middleware.core.model.EMailAddress;
import biz.evvimex.middleware.core.model.OrgUnit;
import biz.evvimex.middleware.core.model.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides access to the DnsDomain objects.
 */
public class DnsDomainGetter extends TypedKeyedRepository<DnsDomain, Integer> {

	// region member vars

	// endregion


	// region constructors

	public DnsDomainGetter(DirectoryData data) {
		super(DnsDomain.class, data);
	}

	// endregion


	// region getters

	/**
	 * Get the root node of the DnsDomain tree structure, this is the internal TLD of the system.
	 */
	public synchronized DnsDomain RootDomain() {
		// try to get root
		DnsDomain rootDomain = getByLabelAndParent(".", null);
		// The root is created lazily on the first call. The method is synchronized, so two threads
		// using this getter cannot both see null and create two roots, which would trigger the
		// multiple-match warning in getByLabelAndParent.
		if (rootDomain == null) {
			// root not found, let create a new one
			rootDomain = super.save(new DnsDomain(".", null, DomainType.System_Internal, DomainRegistrationType.Internal));
			ParentFacade.AuditLog.log("created internal root DnsDomain " + rootDomain);
		}
		return rootDomain;
	}

	public List<DnsDomain> getByParent(DnsDomain parent) {
		return getWhere("parent == p1", "DnsDomain p1", parent);
	}

	public DnsDomain getByLabelAndParent(String label, DnsDomain parent) {
		if (StrUtil.isEmpty(label)) throw new java.lang.IllegalArgumentException("label is null or empty.");
		// Only the root label "." may have a null parent. Any other label without a parent is
		// rejected.
		if (parent == null && !".".equals(label)) throw new java.lang.IllegalArgumentException("ParentDomain is null.");
		
		List<DnsDomain> matching = super.getWhere("(label == p1) && (parent == p2)", new String[] { "String p1, DnsDomain p2" }, new Object[] { label, parent});
		// Duplicate label/parent pairs are tolerated: a warning goes to stderr and the first match
		// is returned, so the result for duplicates depends on query order.
		switch (matching.size())
		{
			case 0:
				return null;
			case 1:
				return matching.get(0);
			default:
				System.err.println("WARNING: multiple Domains with label='" + label + "' exist below " + parent);
				return matching.get(0);
		}
	}
	
	public DnsDomain addDomain(String fullDomainName, DomainType domaintype, DomainRegistrationType registrationType, OrgUnit owner, UserAccount account) {
		// Only the leaf returned by createDomain is passed to super.save, because createDomain
		// itself saves nothing.
		return super.save(createDomain(fullDomainName, domaintype, registrationType, owner, account));
	}
	
	/** return a domain object based on name (and create any missing domain objects along the way) */
	public DnsDomain createDomain(String fullDomainName, DomainType domaintype, DomainRegistrationType registrationType, OrgUnit owner, UserAccount account) {
		VNC.AssertNotNullOrEmpty(fullDomainName, "fullDomainName");
		String domain = fullDomainName.toLowerCase();

		// The labels are reversed so the walk starts at the top-level label. For example,
		// "mail.example.org" becomes org, example, mail.
		List<String> components = Arrays.asList(domain.split("\\."));
		Collections.reverse(components);
		
		DnsDomain parent = RootDomain();
		int i=1;
		for (String component: components) {
			DnsDomain current = getByLabelAndParent(component, parent);

			if (current == null) {
				System.out.println("Creating '" + component + "' (" + i + ") in system domain '" + domain + "' below '" + parent + "'");
				// i counts labels from the top, so only the last label gets the requested type and
				// registration ("mail" at i = 3 in the example). Missing intermediate labels are
				// created as System_Internal/Internal. Existing labels are reused unchanged, so
				// for a name that already exists in full, the type and owner arguments are ignored
				// and the existing node is returned.
				if (i == components.size()) {
					current = new DnsDomain(component, parent, domaintype, registrationType, owner, account);
				} else {
					current = new DnsDomain(component, parent, DomainType.System_Internal, DomainRegistrationType.Internal, owner, account);
				}
			}
			
			parent = current;
			i++;
		}
		return parent;
	}
	
	public DnsDomain getByFullName(String fullDomainName) {
		if (StrUtil.isEmpty(fullDomainName)) throw new java.lang.NullPointerException("fullDomainName is null or empty");
		String domain = fullDomainName.toLowerCase();
		// labels are stored from the root downwards, so walk them right to left
		List<String> components = Arrays.asList(domain.split("\\."));
		Collections.reverse(components);
		
		DnsDomain parent = RootDomain();
		for (String component: components) {
			DnsDomain current = getByLabelAndParent(component, parent);
			// Unlike createDomain, nothing is created here. The first missing label makes the
			// whole lookup return null.
			if (current == null) return null;
			parent = current;
		}
		return parent;
	}

	public synchronized DnsDomain DefaultSharedDomain() {
		String defaultOrgDomainName = SiteConfig.Settings.getDefaultSharedDomainName();
		DnsDomain defaultSharedDomain = getByFullName(defaultOrgDomainName);
		defaultSharedDomain = addDomain(defaultOrgDomainName, DomainType.System_PublicShared, DomainRegistrationType.Internal, ParentFacade.OrgUnits().RootCompany(), ParentFacade.UserAccounts().RootUser());
		return defaultSharedDomain;
	}

	public List<DnsDomain> getPublicSharedDomains() {
		return super.getWhere("(domainType == p1) ", new String[] { "DomainType p1" }, new Object[] { DomainType.System_PublicShared });
	}
	
	@Override
	public List<DnsDomain> getAll() {
		return super.getAll();
	}

	public List<DnsDomain> getForUserAccount(UserAccount account) {
		VNC.AssertNotNull(account, "account");
		return super.getWhere("(ownerAccount == p1) ", new String[] { "UserAccount p1" }, new Object[] { account });
	}

	public List<DnsDomain> getForOrgUnit(OrgUnit orgUnit) {
		VNC.AssertNotNull(orgUnit, "orgUnit");
		return super.getWhere("(ownerOrgUnit == p1) ", new String[] { "OrgUnit p1" }, new Object[] { orgUnit });
	}

	// endregion


	// region utilities

	// endregion


	// region private methods

	@Override
	public Collection<DnsDomain> save(Collection<DnsDomain> domains) {
		List<DnsDomain> ret = new ArrayList<DnsDomain>();
		for(DnsDomain dom : domains)
		{
			// Each domain is re-resolved from its full name, types and owners. If a node for that
			// name already exists, that node is saved as found, so field values on the passed
			// object are not copied onto it.
			ret.add(addDomain(dom.getFullName(), dom.getDomainType(), dom.getRegistrationType(), dom.getOwnerOrgUnit(), dom.getOwnerAccount()));
		}
		return ret;
	}

	@Override
	public DnsDomain save(DnsDomain domain) {
		// Uses the same find-or-create by name as the collection overload.
		return addDomain(domain.getFullName(), domain.getDomainType(), domain.getRegistrationType(), domain.getOwnerOrgUnit(), domain.getOwnerAccount());
	}
	
	@Override
	protected void delete(DnsDomain domain) {
		VNC.AssertNotNull(domain, "domain");

		// Sub-domains are deleted first, recursively, so every child is gone before its parent is
		// removed.
		for (DnsDomain subDomain : getByParent(domain)) {
			String subDomainName = subDomain.getFullName();
			debug("delete(" + domain + ") recursing to sub domain " + subDomainName);
			delete(subDomain);
			debug("delete(" + domain + ") back from recursing to sub domain " + subDomainName);

		}
		String msg = "Removing domain '" + domain +"'";
		info(msg);
		ParentFacade.AuditLog.log(msg);

		// When ParentFacade.HasZimbra is false, Zimbra removal is skipped with an info log, and
		// the local deletion continues either way.
		if (ParentFacade.HasZimbra) {
			ParentFacade.getZimbra().admin_deleteDomain(domain);
		} else {
			Log.info("DnsDomainGetter", "Zimbra not configured. Not trying to delete domain '" + domain + "'");
		}

		// let's delete all EMailAddress that are associated with this domain.
		for (EMailAddress addr : ParentFacade.EMailAddresses.getByDomain(domain)) {
			ParentFacade.EMailAddresses.delete(addr);
		}

		super.delete(domain);
	}

	// endregion


	// region private classes

	// endregion

}
