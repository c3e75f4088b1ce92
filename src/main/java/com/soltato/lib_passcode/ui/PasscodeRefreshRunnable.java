/*
 * Runnable that calls finishPasscode on the given Passcode_UI when it runs.
 */
package com.soltato.lib_passcode.ui;

final class PasscodeRefreshRunnable implements Runnable {
	private Passcode_UI ui;

	PasscodeRefreshRunnable(Passcode_UI ui) {
		this.ui = ui;
	}

	@Override
	public final void run() {
		ui.finishPasscode();
	}
}
