/*
 * Keeps DNS domains as a tree of labelled nodes under one root labelled ".", and maps between
 * dotted names and that tree. Names are lowercased, split at the dots and walked from the
 * top-level label down. getByLabelAndParent does each one-level lookup, and RootDomain creates the
 * root the first time it is asked for. createDomain builds the missing nodes without storing them,
 * and addDomain stores the resulting leaf; both save overloads go through addDomain, so existing
 * ancestors are reused by label. Deleting a domain cascades to its subdomains, to the Zimbra
 * domain when Zimbra is configured, and to the domain's e-mail addresses.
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

public class DnsDomainGetter extends TypedKeyedRepository<DnsDomain, Integer> {
    public DnsDomainGetter (final DirectoryData parentFacade) {
        super(DnsDomain.class, parentFacade);
    }

    /**
     * Looks up the "." node with no parent and saves a new System_Internal, Internal one if there
     * is none. The method is synchronized on this getter, so two callers cannot both find the root
     * missing and create two.
     */
    public synchronized DnsDomain RootDomain() {
        DnsDomain m_rootDomain = getByLabelAndParent(".", null);
        if (m_rootDomain == null) {
            m_rootDomain = super.save(new DnsDomain(".", null, DomainType.System_Internal, DomainRegistrationType.Internal));
            ParentFacade.AuditLog.log("created internal root DnsDomain " + m_rootDomain);
        }
        return m_rootDomain;
    }

    public List<DnsDomain> getByParent(final DnsDomain parentDomain) {
        return super.getWhere("parent == p1", "DnsDomain p1", parentDomain);
    }

    /**
     * Throws IllegalArgumentException for an empty label, and for a null parent unless the lookup
     * is for the "." root label. Returns null when nothing matches; when several rows match, it
     * returns the first after a stderr warning.
     */
    public DnsDomain getByLabelAndParent(final String label, final DnsDomain parentDomain) {
        if (StrUtil.isEmpty(label)) {
            throw new IllegalArgumentException("label is null or empty.");
        }
        if (parentDomain == null) {
            if (label != ".") {
                throw new IllegalArgumentException("ParentDomain is null.");
            }
        }

        final List<DnsDomain> candidates = super.getWhere(
                "(label == p1) && (parent == p2)",
                new String[] { "String p1, DnsDomain p2" },
                new Object[] {
                        label,
                        parentDomain });
        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple Domains with label='" + label + "' exist below " + parentDomain);
        }
        return candidates.get(0);
    }

    /**
     * Add a domain to the directory, creating all required super-domains if they do not exist.
     *
     * All domains that need to be created are owned by ownerOrgUnit and ownerUserAccount;
     * only the leaf domain gets the given type and registration type.
     *
     * @param fullDomainName
     * @param type
     * @param registrationType
     * @param ownerOrgUnit
     * @param ownerUserAccount
     * @return
     */
    public DnsDomain addDomain(
            String fullDomainName,
            final DomainType type,
            DomainRegistrationType registrationType,
            final OrgUnit ownerOrgUnit,
            final UserAccount ownerUserAccount) {
        // Only the leaf returned by createDomain is passed to the base save. If the full name
        // already exists, that existing leaf is saved again with its current type and owners, not
        // with the arguments.
        return super.save(createDomain(fullDomainName, type, registrationType, ownerOrgUnit, ownerUserAccount));
    }

    public DnsDomain createDomain(
            String fullDomainName,
            final DomainType type,
            DomainRegistrationType registrationType,
            final OrgUnit owningOrgUnit,
            final UserAccount ownerUserAccount) {
        VNC.AssertNotNullOrEmpty(fullDomainName, "fullDomainName");
        // Lowercasing makes "Example.COM" and "example.com" resolve to the same nodes.
        fullDomainName = fullDomainName.toLowerCase();
        // Example: "Mail.Example.com" becomes ["mail","example","com"], and after the reverse
        // ["com","example","mail"], so the walk starts at the top-level label. split drops
        // trailing empty strings, so a trailing dot is ignored. A leading or doubled dot gives an
        // empty label, which makes getByLabelAndParent throw.
        final List<String> labels = Arrays.asList(fullDomainName.split("\\."));
        Collections.reverse(labels);

        final DnsDomain root = RootDomain();
        DnsDomain last = root;
        // i is the 1-based position in the reversed list. It equals labels.size() only for the
        // last, leftmost label.
        int i = 1;
        for (final String label : labels) {
            final DnsDomain subDomain = getByLabelAndParent(label, last);

            if (subDomain == null) {
                System.out.println("Creating '" + label + "' (" + i + ") in system domain '" + fullDomainName + "' below '" + last + "'");

                // In the example only "mail" (i == 3) takes the caller's type and registration
                // type. A missing "com" or "example" becomes a System_Internal, Internal node.
                // Every new node gets the same owners.
                if (i == labels.size()) {
                    // create the new sub domain:
                    last = new DnsDomain(label, last, type, registrationType, owningOrgUnit, ownerUserAccount);
                } else {
                    last = new DnsDomain(label, last, DomainType.System_Internal, DomainRegistrationType.Internal, owningOrgUnit, ownerUserAccount);
                }
            } else {
                last = subDomain;
            }
            i++;
        }

        // Returns the leaf. Newly created nodes are not stored here; addDomain does that.
        return last;
    }

    /**
     * Walks the same lowercased labels as createDomain but only reads; the one thing it can create
     * is the root, through RootDomain. It returns null at the first missing label. An empty name
     * throws NullPointerException, not IllegalArgumentException.
     */
    public DnsDomain getByFullName(String fullDomainName) {
        if (StrUtil.isEmpty(fullDomainName)) {
            throw new NullPointerException("fullDomainName is null or empty");
        }
        fullDomainName = fullDomainName.toLowerCase();
        final String[] labels = fullDomainName.split("\\.");

        final DnsDomain root = RootDomain();
        DnsDomain last = root;
        // labels are resolved from the top-level domain downwards
        for (int i = labels.length - 1; i >= 0; i--) {
            final String label = labels[i];
            final DnsDomain subDomain = getByLabelAndParent(label, last);
            if (subDomain == null) {
                return null; // the domain does not exist.
            } else {
                 last = subDomain;
            }
        }
        return last;
    }

    /**
     * Takes the name from the site settings and calls addDomain unconditionally. Because addDomain
     * reuses existing labels, repeated calls return the stored domain rather than adding new
     * nodes. Anything newly created is owned by the root company and the root user.
     */
    public synchronized DnsDomain DefaultSharedDomain() {
        final String defaultSharedDomainName = SiteConfig.Settings.getDefaultSharedDomainName();
        DnsDomain m_defaultSharedDomain = getByFullName(defaultSharedDomainName);

        m_defaultSharedDomain = addDomain(
                defaultSharedDomainName,
                DomainType.System_PublicShared,
                DomainRegistrationType.Internal,
                this.ParentFacade.OrgUnits().RootCompany(),
                this.ParentFacade.UserAccounts().RootUser());

        return m_defaultSharedDomain;
    }

    public List<DnsDomain> getPublicSharedDomains() {
        return super.getWhere(
                "(domainType == p1) ",
                new String[] {"DomainType p1"},
                new Object[] { DomainType.System_PublicShared});
    }

    @Override
    public List<DnsDomain> getAll() {
        return super.getAll();
    }

    public List<DnsDomain> getForUserAccount(final UserAccount account) {
        VNC.AssertNotNull(account, "account");

        return super.getWhere(
                "(ownerAccount == p1) ",
                new String[] {"UserAccount p1"},
                new Object[] { account });

    }

    public List<DnsDomain> getForOrgUnit(final OrgUnit orgUnit) {
        VNC.AssertNotNull(orgUnit, "orgUnit");

        return super.getWhere(
                "(ownerOrgUnit == p1) ",
                new String[] {"OrgUnit p1"},
                new Object[] { orgUnit });
    }

    /**
     * Each element is rebuilt from its full name through addDomain. The returned list, in input
     * order, holds the objects that addDomain returns, which need not be the instances passed in.
     */
    @Override
    public Collection<DnsDomain> save(final Collection<DnsDomain> objects) {
        final List<DnsDomain> result = new ArrayList<DnsDomain>();
        for (final DnsDomain d : objects) {
            result.add(addDomain(d.getFullName(), d.getDomainType(), d.getRegistrationType(), d.getOwnerOrgUnit(), d.getOwnerAccount())) ;
        }
        return result;
    }

    @Override
    public DnsDomain save(final DnsDomain domain) {
        // Rebuilds the domain from its full name, so missing ancestors are created just as in
        // addDomain.
        return addDomain(domain.getFullName(), domain.getDomainType(), domain.getRegistrationType(), domain.getOwnerOrgUnit(), domain.getOwnerAccount());
    }

    @Override
    protected void delete(final DnsDomain domain) {
        // Deletes depth-first: every subdomain is fully removed before this domain's Zimbra
        // domain, addresses and record are touched.
        VNC.AssertNotNull(domain, "domain");

        // Descend into all subordinates and delete them, too:
        final List<DnsDomain> subDomains = getByParent(domain);
        for (final DnsDomain subDomain : subDomains) {
            final String subDomainName = subDomain.getFullName();
            debug("delete(" + domain + ") recursing to sub domain " + subDomainName);
            delete(subDomain); // recurse
            debug("delete(" + domain + ") back from recursing to sub domain " + subDomainName);
        }

        // delete current domain
        final String message = "Removing domain '" + domain + "'";
        info(message);
        this.ParentFacade.AuditLog.log(message);

        // The Zimbra domain is deleted only when the facade reports Zimbra is configured;
        // otherwise the skip is just logged.
        if (ParentFacade.HasZimbra) {
            this.ParentFacade.getZimbra().admin_deleteDomain(domain);
        } else {
            Log.info("DnsDomainGetter", "Zimbra not configured. Not trying to delete domain '" + domain + "'");
        }
        // remove the e-mail addresses that belong to this domain
        final List<EMailAddress> addresses = this.ParentFacade.EMailAddresses.getByDomain(domain);
        for (final EMailAddress a : addresses) {
            ParentFacade.EMailAddresses.delete(a);
        }

        super.delete(domain);
    }
}
