/*
 * Configures and launches a passcode screen activity, and reads or clears the stored passcode in
 * the app's default SharedPreferences. Setters write options into fields, most of them static and
 * so shared by every instance. buildIntent copies these fields into intent extras at launch, so
 * they must be set before registerPassCode, verifyPassCode or changePassCode is called. Each
 * launch method first places a forwarder in the static passBack, which relays results to this
 * instance's callBack. The constructor's context must be an Activity, since every launch method
 * casts it.
 */
package com.soltato.lib_passcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.soltato.lib_passcode.ui.Passcode_UI;
import com.soltato.lib_passcode.ui.Passcode_UI_Square;
import com.soltato.lib_passcode.util.DataCache;
import com.soltato.lib_passcode.util.PasscodeResult;

import java.util.Hashtable;

public class Passcode_Auth {
	private Context appContext = null;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	Passcode_CallBack callBack = null;
	/**
	 * Overwritten by every launch method, so it holds the forwarder for whichever instance
	 * launched most recently.
	 */
	public static Passcode_CallBack passBack = null;

	/**
	 * Set by each constructor call, so a later instance replaces the limits of an earlier one.
	 */
	public static int mRetryCountConf = 0;
	public static int mPassLockTimeConf = 0;
	public static int mKeypadMaxLength = 0;
	public static int mKeypadMinLength = 0;
	public static int mMaxLockCount = 0;

	public static boolean mUseNumKeypad = false;
	public static boolean mKeypadSuffleDisable = false;
	public static boolean mUseNumBlankKeypad = false;

	private int passcodeUiType = 0;
	
	public static boolean mBeforeVerficationBlock = false;
	
	public boolean isAutoVerify = false;
	public boolean isResetCallback = false;
	
	public static String mRegularExpression;
	public static Hashtable mIgnoreList = null;
	
	public static boolean mKeypadAccessibilityOnSpeakerEnable = false;
	
	public static Hashtable mRegularExpressionList = null;
	
	/**
	 * UI type codes for setPasscodeUIType: NORMAL picks Passcode_UI, while PIN4 and PIN6 pick
	 * Passcode_UI_Square with 4 or 6 input boxes. Any other value, including the default 0, picks
	 * Passcode_UI_Square with no box size extra.
	 */
	public static int FIDO_PASSCODE_NORMAL = 0x10;
	public static int FIDO_PASSCODE_PIN4 = 0x20;
	public static int FIDO_PASSCODE_PIN6 = 0x40;
	
	
	/**
	 * The preferences editor is created once here and reused by deletePassCode.
	 */
	public Passcode_Auth(Context context, Passcode_CallBack callBack,
			int retryCount, int passLockTime, int keypadMinLength,
			int keypadMaxLength) {
		appContext = context;
		this.callBack = callBack;
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		prefsEditor = prefs.edit();
		mRetryCountConf = retryCount;
		mPassLockTimeConf = passLockTime;
		mKeypadMinLength = keypadMinLength;
		mKeypadMaxLength = keypadMaxLength;

	}

	public void setUseNumKeypadEnable(boolean enable) {
		mUseNumKeypad = enable;
	}
	
	public void setShuffleDisableKeypad(boolean enable) {
		mKeypadSuffleDisable = enable;
	}
	
	public void setUseNumBlankKeypadEnable(boolean enable) {
		mUseNumBlankKeypad = enable;
	}
	
	public void setUICustomValue(Hashtable table){
		DataCache dataCache = DataCache.getInstance();
		dataCache.setTable(table);
		
	}
	
	public void setPasscodeUIType(int type) {
		passcodeUiType = type;
	}
	
	public void setBeforeVerficationBlock(boolean enable) {
		mBeforeVerficationBlock = enable;
	}
	
	/**
	 * Values of zero or less are ignored, so calling it with 0 leaves the current limit, initially
	 * 0, unchanged.
	 */
	public void setPasscodeMaxLockCount(int maxLockCount) {
		if (maxLockCount > 0) {
			mMaxLockCount = maxLockCount;
		}
	}
	
	/**
	 * Reports not registered when PASSKEY is absent or stored as an empty string; any other stored
	 * value gives STATE_ABLE.
	 */
	public int getPassCodeState() {

		String key = prefs.getString("PASSKEY", null);
		
		if (key == null) {
			return PasscodeResult.STATE_NOT_REGI_PASSCODE; // 등록 상태
		} else {
			if (key.equalsIgnoreCase("")) {
				return PasscodeResult.STATE_NOT_REGI_PASSCODE; // 등록 상태
			} else {
				return PasscodeResult.STATE_ABLE; // 실행 상태
			}
		}

	}
	
	private Intent buildIntent() {
		Intent passcodeIntent;
		if (passcodeUiType == FIDO_PASSCODE_NORMAL) {
			passcodeIntent = new Intent(appContext, Passcode_UI.class);
		} else {
			passcodeIntent = new Intent(appContext, Passcode_UI_Square.class);
			if (passcodeUiType == FIDO_PASSCODE_PIN4) {
				passcodeIntent.putExtra("PASSCODE_INPUTBOX_SIZE", 4);
			} else if (passcodeUiType == FIDO_PASSCODE_PIN6) {
				passcodeIntent.putExtra("PASSCODE_INPUTBOX_SIZE", 6);
			}
		}
		// These four extras are added on every launch, so an unset mRegularExpression is sent as a
		// null string.
		passcodeIntent.putExtra("AUTO_VERIFY_ENABLE", isAutoVerify);
		passcodeIntent.putExtra("RESET_CALLBACK_ENABLE", isResetCallback);
		passcodeIntent.putExtra("PASSCODE_REGULAR_EXPRESSION", mRegularExpression);
		passcodeIntent.putExtra("KEYPAD_ACCESSIBILITY_SPEAKER_ENABLE", mKeypadAccessibilityOnSpeakerEnable);
		
		// The Hashtable extras are only added when set, and go in as Serializable values.
		if (mIgnoreList != null && mIgnoreList.entrySet() != null) {
			passcodeIntent.putExtra("IGNORE_LIST", mIgnoreList);
		}
		
		if (mRegularExpressionList != null && mRegularExpressionList.entrySet() != null) {
			passcodeIntent.putExtra("PASSCODE_REGULAR_EXPRESSION_LIST", mRegularExpressionList);
		}
		
		return passcodeIntent;
	}

	public void registerPassCode() {
		// The forwarder is assigned before startActivity, and overridePendingTransition(0,0) right
		// after it turns off the transition animation.
		passBack = new RegisterResultForwarder(this);
		Intent intent = buildIntent();
		intent.putExtra("PASS_TYPE", 101); // 등록
		((Activity) appContext).startActivity(intent);
		((Activity) appContext).overridePendingTransition(0,0);
	}
	
	public void setAutoVerify(boolean isAutoVerify) {
		this.isAutoVerify = isAutoVerify;
	}
	
	public void setResetCallbackEnable(boolean isResetCallback) {
		this.isResetCallback = isResetCallback;
	}
	
	public void setPasscodeRegularExpression(String regularExpression) {
		mRegularExpression = regularExpression;
	}
	
	public void setPasscodeRegularExpressionList(Hashtable regularExpressionList) {
		mRegularExpressionList = regularExpressionList;
	}
	
	public void setPasscodeIgnoreList(Hashtable ignoreList) {
		mIgnoreList = ignoreList;
	}
	
	public void setKeypadAccessibilityOnSpeakerEnable(boolean enable) {
		mKeypadAccessibilityOnSpeakerEnable = enable;
	}

	/**
	 * Resets the lock flag and the retry and lock-time counters, removes PASSKEY and commits
	 * synchronously, so getPassCodeState reports not registered afterwards.
	 */
	public void deletePassCode() {
		prefsEditor.putBoolean("passlockflag", false);
		prefsEditor.putInt("passretrycount", 0);
		prefsEditor.putInt("passlocktime", 0);
		prefsEditor.putInt("passlocktimeConf", 0);
		prefsEditor.putInt("passretrycountConf", 0);
		prefsEditor.remove("PASSKEY");
		prefsEditor.commit();

	}

	public void changePassCode() {
		passBack = new ChangeResultForwarder(this);
		Intent intent = buildIntent();
		intent.putExtra("PASS_TYPE", 103); // 변경
		((Activity) appContext).startActivity(intent);
		((Activity) appContext).overridePendingTransition(0,0);
	}
	
	public void verifyPassCode() {
		passBack = new VerifyResultForwarder(this);
		Intent intent = buildIntent();
		intent.putExtra("PASS_TYPE", 102); // 검증
		((Activity) appContext).startActivity(intent);
		((Activity) appContext).overridePendingTransition(0,0);
	}

}
