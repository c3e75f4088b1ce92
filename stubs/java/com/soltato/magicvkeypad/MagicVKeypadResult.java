/*
 * Stand-in for the outside secure keypad library (com.soltato.magicvkeypad), which can't be had here.
 * One key press: 10 enter, 11 clear, 12 input. Only the members that lib_passcode calls.
 */
package com.soltato.magicvkeypad;

public class MagicVKeypadResult {
	private final int buttonType;
	private final String fieldName;
	private final String dummyData;
	private final byte[] encryptData;

	MagicVKeypadResult(int buttonType, String fieldName, String dummyData, byte[] encryptData) {
		this.buttonType = buttonType;
		this.fieldName = fieldName;
		this.dummyData = dummyData;
		this.encryptData = encryptData;
	}

	public int getButtonType() {
		return buttonType;
	}

	public String getFieldName() {
		return fieldName;
	}

	// As long as the entry, never the typed text.
	public String getDummyData() {
		return dummyData;
	}

	public byte[] getEncryptData() {
		return encryptData;
	}
}
