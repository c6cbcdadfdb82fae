/*
 * Checks that AXFPath turns a path string or URI into percent-decoded elements and refuses a list
 * that holds an empty element.
 */
package biz.evvimex.middleware.core.axf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.Arrays;

import org.junit.Test;

import biz.evvimex.common.exceptions.InvalidArgumentException;

public class AXFPathTest {
	@Test
	public void pathsSplitIntoDecodedElements() {
		final AXFPath path = new AXFPath("//localhost/contacts//a%20b+c/");
		// Doubled and trailing slashes add no element. Both %20 and + decode to a space, so
		// "a%20b+c" becomes "a b c". toString rejoins the elements with single slashes.
		assertEquals(Arrays.asList("localhost", "contacts", "a b c"), path);
		assertEquals("/localhost/contacts/a b c", path.toString());
		// an encoded slash stays inside its element
		assertEquals(Arrays.asList("mail", "in/out"), new AXFPath(URI.create("/mail/in%2Fout")));
		assertTrue(new AXFPath("/").isEmpty());
		assertEquals("/", new AXFPath("").toString());
	}

	@Test(expected = InvalidArgumentException.class)
	public void emptyElementsAreRejected() {
		new AXFPath(Arrays.asList("mail", ""));
	}
}
