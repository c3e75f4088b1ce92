/*
 * Routes secure keypad clicks into Passcode_UI: type 11 clears all inputs, type 10 submits, and
 * type 12 with a field name writes masked text and the encrypted value into the matching field,
 * then may trigger automatic verification.
 */
package com.soltato.lib_passcode.ui;

import com.soltato.lib_passcode.Passcode_Auth;
import com.soltato.magicvkeypad.MagicVKeypadOnClickInterface;
import com.soltato.magicvkeypad.MagicVKeypadResult;

final class PasscodeKeypadListener implements MagicVKeypadOnClickInterface {
	private Passcode_UI ui;
	
	PasscodeKeypadListener (Passcode_UI ui) {
		this.ui = ui;
	}
	
	@Override
	public final void onMagicVKeypadClick(MagicVKeypadResult result) {

		// 초기화 버튼
		if (result.getButtonType() == 11) {			
			ui.clearInputs();
			return ;
			
		// 입력 버튼
		} else if (result.getButtonType() == 10) {

			ui.submitInput();
			
			return ;
		}
		
		if (result.getButtonType() == 12 && result.getFieldName() != null) {
			
			// new char[n] is zero-filled, so replacing each \0 gives one dot per typed character,
			// e.g. 4 typed gives "●●●●"; only the dummy data's length is shown, while the
			// encrypted data is what gets stored.
			String star = new String(new char[result.getDummyData().length()]).replace("\0", "●");			

			if (result.getFieldName().equals("FirstKey")) {
				ui.firstInput.setText(star);
				ui.firstEncrypted = result.getEncryptData();
				ui.showCursor("FirstKey");
			} else if (result.getFieldName().equals("SecondKey")) {
				ui.secondInput.setText(star);
				ui.secondEncrypted = result.getEncryptData();
				ui.showCursor("SecondKey");
			} else if (result.getFieldName().equals("PrePWKey")) {
				ui.prePwInput.setText(star);
				ui.prePwEncrypted = result.getEncryptData();
				ui.showCursor("PrePWKey");
			}

			// Runs for any field name, known or not, once auto-verify is on and the typed length
			// equals Passcode_Auth.mKeypadMaxLength.
			if (ui.autoVerifyEnable == true && result.getDummyData().length() == Passcode_Auth.mKeypadMaxLength) {
				ui.onKeypadInputDone(result.getFieldName(), result);
			}
		}
	}
}
