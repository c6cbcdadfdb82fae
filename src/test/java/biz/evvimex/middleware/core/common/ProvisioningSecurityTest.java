/*
 * Checks that decrypt restores what encrypt produced, including non-ASCII text. Also checks that
 * null input, or a string encrypt did not make, gives null instead of an exception.
 */
package biz.evvimex.middleware.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProvisioningSecurityTest {
	@Test
	public void passwordsRoundTrip() {
		final String encrypted = ProvisioningSecurity.encrypt("Pässwort:42");
		assertFalse(encrypted.contains("42"));
		assertEquals("Pässwort:42", ProvisioningSecurity.decrypt(encrypted));
	}

	@Test
	public void nullAndForeignValuesGiveNull() {
		assertNull(ProvisioningSecurity.encrypt(null));
		assertNull(ProvisioningSecurity.decrypt(null));
		assertNull(ProvisioningSecurity.decrypt("not encrypted"));
	}
}
