/*
 * Checks the VNC helpers. E-mail addresses are unified or refused, phone numbers are reduced to
 * digits, and the tryParse family answers null or a default instead of throwing. EMailParts
 * escapes placeholder values only in its HTML text.
 */
package biz.evvimex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import biz.evvimex.common.exceptions.InvalidArgumentException;

public class VNCTest {
	@Test
	public void emailAddressIsUnifiedOrRejected() {
		// Only the domain is lower-cased; the local part keeps its case.
		assertEquals("Max.Muster@example.com", VNC.assertAndUnifyEMailAddress("Max.Muster@Example.COM"));
		for (final String bad : new String[] { "", "no-at-sign", "a@b@c", " @example.com" }) {
			try {
				VNC.assertAndUnifyEMailAddress(bad);
				fail("accepted " + bad);
			} catch (final InvalidArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void phoneNumberIsNormalizedOrRejected() {
		// The plus sign, spaces and dashes are dropped, leaving 41791234567; letters make the
		// number invalid instead.
		assertEquals("41791234567", VNC.assertAndNormalizePhoneNumber("+41 79-123 45 67"));
		try {
			VNC.assertAndNormalizePhoneNumber("079 CALL ME");
			fail();
		} catch (final InvalidArgumentException e) {
			// expected
		}
	}

	@Test
	public void tryParseAnswersNullOnBadInput() {
		assertNull(VNC.tryParseInt("12x"));
		assertNull(VNC.tryParseLong(""));
		assertNull(VNC.tryParseBool(null));
		assertEquals(7, VNC.tryParseIntOrDefault("seven", 7));
		// 5000000000 is beyond the int range, so this shows the long parse keeps the full value.
		assertEquals(Long.valueOf(5000000000L), VNC.tryParseLong("5000000000"));
	}

	@Test
	public void emailPartsReplaceEscapesHtmlOnly() {
		final EMailParts parts = new EMailParts("Hi %NAME%", "<p>%NAME%</p>", "%NAME%", null, null);
		parts.replaceInAllTexts("%NAME%", "A&B");
		assertEquals("Hi A&B", parts.Subject);
		// "A&B" is escaped to A&amp;B only in Index_html; Subject and Index_txt keep it raw. An
		// empty text part is refused with a message naming index_txt.
		assertEquals("<p>A&amp;B</p>", parts.Index_html);
		assertEquals("A&B", parts.Index_txt);
		try {
			new EMailParts("subject", null, "", null, null);
			fail();
		} catch (final InvalidArgumentException e) {
			assertTrue(e.getMessage().contains("index_txt"));
		}
	}
}
