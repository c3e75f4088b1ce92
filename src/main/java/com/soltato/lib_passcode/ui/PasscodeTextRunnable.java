/*
 * Runnable that sets the given text on Passcode_UI's explainText when it runs, so the change can
 * be posted instead of done inline.
 */
package com.soltato.lib_passcode.ui;

final class PasscodeTextRunnable implements Runnable {
	private String text;
	private Passcode_UI ui;

	PasscodeTextRunnable(Passcode_UI ui, String text) {
		this.ui = ui;
		this.text = text;
	}

	@Override
	public final void run() {
		ui.explainText.setText(text);
	}
}
