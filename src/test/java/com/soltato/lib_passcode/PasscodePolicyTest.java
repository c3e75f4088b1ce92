/*
 * Unit tests of PasscodePolicy.findMatchingMessage that need no screen. Each check builds a
 * one-entry table from a rule name to "refused". The result is that message when the passcode
 * breaks the rule and null otherwise. A plain name matches anywhere inside the passcode ("902580"
 * holds "2580"), while KEY_ names match only the shape they describe.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soltato.lib_passcode.ui.PasscodePolicy;

import org.junit.Test;

import java.util.Hashtable;

public class PasscodePolicyTest {

	private static String match(String passcode, String name) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put(name, "refused");
		// The passcode goes in as raw bytes, and the lookup may zero that array, so each check
		// makes a new one.
		return new PasscodePolicy(passcode.getBytes()).findMatchingMessage(table);
	}

	@Test
	public void literalNamesMatchWhereTheyStandInThePasscode() {
		assertEquals("refused", match("902580", "2580"));
		assertNull(match("902581", "2580"));
	}

	@Test
	public void keyPatternsMatchTheirShapesOnly() {
		assertEquals("refused", match("7777", "KEY_EQUAL_CHARACTER"));
		assertNull(match("7778", "KEY_EQUAL_CHARACTER"));
		assertEquals("refused", match("1234", "KEY_ASCENDING_DESCENDING"));
		// Descending letters count too, as "fedc" steps down one letter at a time.
		assertEquals("refused", match("fedc", "KEY_ASCENDING_DESCENDING"));
		assertNull(match("1235", "KEY_ASCENDING_DESCENDING"));
		assertEquals("refused", match("121212", "KEY_2CHARACTER_REPEAT"));
		assertNull(match("121213", "KEY_2CHARACTER_REPEAT"));
		assertEquals("refused", match("112233", "KEY_2EQUAL_CHARACTER_REPEAT"));
		assertNull(match("112234", "KEY_2EQUAL_CHARACTER_REPEAT"));
		// A '#' is refused wherever it stands, while a mix of only letters and digits such as
		// "12a4" passes.
		assertEquals("refused", match("12#4", "KEY_NOT_NUMBER_ENGLISH"));
		assertEquals("refused", match("124#", "KEY_NOT_NUMBER_ENGLISH"));
		assertNull(match("12a4", "KEY_NOT_NUMBER_ENGLISH"));
	}

	@Test
	public void aLookupWipesThePasscodeButANullTableLeavesIt() {
		byte[] kept = "1234".getBytes();
		// A null table returns null at once and leaves the bytes as they were. Any table, even an
		// empty one, zeroes all four bytes.
		assertNull(new PasscodePolicy(kept).findMatchingMessage(null));
		assertArrayEquals("1234".getBytes(), kept);

		byte[] wiped = "1234".getBytes();
		new PasscodePolicy(wiped).findMatchingMessage(new Hashtable<String, String>());
		assertArrayEquals(new byte[4], wiped);
	}
}
