/*
 * Stand-in for the outside secure keypad library (com.soltato.magicvkeypad), which can't be had here.
 * It shows a half-screen keypad as Buttons in the host Activity's LinearLayout "num_keypad_fourlines"
 * and hands the entry out only encrypted with a key made for this keypad. Only the members that
 * lib_passcode calls.
 */
package com.soltato.magicvkeypad;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class MagicVKeypad {
	private static final int BUTTON_ENTER = 10;
	private static final int BUTTON_CLEAR = 11;
	private static final int BUTTON_INPUT = 12;
	private static final String KEY_CLEAR = "초기화";
	private static final String KEY_ENTER = "입력";
	private static final String KEY_BLANK = "";
	private static final int IV_LENGTH = 12;

	private final SecureRandom random = new SecureRandom();
	private final SecretKey key;
	private Activity activity;
	// Kept as it is given; the stand-in neither decodes nor reads it.
	private String initData;
	private String fieldName;
	private int maxLength = 0;
	private int halfNumType = 0;
	private boolean numUseReplace = true;
	private boolean useSpeaker = false;
	private boolean screenshot = true;
	private boolean numKeypad = true;
	private boolean open = false;
	private byte[] entry = new byte[0];
	private MagicVKeypadOnClickInterface listener;

	public MagicVKeypad() {
		try {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128, random);
			key = generator.generateKey();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public void initializeMagicVKeypad(Activity activity, String initData) {
		this.activity = activity;
		this.initData = initData;
	}

	// The stand-in always shows the half-screen keypad, without a toolbar, with masked dummy data.
	public void setHalfModeToolbarHidden(boolean hidden) {
	}

	public void setFullMode(boolean fullMode) {
	}

	public void setMasking(int type) {
	}

	public void setScreenshot(boolean enable) {
		screenshot = enable;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public void setNumUseReplace(boolean replace) {
		numUseReplace = replace;
	}

	public void setUseSpeaker(boolean enable) {
		useSpeaker = enable;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	// 3 gives four lines with blank keys.
	public void setHalfNumType(int type) {
		halfNumType = type;
	}

	public void startNumKeypad(MagicVKeypadOnClickInterface listener) {
		start(listener, true);
	}

	public void startCharKeypad(MagicVKeypadOnClickInterface listener) {
		start(listener, false);
	}

	public boolean isKeyboardOpen() {
		return open;
	}

	public void closeKeypad() {
		open = false;
		clearEntry();
		LinearLayout keyArea = keyArea();
		if (keyArea != null) {
			keyArea.setVisibility(View.GONE);
		}
	}

	public void configurationChanged(Configuration newConfig) {
		if (open) {
			showKeys();
		}
	}

	public byte[] getEncryptData() {
		return encrypt(entry);
	}

	// Data that this keypad did not encrypt, such as an array the caller zeroed, gives an empty array.
	public byte[] getDecryptData(byte[] data) {
		if (data == null || data.length <= IV_LENGTH) {
			return new byte[0];
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, IV_LENGTH));
			return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
		} catch (GeneralSecurityException e) {
			return new byte[0];
		}
	}

	private byte[] encrypt(byte[] plain) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			random.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
			byte[] sealed = cipher.doFinal(plain);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return out;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void clearEntry() {
		Arrays.fill(entry, (byte) 0);
		entry = new byte[0];
	}

	private void start(MagicVKeypadOnClickInterface listener, boolean numKeypad) {
		this.listener = listener;
		this.numKeypad = numKeypad;
		clearEntry();
		open = true;
		if (!screenshot) {
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		showKeys();
	}

	private LinearLayout keyArea() {
		if (activity == null) {
			return null;
		}
		return (LinearLayout) activity.findViewById(activity.getResources()
				.getIdentifier("num_keypad_fourlines", "id", activity.getPackageName()));
	}

	private void showKeys() {
		List<String> keys = new ArrayList<String>();
		for (char c = '0'; c <= '9'; c++) {
			keys.add(String.valueOf(c));
		}
		int columns = 4;
		if (numKeypad && halfNumType == 3) {
			keys.addAll(Collections.nCopies(4, KEY_BLANK));
		}
		if (numUseReplace) {
			Collections.shuffle(keys, random);
		}
		if (!numKeypad) {
			columns = 10;
			for (char c = 'a'; c <= 'z'; c++) {
				keys.add(String.valueOf(c));
			}
		}
		keys.add(KEY_CLEAR);
		keys.add(KEY_ENTER);

		LinearLayout keyArea = keyArea();
		keyArea.removeAllViews();
		keyArea.setVisibility(View.VISIBLE);
		LinearLayout row = null;
		for (int i = 0; i < keys.size(); i++) {
			if (i % columns == 0) {
				row = new LinearLayout(activity);
				row.setOrientation(LinearLayout.HORIZONTAL);
				keyArea.addView(row);
			}
			final Button button = new Button(activity);
			final String label = keys.get(i);
			button.setText(label);
			if (!label.equals(KEY_BLANK)) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						press(button, label);
					}
				});
			}
			row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
	}

	private void press(View button, String label) {
		if (label.equals(KEY_CLEAR)) {
			clearEntry();
			report(BUTTON_CLEAR);
		} else if (label.equals(KEY_ENTER)) {
			report(BUTTON_ENTER);
		} else if (maxLength <= 0 || entry.length < maxLength) {
			byte[] longer = Arrays.copyOf(entry, entry.length + 1);
			longer[entry.length] = (byte) label.charAt(0);
			Arrays.fill(entry, (byte) 0);
			entry = longer;
			if (useSpeaker) {
				button.announceForAccessibility(label);
			}
			report(BUTTON_INPUT);
		}
	}

	private void report(int buttonType) {
		char[] dummy = new char[entry.length];
		Arrays.fill(dummy, '*');
		listener.onMagicVKeypadClick(new MagicVKeypadResult(buttonType, fieldName, new String(dummy), encrypt(entry)));
	}
}
