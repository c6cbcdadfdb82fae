/*
 * Stores and looks up e-mail addresses, each identified by a local part within a DnsDomain and
 * optionally tied to an owning user account. Lookups run as filter queries through the base
 * repository. The private QueryBuilder adds a multi-value owner match, so the addresses of several
 * accounts come back from one query and are then grouped by owner.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import biz.evvimex.common.StrUtil;
import biz.evvimex.common.VNC;
import biz.evvimex.middleware.core.datarepository.DirectoryData;
import biz.evvimex.middleware.core.datarepository.TypedKeyedRepository;
import biz.evvimex.middleware.core.datarepository.TypedRepository;
import biz.evvimex.middleware.core.model.DnsDomain;
import biz.evvimex.middleware.core.model.EMailAddress;
import biz.evvimex.middleware.core.model.UserAccount;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EMailAddressGetter extends TypedKeyedRepository<EMailAddress, Integer> {
    private class QueryBuilder extends TypedRepository<EMailAddress>.BaseQueryBuilder {
        /**
         * Passes every element of accounts as a match value for ownerAccount with ==, in a single
         * condition.
         */
        public QueryBuilder addOwnerAccounts(final Collection<UserAccount> accounts) {
            addMatchValues("ownerAccount", "==", accounts.toArray());
            return this;
        }
    }

    public EMailAddressGetter(final DirectoryData parentFacade) {
        super(EMailAddress.class, parentFacade);
    }

    /**
     * Throws for an empty local part. The domain is not checked and goes straight into the query.
     * Returns null when nothing matches, and the first match after a stderr warning when several
     * share the local part and domain.
     */
    public EMailAddress getByLocalPartAndDomain(final String localPart, final DnsDomain parentDomain) {
        if (StrUtil.isEmpty(localPart)) {
            throw new IllegalArgumentException("localPart is null or empty.");
        }

        final List<EMailAddress> candidates = super.getWhere(
                "(localPart == p1) && (domain == p2)",
                new String[] {
                        "String p1, DnsDomain p2" },
                        new Object[] {
                        localPart,
                        parentDomain });
        if (candidates.size() < 1) {
            return null;
        }

        // if there were multiple candidates, we may complain:
        if (candidates.size() > 1) {
            System.err.println("WARNING: multiple Domains with localPart='" + localPart + "' exist below " + parentDomain);
        }
        return candidates.get(0);
    }

    /**
     * DnsDomainGetter.delete uses this to find the addresses it removes along with a domain.
     */
    public List<EMailAddress> getByDomain(final DnsDomain parentDomain) {
        return super.getWhere(
                "(domain == p1)",
                "DnsDomain p1",
                parentDomain);
    }

    public List<EMailAddress> getForUserAccount(final UserAccount account) {
        VNC.AssertNotNull(account, "account");

        return super.getWhere(
                "(ownerAccount == p1)",
                "UserAccount p1",
                account);
    }

    /**
     * Runs one query for all the accounts and groups the resulting addresses by each address's
     * owner. Accounts with no addresses contribute no rows to the query.
     */
    public Map<UserAccount, List<EMailAddress>> getForUserAccounts(final Collection<UserAccount> accounts) {
        VNC.AssertNotNull(accounts, "accounts");
        final Map<UserAccount, List<EMailAddress>> addresses = VNC.groupBy(
                new QueryBuilder().addOwnerAccounts(accounts).selectToList(),
                        new VNC.Func1<UserAccount, EMailAddress>() {
                            @Override
                            public UserAccount method(final EMailAddress address) {
                                return address.getOwnerAccount();
                            }
                        });

        return addresses;
    }

    @Override
    public EMailAddress save(final EMailAddress address) {
        return super.save(address);
    }

    /**
     * DnsDomainGetter.delete calls this once for each address of a domain being removed.
     */
    @Override
    public void delete(final EMailAddress object) {
        super.delete(object);
    }
}
