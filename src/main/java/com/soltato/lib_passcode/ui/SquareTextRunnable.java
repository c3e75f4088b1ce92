/*
 * Runnable that sets the given text on the square screen's explainView when run, letting the
 * update be posted instead of done inline.
 */
package com.soltato.lib_passcode.ui;

final class SquareTextRunnable implements Runnable {
	private String text;
	private Passcode_UI_Square square;

	SquareTextRunnable(Passcode_UI_Square square, String text) {
		this.square = square;
		this.text = text;
	}

	@Override
	public final void run() {
		square.explainView.setText(text);
	}
}
