/*
 * Checks that ProvisioningSecurity round-trips non-ASCII text, that each call uses a new IV, that
 * a value in the former form still reads back, and that null and non-Base64 input give null.
 */
package biz.evvimex.middleware.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProvisioningSecurityTest {
	@Test
	public void passwordsRoundTrip() {
		final String encrypted = ProvisioningSecurity.encrypt("Pässwort:42");
		// The digits of the plain text must not show up in the Base64 output.
		assertFalse(encrypted.contains("42"));
		assertEquals("Pässwort:42", ProvisioningSecurity.decrypt(encrypted));
		assertNotEquals(encrypted, ProvisioningSecurity.encrypt("Pässwort:42")); // a new IV each time
		assertEquals("adminpass", ProvisioningSecurity.decrypt("bI8C+TJctcyntXtWJSdeLA==")); // stored in the former form
	}

	@Test
	public void nullAndForeignValuesGiveNull() {
		assertNull(ProvisioningSecurity.encrypt(null));
		assertNull(ProvisioningSecurity.decrypt(null));
		// The space is outside the Base64 alphabet, so decoding throws and decrypt logs it and
		// returns null.
		assertNull(ProvisioningSecurity.decrypt("not encrypted"));
	}
}
