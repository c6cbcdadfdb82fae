package biz.evvimex.middleware.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import biz.evvimex.common.exceptions.InvalidArgumentException;

public class DNSHelperTest {
	@Test
	public void registeredDomainOfMailHosts() {
		assertEquals("example.co.uk", DNSHelper.getRegisteredDomain("mx1.mail.example.co.uk"));
		assertEquals("google.com", DNSHelper.getRegisteredDomain("ASPMX.L.GOOGLE.COM"));
		// a public suffix, a single label and IP literals have no registered domain
		assertNull(DNSHelper.getRegisteredDomain("co.uk"));
		assertNull(DNSHelper.getRegisteredDomain("localhost"));
		assertNull(DNSHelper.getRegisteredDomain("192.168.10.1"));
		assertNull(DNSHelper.getRegisteredDomain("[::1]"));
	}

	@Test
	public void emptyNamesAreRejectedBeforeAnyLookup() {
		for (final String name : new String[] { null, "" }) {
			try {
				DNSHelper.domainExists(name);
				fail("domainExists(" + name + ")");
			} catch (final InvalidArgumentException expected) {
			}
			try {
				DNSHelper.lookupMXHosts(name);
				fail("lookupMXHosts(" + name + ")");
			} catch (final InvalidArgumentException expected) {
			}
			try {
				DNSHelper.getRegisteredDomain(name);
				fail("getRegisteredDomain(" + name + ")");
			} catch (final InvalidArgumentException expected) {
			}
		}
	}
}
