/*
 * Base for the screen tests under Robolectric. Each test gets a plain host Activity and builds
 * Passcode_Auth on it with a callback that records each result as text such as "verify true null".
 * start() then launches whichever screen Passcode_Auth asked for, and the helpers drive that
 * screen by view and string names. Passcode_Auth options are static fields that outlast instances,
 * so resetApp clears them and the cached table before every test. Passcodes are stored the way the
 * asserts read them back: a Base64 SHA-256 hash under "PASSKEY" in the default preferences.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.soltato.lib_passcode.util.DataCache;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Plays the app: a plain Activity creates Passcode_Auth and starts the screen it asks for. */
@RunWith(RobolectricTestRunner.class)
public abstract class PasscodeTestBase {
	protected static final int[] BOTH_SCREENS = {Passcode_Auth.FIDO_PASSCODE_NORMAL, Passcode_Auth.FIDO_PASSCODE_PIN4};
	protected Activity app;
	/**
	 * One entry per callback in call order. Tests compare its toString form, such as "[register
	 * true null]".
	 */
	protected final List<String> results = new ArrayList<String>();
	protected ActivityController<? extends Activity> controller;

	@Before
	public void resetApp() {
		// The static options and the DataCache table would otherwise carry a previous test's
		// settings into this one.
		Passcode_Auth.mMaxLockCount = 0;
		Passcode_Auth.mUseNumKeypad = false;
		Passcode_Auth.mKeypadSuffleDisable = false;
		Passcode_Auth.mUseNumBlankKeypad = false;
		Passcode_Auth.mBeforeVerficationBlock = false;
		Passcode_Auth.mRegularExpression = null;
		Passcode_Auth.mIgnoreList = null;
		Passcode_Auth.mRegularExpressionList = null;
		Passcode_Auth.mKeypadAccessibilityOnSpeakerEnable = false;
		DataCache.getInstance().setTable(null);
		// setup() takes the host through create, start and resume. Its shadow then records the
		// Intents it starts, which start() reads.
		app = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * The arguments are the retry count, the lock length in seconds, and the minimum and maximum
	 * passcode length. Every call makes a new Passcode_Auth, but the limits act for every
	 * instance.
	 */
	protected Passcode_Auth auth(int uiType, int retry, int lockSeconds, int min, int max) {
		Passcode_Auth auth = new Passcode_Auth(app, new Passcode_CallBack() {
			@Override
			public void onResultVerifyPassCode(boolean success, String resultValue) {
				results.add("verify " + success + " " + resultValue);
			}

			@Override
			public void onResultRegisterPassCode(boolean success, String resultValue) {
				results.add("register " + success + " " + resultValue);
			}
		}, retry, lockSeconds, min, max);
		auth.setPasscodeUIType(uiType);
		return auth;
	}

	/** Starts the screen that the app was asked to start, with its Intent handed through a Parcel as a device does. */
	protected Activity start() throws Exception {
		Intent intent = parcelled();
		// This throws if the named class is not an Activity. setup() runs create, start and resume
		// before idle() runs the work they posted.
		Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		controller = Robolectric.buildActivity(screen, intent).setup();
		idle();
		return controller.get();
	}

	protected Intent parcelled() {
		// getNextStartedActivity consumes the Intent, so each start() or parcelled() call takes
		// the next one. The assert fails the test if nothing was started.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull(intent);
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The Parcel is rewound before reading. Without this, createFromParcel would read from the
		// end of what was written.
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	protected static void idle() {
		// This runs only the tasks due now. Delayed ones wait for settle().
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets a second pass, so that a shown message is put back before the next entry. */
	protected static void settle() {
		// Moving the main looper's clock on by one second also runs delayed work such as the lock
		// countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	protected static int id(Activity screen, String name) {
		// getIdentifier gives 0 for an unknown name, so view() returns null and text() fails with
		// a NullPointerException.
		return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
	}

	protected static <V extends View> V view(Activity screen, String name) {
		return screen.findViewById(id(screen, name));
	}

	protected static String text(Activity screen, String name) {
		return ((TextView) view(screen, name)).getText().toString();
	}

	protected static String string(Activity screen, String name, Object... args) {
		// args fill the string's format placeholders. For example, pc_m_fail with 1 and 3 gives
		// the failure text for one retry of three.
		return screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()), args);
	}

	/** Clicks without idling, so that a message the click shows is still there to read. */
	protected static void click(Activity screen, String name) {
		view(screen, name).performClick();
	}

	/** Presses the keypad stand-in's keys by their labels, one key a character. */
	protected static void type(Activity screen, String keys) {
		for (char c : keys.toCharArray()) {
			key(screen, String.valueOf(c)).performClick();
			// Idling after each key lets the screen handle one press before the next, as separate
			// taps would.
			idle();
		}
	}

	/**
	 * The search is linear over the keys in layout order, and the first key whose label matches
	 * wins.
	 */
	protected static Button key(Activity screen, String label) {
		List<Button> found = new ArrayList<Button>();
		collectKeys(view(screen, "num_keypad_fourlines"), found);
		for (Button button : found) {
			if (button.getText().toString().equals(label)) {
				return button;
			}
		}
		throw new AssertionError("no key " + label);
	}

	/**
	 * The walk is depth-first over children in index order, so keys come row by row, left to
	 * right.
	 */
	protected static void collectKeys(View view, List<Button> found) {
		if (view instanceof Button) {
			found.add((Button) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectKeys(((ViewGroup) view).getChildAt(i), found);
			}
		}
	}

	protected SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	protected static String hash(String passcode) throws Exception {
		// The digest is taken of the UTF-8 bytes. NO_WRAP keeps a line break out of the Base64
		// text so it compares equal to the stored value.
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(passcode.getBytes("UTF-8"));
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	protected void storePasscode(String passcode) throws Exception {
		// commit() writes synchronously, so the screen started next already sees the value.
		prefs().edit().putString("PASSKEY", hash(passcode)).commit();
	}
}
