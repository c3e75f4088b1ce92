/*
 * Declares the two result hooks a client implements, each receiving a success flag and a result
 * string.
 */
package com.soltato.lib_passcode;

// Passcode 인증하기 위한 Callback 인터페이스  
public interface Passcode_CallBack {
	public abstract void onResultVerifyPassCode(boolean success,
			String resultValue);

	public abstract void onResultRegisterPassCode(boolean success,
			String resultValue);
}
