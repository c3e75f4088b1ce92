/*
 * A one-shot global layout listener that, after the first layout pass, calls
 * adjustScrollHeight(true) on Passcode_UI and then unregisters from the layout's view tree, using
 * the pre-API-16 removal method on older devices.
 */
package com.soltato.lib_passcode.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.RelativeLayout;

final class PasscodeLayoutListener implements OnGlobalLayoutListener {
	private Passcode_UI ui;
	private RelativeLayout layout;
	
	PasscodeLayoutListener(Passcode_UI ui, RelativeLayout layout) {
		this.ui = ui;
		this.layout = layout;
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public final void onGlobalLayout() {
		ui.adjustScrollHeight(true);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        } else {
        	layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
	}
}
