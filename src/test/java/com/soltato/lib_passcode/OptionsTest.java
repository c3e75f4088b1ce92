/*
 * Checks the options that change how the screens look and submit: a custom values table of texts
 * and images, the keypad kind (letters, numbers, numbers with blank keys, unshuffled) and
 * auto-verify. The keys and lines helpers read the keypad back from its layout, so the asserts
 * compare the keys shown and the number of rows.
 */
package com.soltato.lib_passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class OptionsTest extends PasscodeTestBase {

	/**
	 * This turns each key into one character in layout order. A one-character label stays as it
	 * is, an empty label (a blank key) becomes "_" and a longer label (clear or enter) becomes
	 * "|". For example, an unshuffled number keypad gives "0123456789||".
	 */
	private static String keys(Activity screen) {
		List<Button> found = new ArrayList<Button>();
		collectKeys(view(screen, "num_keypad_fourlines"), found);
		StringBuilder labels = new StringBuilder();
		for (Button key : found) {
			labels.append(key.getText().length() == 1 ? key.getText() : key.getText().length() == 0 ? "_" : "|");
		}
		return labels.toString();
	}

	/**
	 * This counts the row layouts added to the keypad area, one for each group of keys as wide as
	 * the column count.
	 */
	private static int lines(Activity screen) {
		return ((ViewGroup) view(screen, "num_keypad_fourlines")).getChildCount();
	}

	@Test
	public void themeTextsAndImagesShowOnBothScreens() throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		Hashtable<String, Object> table = new Hashtable<String, Object>();
		table.put("text1", "은행 앱");
		table.put("text2", "안내");
		table.put("text3", "고객센터");
		// image1 is named by a resource "filename" and image2 is given as Bitmap "data". image3
		// has no entry, so its view must stay without a drawable.
		table.put("image1", new Hashtable<String, Object>(Collections.singletonMap("filename", "pw_box_dot")));
		table.put("image2", new Hashtable<String, Object>(Collections.singletonMap("data", bitmap)));

		for (int uiType : new int[] {Passcode_Auth.FIDO_PASSCODE_NORMAL, Passcode_Auth.FIDO_PASSCODE_PIN6}) {
			Passcode_Auth auth = auth(uiType, 3, 30, 4, 8);
			auth.setUICustomValue(table);
			auth.registerPassCode();
			Activity screen = start();

			assertEquals("은행 앱", text(screen, "text1"));
			assertEquals("안내", text(screen, "text2"));
			assertEquals("고객센터", text(screen, "text3"));
			assertNotNull(((ImageView) view(screen, "image1")).getDrawable());
			// assertSame shows that the screen displays the given Bitmap object itself.
			assertSame(bitmap, ((BitmapDrawable) ((ImageView) view(screen, "image2")).getDrawable()).getBitmap());
			assertNull(((ImageView) view(screen, "image3")).getDrawable());
		}
	}

	@Test
	public void keypadKindsFollowTheOptions() throws Exception {
		Passcode_Auth auth = auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 3, 30, 4, 8);
		auth.registerPassCode();
		// The count is 38: 10 digits, 26 letters, clear and enter.
		assertEquals(38, keys(start()).length()); // letters and digits

		// These options stay set for the later registerPassCode calls on the same auth. Without
		// the shuffle disable, the digit order in the asserts below would be random.
		auth.setUseNumKeypadEnable(true);
		auth.setShuffleDisableKeypad(true);
		auth.registerPassCode();
		Activity numbers = start();
		assertEquals("0123456789||", keys(numbers));
		// The keypad has 12 keys in rows of 4, which makes 3 rows.
		assertEquals(3, lines(numbers));

		auth.setUseNumBlankKeypadEnable(true);
		auth.registerPassCode();
		Activity blanks = start();
		// The blank keypad adds four empty keys, so there are 16 keys in rows of 4, which makes 4
		// rows.
		assertEquals("0123456789____||", keys(blanks));
		assertEquals(4, lines(blanks));
	}

	@Test
	public void autoVerifySubmitsEachEntryWhenItReachesTheMaximumLength() throws Exception {
		Passcode_Auth auth = auth(Passcode_Auth.FIDO_PASSCODE_NORMAL, 3, 30, 4, 6);
		auth.setAutoVerify(true);
		auth.registerPassCode();
		Activity screen = start();

		// With maximum length 6, each six-character entry submits by itself. The second entry
		// lands in the second field with no click and no confirm.
		type(screen, "a1b2c3");
		type(screen, "a1b2c3");
		assertEquals("[register true null]", results.toString());
		assertEquals(hash("a1b2c3"), prefs().getString("PASSKEY", null));
	}
}
