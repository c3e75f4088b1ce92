/*
 * Handles secure keypad clicks for Passcode_UI_Square: type 11 resets input, and type 12 repaints
 * the boxes, stores the encrypted value in the slot named by the field, and submits once every box
 * is filled.
 */
package com.soltato.lib_passcode.ui;

import android.os.Handler;

import com.soltato.magicvkeypad.MagicVKeypadOnClickInterface;
import com.soltato.magicvkeypad.MagicVKeypadResult;

final class SquareKeypadListener implements MagicVKeypadOnClickInterface {
	
	final Passcode_UI_Square square;
	
	SquareKeypadListener(Passcode_UI_Square square) {
		this.square = square;
	}
	
	@Override
	public final void onMagicVKeypadClick(MagicVKeypadResult result) {
		
		// 초기화 버튼
		if (result.getButtonType() == 11) {			
			square.resetInput();
			
			return ;
		}
		
		if(result.getButtonType() == 12 && result.getFieldName() != null) {
			
			int length = result.getDummyData().length();
			// Fills the first length boxes with dots and leaves the rest empty, e.g. boxCount 6
			// and length 2 gives two dots and four blanks.
			for(int i=0; i<square.boxCount; i++) {
				if(i<length) {
					square.inputBoxes[i].setBackgroundResource(
							PasscodePolicy.getDrawableResource(square.context, "pw_box_dot"));
				} else {
					square.inputBoxes[i].setBackgroundResource(
							PasscodePolicy.getDrawableResource(square.context, "pw_box"));
				}
			}
			
			if(result.getFieldName().equalsIgnoreCase("originInputPw")) {
				square.originPasscode = result.getEncryptData();
			} else if(result.getFieldName().equalsIgnoreCase("reInputPw")) {
				square.secondPasscode = result.getEncryptData();
			} else {
				square.firstPasscode = result.getEncryptData();
			}
			
			if(length == square.boxCount) {
				// Posted rather than called, so submitInput runs on a later turn of this thread's
				// looper, after this click callback returns.
				new Handler().post(new SquareKeypadCompleteRunnable(this));
			}
		}
	}
}
