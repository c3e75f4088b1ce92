/*
 * Runs the passcode change flow from a stored "1234" on the normal screen and the four-box square
 * screen. A right old passcode with a matching new one stores the new hash and reports success. A
 * wrong old passcode counts a retry and changes nothing. With the before-verification block set, a
 * new passcode equal to the old one is refused. Both screens read the same preferences, so a retry
 * counted on one screen still counts on the next.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class ChangeTest extends PasscodeTestBase {

	private Activity change(int uiType, boolean beforeVerificationBlock) throws Exception {
		storePasscode("1234");
		// Minimum and maximum length are both 4, so every passcode here has four characters and
		// the square screen takes each entry as soon as its boxes fill.
		Passcode_Auth auth = auth(uiType, 3, 30, 4, 4);
		auth.setBeforeVerficationBlock(beforeVerificationBlock);
		auth.changePassCode();
		return start();
	}

	/** The normal screen: the old passcode, then the new one twice, then the confirm button. */
	private static void enterOnNormal(Activity screen, String old, String passcode) {
		type(screen, old);
		click(screen, "edit_pw_first");
		type(screen, passcode);
		click(screen, "edit_pw_second");
		type(screen, passcode);
		click(screen, "btn_confirm");
	}

	@Test
	public void changesOnBothScreens() throws Exception {
		enterOnNormal(change(Passcode_Auth.FIDO_PASSCODE_NORMAL, false), "1234", "5678");
		assertEquals("[verify true null]", results.toString());
		assertEquals(hash("5678"), prefs().getString("PASSKEY", null));

		Activity square = change(Passcode_Auth.FIDO_PASSCODE_PIN4, false);
		// There is no confirm click on the square screen. The old passcode, the new one and its
		// repeat are each taken after four keys, and the reinput hint shows between the last two.
		type(square, "1234");
		type(square, "9753");
		assertEquals(string(square, "pc_m_hint_reinput"), text(square, "tv_explain"));
		type(square, "9753");
		assertEquals("[verify true null, verify true null]", results.toString());
		assertEquals(hash("9753"), prefs().getString("PASSKEY", null));
	}

	@Test
	public void wrongOldPasscodeCountsARetryOnBothScreens() throws Exception {
		Activity normal = change(Passcode_Auth.FIDO_PASSCODE_NORMAL, false);
		enterOnNormal(normal, "4321", "5678");
		assertEquals(string(normal, "pc_m_fail", 1, 3), text(normal, "tv_explain"));

		Activity square = change(Passcode_Auth.FIDO_PASSCODE_PIN4, false);
		type(square, "4321");
		// This shows 2 of 3, not 1, because the normal screen's failure above is still stored
		// under "passretrycount".
		assertEquals(string(square, "pc_m_fail", 2, 3), text(square, "tv_explain"));

		assertEquals(2, prefs().getInt("passretrycount", 0));
		assertEquals(hash("1234"), prefs().getString("PASSKEY", null));
		assertTrue(results.isEmpty());
	}

	@Test
	public void beforeVerificationBlockRefusesTheOldPasscodeOnBothScreens() throws Exception {
		Activity normal = change(Passcode_Auth.FIDO_PASSCODE_NORMAL, true);
		// The old passcode is right, but the new one is the same "1234", so the screen shows
		// pc_m_beforelock and the stored hash stays.
		enterOnNormal(normal, "1234", "1234");
		assertEquals(string(normal, "pc_m_beforelock"), text(normal, "tv_explain"));

		Activity square = change(Passcode_Auth.FIDO_PASSCODE_PIN4, true);
		type(square, "1234");
		type(square, "1234");
		type(square, "1234");
		assertEquals(string(square, "pc_m_beforelock"), text(square, "tv_explain"));

		assertEquals(hash("1234"), prefs().getString("PASSKEY", null));
		assertTrue(results.isEmpty());
	}
}
