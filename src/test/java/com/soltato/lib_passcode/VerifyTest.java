/*
 * Covers verification against a stored "1234" on both screen kinds. A right entry reports success
 * and finishes the screen. A wrong one counts a retry. Using up the retries locks the screen for
 * the lock length, with a countdown that unlocks it, and the next lock doubles in length. Reaching
 * the maximum lock count, or finding changed lock settings while retries are pending, ends the
 * flow with a reason.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.soltato.lib_passcode.ui.Passcode_UI;
import com.soltato.lib_passcode.ui.Passcode_UI_Square;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VerifyTest extends PasscodeTestBase {

	/** Types a passcode and submits it: the square screen submits by itself when its boxes are full. */
	private void enter(Activity screen, String passcode) {
		type(screen, passcode);
		if (screen instanceof Passcode_UI) {
			// The normal screen needs the confirm click, and then an idle so the work it posts
			// runs before the asserts.
			click(screen, "btn_confirm");
			idle();
		}
	}

	private Activity verify(int uiType, int retry, int lockSeconds) throws Exception {
		storePasscode("1234");
		// With both length limits at 4, the square screen submits each entry after four keys.
		auth(uiType, retry, lockSeconds, 4, 4).verifyPassCode();
		return start();
	}

	@Test
	public void verifiesTheRightPasscodeOnBothScreens() throws Exception {
		Activity normal = verify(Passcode_Auth.FIDO_PASSCODE_NORMAL, 3, 30);
		enter(normal, "1234");
		Activity square = verify(Passcode_Auth.FIDO_PASSCODE_PIN4, 3, 30);
		enter(square, "1234");

		assertEquals("[verify true null, verify true null]", results.toString());
		assertTrue(normal.isFinishing());
		assertTrue(square.isFinishing());
	}

	@Test
	public void wrongPasscodeCountsARetryOnBothScreens() throws Exception {
		for (int uiType : BOTH_SCREENS) {
			// Clearing the preferences keeps the previous loop's retry count from carrying over.
			prefs().edit().clear().commit();
			Activity screen = verify(uiType, 3, 30);
			enter(screen, "4321");

			assertEquals(string(screen, "pc_m_fail", 1, 3), text(screen, "tv_explain"));
			assertEquals(1, prefs().getInt("passretrycount", 0));
			assertFalse(prefs().getBoolean("passlockflag", false));
			assertTrue(results.isEmpty());
		}
	}

	@Test
	public void normalScreenLocksCountsDownUnlocksAndDoublesTheLock() throws Exception {
		// With a retry count of 1, the first wrong entry locks the screen.
		locksCountsDownUnlocksAndDoubles(verify(Passcode_Auth.FIDO_PASSCODE_NORMAL, 1, 30), "pc_m_verify");
	}

	@Test
	public void squareScreenLocksCountsDownUnlocksAndDoublesTheLock() throws Exception {
		locksCountsDownUnlocksAndDoubles(verify(Passcode_Auth.FIDO_PASSCODE_PIN4, 1, 30), "pc_m_hint_verify");
	}

	private void locksCountsDownUnlocksAndDoubles(Activity screen, String hint) {
		enter(screen, "4321");
		assertTrue(prefs().getBoolean("passlockflag", false));
		assertEquals(string(screen, "pc_m_lock", 30), text(screen, "tv_explain"));
		// Moving the stored lock time 5 seconds back makes the next countdown tick show 30 - 5 =
		// 25. This shows the remaining time comes from the stored time and the clock.
		prefs().edit().putLong("passlocktime", System.currentTimeMillis() - 5000).commit();
		settle();
		assertEquals(string(screen, "pc_m_lock", 25), text(screen, "tv_explain"));

		// 31 seconds back is past the 30-second lock, so the tick clears the lock flag and
		// restores the screen's hint.
		prefs().edit().putLong("passlocktime", System.currentTimeMillis() - 31000).commit();
		settle();
		assertFalse(prefs().getBoolean("passlockflag", false));
		assertEquals(string(screen, hint), text(screen, "tv_explain"));

		enter(screen, "4321");
		assertEquals(2, prefs().getInt("passretrycount", 0));
		// The retry count reaches 2 and the second lock lasts 60 seconds, double the 30 given.
		assertEquals(string(screen, "pc_m_lock", 60), text(screen, "tv_explain"));
		assertTrue(results.isEmpty());
	}

	@Test
	public void maxLockCountEndsTheFlowOnBothScreens() throws Exception {
		for (int uiType : BOTH_SCREENS) {
			prefs().edit().clear().commit();
			results.clear();
			Passcode_Auth auth = auth(uiType, 1, 30, 4, 4);
			// With a maximum lock count of 1, the first lock ends verification with MAX_COUNT_OVER
			// and finishes the screen.
			auth.setPasscodeMaxLockCount(1);
			storePasscode("1234");
			auth.verifyPassCode();
			Activity screen = start();
			enter(screen, "4321");

			assertEquals("[verify false MAX_COUNT_OVER]", results.toString());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void changedLockSettingsWithRetriesPendingEndTheFlowOnBothScreens() throws Exception {
		for (Class<? extends Activity> screen : new Class[] {Passcode_UI.class, Passcode_UI_Square.class}) {
			// The stored count of 1 retry was recorded under a retry setting of 3, while this auth
			// asks for 5. Creating the screen alone reports IGNORE_MAX_LOCK_COUNT_SET.
			prefs().edit().putInt("passretrycount", 1).putInt("passretrycountConf", 3).commit();
			storePasscode("1234");
			auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 5, 30, 4, 4).verifyPassCode();
			// Each screen class is built directly with the same normal-type Intent, and only
			// create and destroy run.
			Robolectric.buildActivity(screen, parcelled()).create().destroy();
		}
		assertEquals("[verify false IGNORE_MAX_LOCK_COUNT_SET, verify false IGNORE_MAX_LOCK_COUNT_SET]", results.toString());
	}
}
