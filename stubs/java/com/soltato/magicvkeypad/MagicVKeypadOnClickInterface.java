/*
 * Stand-in for the outside secure keypad library (com.soltato.magicvkeypad), which can't be had here.
 * Only the members that lib_passcode calls.
 */
package com.soltato.magicvkeypad;

public interface MagicVKeypadOnClickInterface {
	void onMagicVKeypadClick(MagicVKeypadResult result);
}
