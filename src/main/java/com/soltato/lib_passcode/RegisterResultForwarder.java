/*
 * Passes each register or verify result straight to the callback of the Passcode_Auth it wraps;
 * registerPassCode installs it as the static passBack.
 */
package com.soltato.lib_passcode;

final class RegisterResultForwarder implements Passcode_CallBack
{
	private Passcode_Auth auth;

	RegisterResultForwarder(Passcode_Auth auth)
	{
		this.auth = auth;
	}
	
	@Override
	public final void onResultRegisterPassCode(boolean success, String resultValue)
	{
		auth.callBack.onResultRegisterPassCode(success, resultValue);
	}

	@Override
	public final void onResultVerifyPassCode(boolean success, String resultValue)
	{
		auth.callBack.onResultVerifyPassCode(success, resultValue);
	}
}
