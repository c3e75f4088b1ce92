/*
 * Covers each way of leaving a screen before it finishes: the cancel button, the back key, the
 * square screen's step-back controls, the re-register button and the Activity pausing. Each way
 * must end with a failed result and the expected reason through the callback. The results list
 * spans the whole test, so later asserts also see the entries that earlier steps added.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;

public class LeaveTest extends PasscodeTestBase {
	/**
	 * Only a key-down is sent, straight to the Activity's onKeyDown, with no key-up and no
	 * dispatch through the window.
	 */
	private static void back(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void cancelButtonAndBackKeyLeaveTheNormalScreen() throws Exception {
		auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 3, 30, 4, 8).registerPassCode();
		Activity register = start();
		click(register, "btn_cancel");
		assertTrue(register.isFinishing());

		storePasscode("1234");
		auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 3, 30, 4, 8).verifyPassCode();
		Activity verify = start();
		back(verify);
		// After the first back, the list holds only the earlier register cancel. USER_CANCEL for
		// the verify screen appears only after the second back.
		assertEquals("[register false null]", results.toString());
		back(verify);
		assertEquals("[register false null, verify false USER_CANCEL]", results.toString());
	}

	@Test
	public void squareScreenStepsBackToTheFirstEntryThenLeaves() throws Exception {
		auth(Passcode_Auth.FIDO_PASSCODE_PIN4, 3, 30, 4, 8).registerPassCode();
		Activity screen = start();
		String first = string(screen, "pc_m_hint_input");

		// After a first entry, the back key, btn_back and btn_cancel each return to the
		// first-entry hint instead of leaving. Only a cancel made at the first entry ends the
		// flow, with "register false null".
		type(screen, "1357");
		back(screen);
		assertEquals(first, text(screen, "tv_explain"));
		type(screen, "1357");
		assertEquals(View.VISIBLE, view(screen, "btn_back").getVisibility());
		click(screen, "btn_back");
		assertEquals(first, text(screen, "tv_explain"));
		type(screen, "1357");
		click(screen, "btn_cancel");
		assertEquals(first, text(screen, "tv_explain"));
		assertTrue(results.isEmpty());

		click(screen, "btn_cancel");
		assertEquals("[register false null]", results.toString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void reRegisterButtonEndsTheFlowWithResetCallbackOnBothScreens() throws Exception {
		storePasscode("1234");
		for (int uiType : BOTH_SCREENS) {
			Passcode_Auth auth = auth(uiType, 3, 30, 4, 8);
			// Enabling the reset callback makes btn_reregist visible. Its click ends verification
			// with SELECT_RESET_CALLBACK instead of a cancel.
			auth.setResetCallbackEnable(true);
			auth.verifyPassCode();
			Activity screen = start();
			assertEquals(View.VISIBLE, view(screen, "btn_reregist").getVisibility());
			click(screen, "btn_reregist");
		}
		assertEquals("[verify false SELECT_RESET_CALLBACK, verify false SELECT_RESET_CALLBACK]", results.toString());
	}

	@Test
	public void leavingTheScreenCancelsOnBothScreens() throws Exception {
		for (int uiType : BOTH_SCREENS) {
			auth(uiType, 3, 30, 4, 8).registerPassCode();
			start();
			// Pausing a registration screen reports "register false null". Pausing a verify screen
			// reports USER_CANCEL and finishes it, as the final list shows in start order.
			controller.pause();
		}
		storePasscode("1234");
		for (int uiType : BOTH_SCREENS) {
			auth(uiType, 3, 30, 4, 8).verifyPassCode();
			start();
			controller.pause();
			assertTrue(controller.get().isFinishing());
		}
		assertEquals("[register false null, register false null, verify false USER_CANCEL, verify false USER_CANCEL]", results.toString());
	}
}
