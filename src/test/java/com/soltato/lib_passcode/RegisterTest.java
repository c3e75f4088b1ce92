/*
 * Covers registration on the normal screen and the square screens, the refusals for empty, short,
 * mismatched and long entries, and deletion. getPassCodeState gives 101 while no passcode is
 * stored and 102 once one is. The normal screen takes its first entry without a click on the first
 * field, while the square screens take each entry as their boxes fill and then ask for it again.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class RegisterTest extends PasscodeTestBase {

	@Test
	public void registersOnTheNormalScreen() throws Exception {
		Passcode_Auth auth = auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 5, 30, 4, 8);
		assertEquals(101, auth.getPassCodeState());
		auth.registerPassCode();
		Activity screen = start();

		type(screen, "ab12");
		click(screen, "edit_pw_second");
		type(screen, "ab12");
		click(screen, "btn_confirm");

		assertEquals("[register true null]", results.toString());
		assertEquals(102, auth.getPassCodeState());
		assertEquals(hash("ab12"), prefs().getString("PASSKEY", null));
	}

	@Test
	public void refusesEmptyShortLongAndMismatchedEntries() throws Exception {
		Passcode_Auth auth = auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 5, 30, 4, 8);
		auth.registerPassCode();
		Activity screen = start();

		// Confirming with nothing typed shows pc_m_empty. settle() lets the screen put its message
		// back before the next entry.
		click(screen, "btn_confirm");
		assertEquals(string(screen, "pc_m_empty"), text(screen, "tv_explain"));
		settle();

		// "123" is one character under the minimum of 4.
		type(screen, "123");
		click(screen, "edit_pw_second");
		type(screen, "123");
		click(screen, "btn_confirm");
		assertEquals(string(screen, "pc_m_short"), text(screen, "tv_explain"));
		settle();

		click(screen, "edit_pw_first");
		type(screen, "1234");
		click(screen, "edit_pw_second");
		type(screen, "1235");
		click(screen, "btn_confirm");
		assertEquals(string(screen, "pc_m_mismatch"), text(screen, "tv_explain"));
		settle();
		// A mismatch empties the first field. The typing below then goes into it with no click on
		// edit_pw_first.
		assertEquals("", text(screen, "edit_pw_first"));

		type(screen, "123456");
		click(screen, "edit_pw_second");
		type(screen, "123456");
		auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 5, 30, 4, 5); // the limits are shared by every instance
		// The six characters were typed while the maximum was 8. Only the confirm checks the new
		// maximum of 5, so the entry is refused as long.
		click(screen, "btn_confirm");
		assertEquals(string(screen, "pc_m_long"), text(screen, "tv_explain"));

		assertTrue(results.isEmpty());
		assertFalse(prefs().contains("PASSKEY"));
	}

	@Test
	public void registersOnTheFourBoxSquareScreen() throws Exception {
		registerOnSquare(Passcode_Auth.FIDO_PASSCODE_PIN4, "1234");
	}

	@Test
	public void registersOnTheSixBoxSquareScreen() throws Exception {
		registerOnSquare(Passcode_Auth.FIDO_PASSCODE_PIN6, "135790");
	}

	private void registerOnSquare(int uiType, String passcode) throws Exception {
		Passcode_Auth auth = auth(uiType, 5, 30, 4, 8);
		auth.registerPassCode();
		Activity screen = start();

		type(screen, passcode);
		assertEquals(string(screen, "pc_m_hint_reinput"), text(screen, "tv_explain"));
		assertTrue(results.isEmpty());
		type(screen, passcode);

		assertEquals("[register true null]", results.toString());
		assertEquals(102, auth.getPassCodeState());
		assertEquals(hash(passcode), prefs().getString("PASSKEY", null));
		// After a successful registration the square screen finishes itself.
		assertTrue(screen.isFinishing());
	}

	@Test
	public void deleteClearsThePasscodeAndTheRetryAndLockState() throws Exception {
		Passcode_Auth auth = auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 5, 30, 4, 8);
		storePasscode("1234");
		// A stored passcode with lock state still gives 102.
		prefs().edit().putBoolean("passlockflag", true).putInt("passretrycount", 5).putLong("passlocktime", 1L).commit();
		assertEquals(102, auth.getPassCodeState());

		auth.deletePassCode();

		assertEquals(101, auth.getPassCodeState());
		// The defaults read here are true and -1, so these asserts pass only if delete wrote false
		// and 0. The 101 above shows "PASSKEY" is gone.
		assertFalse(prefs().getBoolean("passlockflag", true));
		assertEquals(0, prefs().getInt("passretrycount", -1));
	}
}
