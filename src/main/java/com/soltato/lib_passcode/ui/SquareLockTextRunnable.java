/*
 * Runnable that puts the given text into the square screen's explainView when run, in the same way
 * as SquareTextRunnable.
 */
package com.soltato.lib_passcode.ui;

final class SquareLockTextRunnable implements Runnable {
	
	private Passcode_UI_Square square;
	private String text;
	
	SquareLockTextRunnable(Passcode_UI_Square square, String text) {
		this.square = square;
		this.text = text;
	}

	@Override
	public final void run() {
		square.explainView.setText(text);
	}
}
