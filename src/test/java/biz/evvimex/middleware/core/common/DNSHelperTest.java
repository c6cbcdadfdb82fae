/*
 * Checks that domainExists, lookupMXHosts and getRegisteredDomain each throw
 * InvalidArgumentException for both null and an empty name.
 */
package biz.evvimex.middleware.core.common;

import static org.junit.Assert.fail;

import org.junit.Test;

import biz.evvimex.common.exceptions.InvalidArgumentException;

public class DNSHelperTest {
	@Test
	public void emptyNamesAreRejectedBeforeAnyLookup() {
		for (final String name : new String[] { null, "" }) {
			try {
				DNSHelper.domainExists(name);
				// fail throws an AssertionError, which the catch below does not take, so a call
				// that returns normally fails the test.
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
