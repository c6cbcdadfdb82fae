/*
 * Checks the DNS helper against live lookups, both whether a domain resolves and which MX hosts it
 * reports, so the results depend on the network and on the current records.
 */
package biz.evvimex.middleware.api.testing;

import biz.evvimex.middleware.core.common.DNSHelper;

import org.junit.Assert;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DnsHelperTests
{
	private void assertDomainExists(String domain, boolean expected)
	{
		// Both sides are boxed so that the Object overload of assertEquals, which takes a message,
		// is used.
		Assert.assertEquals("domainExists(" + domain + ")",
				(Boolean) DNSHelper.domainExists(domain), (Boolean) expected);
	}

	private void assertMXRecords(String domain, String... expected)
	{
		Object[] lookup = DNSHelper.lookupMXHosts(domain).toArray();
		// Order and trailing dots matter: the hosts are compared element by element as fully
		// qualified names.
		Assert.assertArrayEquals("lookupMXHosts(" + domain + ")", lookup, expected);
	}

	@Test
	public void domainExists()
	{
		assertDomainExists("company.example", true);
		assertDomainExists("company-missing.example", false);
	}

	@Test
	public void lookupMXHosts()
	{
		assertMXRecords("company.example", "mail.company.example.");
		assertMXRecords("gmail.com",
				"gmail-smtp-in.l.google.com.",
				"alt1.gmail-smtp-in.l.google.com.",
				"alt2.gmail-smtp-in.l.google.com.",
				"alt3.gmail-smtp-in.l.google.com.",
				"alt4.gmail-smtp-in.l.google.com."
				);
	}
}
