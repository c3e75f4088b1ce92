/*
 * Runnable that submits the square screen's input through the listener's square reference;
 * SquareKeypadListener posts it once every box is filled.
 */
package com.soltato.lib_passcode.ui;

final class SquareKeypadCompleteRunnable implements Runnable {
	private SquareKeypadListener listener;

	SquareKeypadCompleteRunnable(SquareKeypadListener listener) {
		this.listener = listener;
	}

	@Override
	public final void run() {
		listener.square.submitInput();
	}
}
