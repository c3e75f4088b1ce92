/*
 * One-second self-rescheduling countdown for the square passcode screen, reading the same
 * preference keys as PasscodeLockTimerHandler. Each tick either clears the lock flag and calls
 * updateStep once the doubled lock time has passed, or reports MAX_COUNT_OVER and finishes the
 * activity when the lock count limit is hit. Otherwise it shows the remaining seconds.
 */
package com.soltato.lib_passcode.ui;

import android.os.Handler;
import android.os.Message;

import com.soltato.lib_passcode.Passcode_Auth;
import com.soltato.lib_passcode.util.PasscodeResult;

final class SquareLockTimerHandler extends Handler {
	
	private Passcode_UI_Square square;
	
	SquareLockTimerHandler(Passcode_UI_Square square) {
		this.square = square;
	}

	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		// Scheduled first, so the stop paths remove what-0 messages after this.
		sendEmptyMessageDelayed(0, 1000);

		if(!square.prefs.getBoolean("passlockflag", false)) {
			square.lockHandler.removeMessages(0);
			
			return;
		}

		if(square.pendingState == 0) {
			if(square.keypad!=null && square.keypad.isKeyboardOpen()){
				square.keypad.closeKeypad();
			}
		}

		int mRetryCount = square.prefs.getInt("passretrycount", 0);
		int power = mRetryCount - Passcode_Auth.mRetryCountConf;
		// Base time doubled per retry past mRetryCountConf, e.g. base 30 and three retries over
		// gives 30 × 8 = 240 seconds.
		int mPassLockTime = Passcode_Auth.mPassLockTimeConf * (int) Math.pow(2, power);

		long prefTime = square.prefs.getLong("passlocktime", 0);
		int elapsed = square.getElapsedSecond(prefTime);
		
		if(elapsed >= mPassLockTime) {
			// lock time finish
			square.explainView.setText(square.hintText);
			square.explainView.invalidate();
			
			square.editor.putBoolean("passlockflag", false);
			square.editor.commit();
			
			square.updateStep();
			
			square.lockHandler.removeMessages(0);
			
			return ;
		}
		
		int maxLockCount = square.prefs.getInt("passmaxLockCount", 0);
		if(maxLockCount > 0 && maxLockCount <= mRetryCount - Passcode_Auth.mRetryCountConf + 1) {
			// block user
			Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.MAX_COUNT_OVER);
			
			square.finishActivity();
			
			return ;
		}
		
		// Re-reads the elapsed time instead of reusing elapsed; the result fills the pc_m_lock
		// format string.
		int remain = mPassLockTime - square.getElapsedSecond(square.prefs.getLong("passlocktime", 0));
		
		square.explainView.setText(
				String.format(
						square.getResources().getString(PasscodePolicy.getStringResource(square.context, "pc_m_lock"), 
						remain))
		);
		
		square.explainView.invalidate();
	}
}
