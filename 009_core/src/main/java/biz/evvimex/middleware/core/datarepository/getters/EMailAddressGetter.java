/*
 * Looks up and stores email addresses, each a local part attached to a DnsDomain with an owning
 * account. Lookups go by local part and domain, by domain alone, or by owner; the multi-owner form
 * groups its results per account. The save and delete overrides only forward to the base
 * repository. delete is declared public so that DnsDomainGetter can clear a domain's addresses.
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

/**
 * Provides access to the EMailAddress objects.
 */
public class EMailAddressGetter extends TypedKeyedRepository<EMailAddress, Integer> {

	// region member vars

	// endregion


	// region constructors

	public EMailAddressGetter(DirectoryData data) {
		super(EMailAddress.class, data);
	}

	// endregion


	// region getters
	
	public EMailAddress getByLocalPartAndDomain(String localPart, DnsDomain domain) {
		if (StrUtil.isEmpty(localPart)) throw new java.lang.IllegalArgumentException("localPart is null or empty.");
		
		List<EMailAddress> matching = super.getWhere("(localPart == p1) && (domain == p2)", new String[] { "String p1, DnsDomain p2" }, new Object[] { localPart, domain});
		// No match yields null. If the same local part appears more than once, a warning goes to
		// stderr and the first match is returned.
		switch (matching.size())
		{
			case 0:
				return null;
			case 1:
				return matching.get(0);
			default:
				System.err.println("WARNING: multiple Domains with localPart='" + localPart + "' exist below " + domain);
				return matching.get(0);
		}
	}

	public List<EMailAddress> getByDomain(DnsDomain d) {
		return super.getWhere("(domain == p1)", "DnsDomain p1", d);
	}
	
	public List<EMailAddress> getForUserAccount(UserAccount account) {
		VNC.AssertNotNull(account, "account");
		return super.getWhere("(ownerAccount == p1)", "UserAccount p1", account);
	}

	public Map<UserAccount, List<EMailAddress>> getForUserAccounts(Collection<UserAccount> accounts) {
		VNC.AssertNotNull(accounts, "accounts");
		// One query fetches the addresses of all the given owners. VNC.groupBy then keys them by
		// getOwnerAccount, so each map value is that owner's list.
		return VNC.groupBy(new QueryBuilder().addOwnerAccounts(accounts).selectToList(), new VNC.Func1<UserAccount, EMailAddress>() {
			@Override
			public UserAccount method(EMailAddress arg) {
				return arg.getOwnerAccount();
			}
		});
	}


	// endregion


	// region utilities

	// endregion


	// region private methods

	@Override
	public EMailAddress save(EMailAddress emailAddress) {
		return super.save(emailAddress);
	}
	
	@Override
	public void delete(EMailAddress emailAddress) {
		super.delete(emailAddress);
	}

	// endregion


	// region private classes

	private class QueryBuilder extends TypedRepository<EMailAddress>.BaseQueryBuilder {


		public QueryBuilder addOwnerAccounts(Collection<UserAccount> accounts) {
			// The owners are passed as an array of match values for the ownerAccount field.
			addMatchValues("ownerAccount", "==", accounts.toArray());
			return this;
		}
	}

	// endregion

}
