/*
 * Adds a nanoTime-named domain, given in upper case, to ownCloud's LDAP search lists and removes
 * it again. The base config and the users and groups base lists are checked after each step.
 */
package biz.evvimex.middleware.core.datarepository.getters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import biz.evvimex.middleware.core.datarepository.DirectoryData;

/** oc_domain_add and oc_domain_remove: the LDAP search bases in ownCloud's oc_appconfig (stubs/owncloud.sql). */
public class OCAppConfigGetterTest {
	@Test
	public void aDomainIsAddedToAndRemovedFromTheThreeSearchBases() {
		OCAppConfigGetter config = DirectoryData.SingletonInstance.OwnCloudAppConfig();
		String domain = "t" + System.nanoTime() + ".example.org";
		String before = config.getLDAPBaseConfig().getConfigvalue();

		config.addDomainToLDAPSearchLists(domain.toUpperCase());
		// The base value gains a new line holding the domain in lower case as dc parts, so
		// t1.example.org becomes dc=t1,dc=example,dc=org. The users and groups lists end with the
		// plain lower-case domain.
		assertEquals(before + "\ndc=" + domain.replace(".", ",dc="), config.getLDAPBaseConfig().getConfigvalue());
		assertEquals(domain, config.getLDAPUsersBaseDomains().get(config.getLDAPUsersBaseDomains().size() - 1));
		assertEquals(domain, config.getLDAPGroupsBaseDomains().get(config.getLDAPGroupsBaseDomains().size() - 1));

		config.removeDomainFromLDAPSearchLists(domain);
		// Removal restores the base value exactly as it was read before the add.
		assertEquals(before, config.getLDAPBaseConfig().getConfigvalue());
		assertFalse(config.getLDAPUsersBaseDomains().contains(domain));
		assertFalse(config.getLDAPGroupsBaseDomains().contains(domain));
	}
}
