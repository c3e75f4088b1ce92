/*
 * A one-shot global layout listener: on the first layout pass it asks Passcode_UI to show the
 * cursor for the stored field name, then unregisters so later passes don't repeat it.
 */
package com.soltato.lib_passcode.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.EditText;

final class PasscodeFieldFocusListener implements OnGlobalLayoutListener {
	private Passcode_UI ui;
	private String fieldName;
	private EditText editText;
	
	PasscodeFieldFocusListener(Passcode_UI ui, String fieldName, EditText editText) {
		this.ui = ui;
		this.fieldName = fieldName;
		this.editText = editText;
	}
	
	@Override
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public final void onGlobalLayout() {
		ui.showCursor(fieldName);

		// removeOnGlobalLayoutListener exists only from API 16 (JELLY_BEAN), so older devices use
		// the deprecated name; the suppress annotations cover both branches.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			editText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			editText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}
}
