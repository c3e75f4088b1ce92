/*
 * Drives the lockout countdown for Passcode_UI as a one-second self-rescheduling tick. Each tick
 * reads the lock flag, retry count and lock start time from ui.prefs. It then either ends the lock
 * and reopens the keypad, reports MAX_COUNT_OVER and finishes when the lock count limit is
 * reached, or shows the remaining seconds.
 */
package com.soltato.lib_passcode.ui;

import android.os.Handler;
import android.os.Message;

import com.soltato.lib_passcode.Passcode_Auth;
import com.soltato.lib_passcode.util.PasscodeResult;

/**
 * PasscodeLockTimerHandler Class - 패스코드 잠금 타이머 제어
 *
 */
final class PasscodeLockTimerHandler extends Handler {
	private Passcode_UI ui;
	
	PasscodeLockTimerHandler (Passcode_UI ui) {
		this.ui = ui;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Queued before any checks, so each path that stops the countdown clears what-0 messages
		// after this.
		sendEmptyMessageDelayed(0, 1000);

		if (ui.prefs.getBoolean("passlockflag", false) == false) {
			ui.confirmButton.setBackgroundResource(PasscodePolicy.getDrawableResource(ui, "btn_confirm_selector"));
			ui.handler.removeMessages(0);
			return;
		} 

		if (ui.pendingCount == 0) {
			if (ui.keypad != null && ui.keypad.isKeyboardOpen()) {
				ui.keypad.closeKeypad();
				ui.adjustScrollHeight(false);
			}
		} 

		ui.confirmButton.setBackgroundResource(PasscodePolicy.getDrawableResource(ui, "btn_confirm"));

		int count = ui.prefs.getInt("passretrycount", 0);
		int power = count - Passcode_Auth.mRetryCountConf;
		// Lock time doubles per retry beyond mRetryCountConf: with a base of 30 and a limit of 5,
		// count 7 gives 30 × 2^2 = 120 seconds; a count below the limit makes the power negative
		// and the int cast yields 0.
		int lockTime = Passcode_Auth.mPassLockTimeConf * (int) Math.pow(2, power);

		long prefTime = ui.prefs.getLong("passlocktime", 0);
		int elapsed = ui.getElapsedSecond(prefTime);

		if (elapsed >= lockTime) {
			// lock time finish
			ui.confirmButton.setBackgroundResource(PasscodePolicy.getDrawableResource(ui, "btn_confirm_selector"));
			
			ui.explainText.setText(ui.defaultMessage);
			ui.explainText.invalidate();

			ui.prefsEditor.putBoolean("passlockflag", false);
			ui.prefsEditor.commit();
			
			if (ui.pendingCount == 0) {
				// passType 103 starts from the previous-password field; every other type starts
				// from the first field.
				if (ui.passType == 103) {
					ui.showKeypad("PrePWKey");
				} else {
					ui.showKeypad("FirstKey");
				}
			}

			ui.handler.removeMessages(0);
			return ;
		}

		int maxLockCount = ui.prefs.getInt("passmaxLockCount", 0);

		// Reached only while the lock is still running: with maxLockCount 3 and mRetryCountConf 5,
		// count 7 gives 7 - 5 + 1 = 3 and blocks.
		if (maxLockCount > 0 && maxLockCount <= count - Passcode_Auth.mRetryCountConf + 1) {
			// block user
			ui.handler.removeMessages(0);

			Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.MAX_COUNT_OVER);
			ui.finishPasscode();
			return ;
		}

		ui.hideAllCursors();

		int remain = lockTime - ui.getElapsedSecond(ui.prefs.getLong("passlocktime", 0));

		ui.explainText.setText(
				String.format(
						ui.getResources().getString(PasscodePolicy.getStringResource(ui.context, "pc_m_lock"),
						remain))
				);
		
		ui.explainText.invalidate();
	}
}
