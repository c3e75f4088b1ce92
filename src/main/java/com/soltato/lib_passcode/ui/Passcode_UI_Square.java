/*
 * Runs a passcode screen that shows a row of 4 or 6 square boxes fed by a MagicVKeypad number pad.
 * It handles registration (type 101), verification (102) and change (103, which checks the old
 * code and then registers a new one). Keypad input is turned into plain bytes by
 * keypad.getDecryptData, hashed with SHA-256 and Base64, and then compared with or saved as
 * PASSKEY in the default SharedPreferences. The same preferences hold the retry count and the lock
 * flag. Registration takes two rounds: submitInput checks the first entry, and verifyMatch
 * compares it with the second. Every outcome is reported through Passcode_Auth.passBack followed
 * by finishActivity.
 */
package com.soltato.lib_passcode.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.soltato.lib_passcode.Passcode_Auth;
import com.soltato.lib_passcode.util.DataCache;
import com.soltato.lib_passcode.util.PasscodeResult;
import com.soltato.magicvkeypad.MagicVKeypad;
import com.soltato.magicvkeypad.MagicVKeypadOnClickInterface;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class Passcode_UI_Square extends Activity implements OnClickListener {
    SharedPreferences prefs = null;
    SharedPreferences.Editor editor = null;
    Handler lockHandler = null;
    private Button reregistButton = null;
    private Button cancelButton = null;
    private Button backButton = null;
    TextView explainView = null;
    private TextView titleView = null;
    Context context = null;
    /**
     * Screen mode read from the PASS_TYPE extra: 101 registers, 102 verifies, 103 verifies and
     * then registers a new code. onCreate forces 101 when no PASSKEY is stored.
     */
    private int passType = 102;
    int pendingState = 0;
    private boolean resetCallbackEnabled = false;
    /**
     * Set only by finishActivity, so onPause can tell a finished session from an abandoned one and
     * reports a cancel only for the abandoned one.
     */
    private boolean finished = false;
    /**
     * Keypad output for the first entry, the confirmation entry and the old code. Each is passed
     * through keypad.getDecryptData before use and is zeroed in place by wipeBytes.
     */
    byte[] firstPasscode = null;
    byte[] secondPasscode = null;
    byte[] originPasscode = null;
    EditText[] inputBoxes = null;
    /**
     * In type 103 this becomes true once the old code matches. It makes submitInput and updateStep
     * move on to entering the new code.
     */
    private boolean verified = false;
    /**
     * True while the second, confirming entry is expected. While it is true, submitInput goes to
     * verifyMatch and the back button replaces the cancel button.
     */
    private boolean reinputMode = false;
    /**
     * Field names passed to keypad.setFieldName, one for each step: new entry, confirmation and
     * old code.
     */
    private String inputStep = "inputPw";
    private String reinputStep = "reInputPw";
    private String originStep = "originInputPw";
    private boolean speakerEnabled = false;
    private RelativeLayout keypadLayout = null;
    MagicVKeypad keypad = null;
    /**
     * Current prompt text; showErrorMessage puts it back one second after an error message.
     */
    String hintText = null;
    private String regexPattern = null;
    /**
     * Number of boxes and the keypad's maximum length. Only 4 or 6 select a box layout.
     */
    int boxCount = 4;
    private RelativeLayout fourBoxLayout = null;
    private RelativeLayout sixBoxLayout = null;
    /**
     * Copied from the IGNORE_LIST extra and checked through PasscodePolicy.findMatchingMessage. A
     * non-empty message rejects the new code.
     */
    private Hashtable ignoreList = null;
    /**
     * Maps a regular expression (the key) to the error text shown when a new code does not match
     * it.
     */
    private Hashtable regexList = null;
    private Animation shakeAnimation = null;
    private MagicVKeypadOnClickInterface keypadCallback = new SquareKeypadListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(PasscodePolicy.getLayoutResource(this, "passcode_new_ui_square"));

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // Default 102 makes a missing extra mean plain verification.
        passType = getIntent().getIntExtra("PASS_TYPE", 102);

        // For verifying modes, a lock policy (max lock count, lock time, retry count) can only
        // change while no failed attempts are counted. If failures are pending and the stored
        // policy differs from Passcode_Auth's current one, the screen reports
        // IGNORE_MAX_LOCK_COUNT_SET and closes at once. Otherwise the current policy is saved as
        // the new baseline.
        if (passType == 103 || passType == 102) {
            int oldMaxLockCount = prefs.getInt("passmaxLockCount", 0);
            int oldLocktimeConf = prefs.getInt("passlocktimeConf", 0);
            int oldRetrycountConf = prefs.getInt("passretrycountConf", 0);

            if (prefs.getInt("passretrycount", 0) > 0) {
                if (oldMaxLockCount != Passcode_Auth.mMaxLockCount ||
                        oldLocktimeConf != Passcode_Auth.mPassLockTimeConf ||
                        oldRetrycountConf != Passcode_Auth.mRetryCountConf) {
                    Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.IGNORE_MAX_LOCK_COUNT_SET);
                    finishActivity();
                    return;
                }

            } else {
                editor.putInt("passmaxLockCount", Passcode_Auth.mMaxLockCount);
                editor.putInt("passlocktimeConf", Passcode_Auth.mPassLockTimeConf);
                editor.putInt("passretrycountConf", Passcode_Auth.mRetryCountConf);
                editor.commit();
            }
        }

        // Options from the caller's intent; a null regexPattern skips the single-expression check
        // in submitInput.
        resetCallbackEnabled = getIntent().getBooleanExtra("RESET_CALLBACK_ENABLE", false);
        regexPattern = getIntent().getStringExtra("PASSCODE_REGULAR_EXPRESSION");
        boxCount = getIntent().getIntExtra("PASSCODE_INPUTBOX_SIZE", 4);
        speakerEnabled = getIntent().getBooleanExtra("KEYPAD_ACCESSIBILITY_SPEAKER_ENABLE", false);

        SharedPreferences mPref = this.getSharedPreferences("DS_Keypad", Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = mPref.edit();
        // A missing or 201 value of keyOption1 in the DS_Keypad preferences is rewritten to 200
        // once; any other value is left alone.
        int keyOption1 = mPref.getInt("keyOption1", 201);

        if (keyOption1 == 201){
            mEditor.putInt("keyOption1", 200);
            mEditor.commit();
        }

        // The keypad must be created and initialised here, before showKeypad configures and starts
        // it; the string argument is passed as it stands.
        keypad = new MagicVKeypad();
        keypad.initializeMagicVKeypad(this, "WfR2tx8LxrycSs2GTawKXhcWCZnmcfO/1S5Kl380BNq+6Ngu7jiTQ/YMf9YykUSQkQ1mXLJrqrVausUQtg5CfzlwpR5LlBiQzxqUddTLLppNthDD18NktDf6c3vTWssTRABzdqAhQhfxFJt+huZrvWBa6oMDERgmQP9DAnN+Zik7OT0n9CpuCJR5vXKq/aiR6JLyc1NV5wHt2enJOj7k+HCTehGcZdA3NDynPAchtbVCabJOULH58a5gBIkbJxc5SWPCnF2FKWQs09w4nz4GVmjLUquTIkXARfl4OsNTwwS4EP/pLC45wdBoECd9PufBdOgfkjTFwfC+vEq+acsf/Q==");

        // The extras arrive as HashMaps and are copied into Hashtables; absent extras leave the
        // fields null, which disables those checks.
        if (getIntent().getSerializableExtra("IGNORE_LIST") != null) {
            ignoreList = new Hashtable<String, String>(
                    (HashMap<String, String>) getIntent().getSerializableExtra("IGNORE_LIST"));
        }

        if (getIntent().getSerializableExtra("PASSCODE_REGULAR_EXPRESSION_LIST") != null) {
            regexList = new Hashtable<String, String>(
                    (HashMap<String, String>) getIntent().getSerializableExtra("PASSCODE_REGULAR_EXPRESSION_LIST"));
        }

        // With no stored hash there is nothing to verify against, so the screen registers whatever
        // type was requested; the lock-policy check above has already run with the requested type.
        if ((prefs.getString("PASSKEY", "") == null) || (prefs.getString("PASSKEY", "").equals("")))
            passType = 101;

        explainView = (TextView) findViewById(PasscodePolicy.getIdResource(this, "tv_explain"));
        titleView = (TextView) findViewById(PasscodePolicy.getIdResource(this, "tv_title"));
        cancelButton = (Button) findViewById(PasscodePolicy.getIdResource(this, "btn_cancel"));
        backButton = (Button) findViewById(PasscodePolicy.getIdResource(this, "btn_back"));
        reregistButton = (Button) findViewById(PasscodePolicy.getIdResource(this, "btn_reregist"));
        keypadLayout = (RelativeLayout) findViewById(PasscodePolicy.getIdResource(this, "keypadView"));

        cancelButton.setOnClickListener(this);
        // The back button is optional in the layout, so it is wired only when present.
        if (backButton != null) {
            backButton.setOnClickListener(this);
        }

        /* 입력박스 초기화 */
        String prefix = "edit_pw4_";
        // A boxCount other than 4 or 6 shows neither box layout and keeps the edit_pw4_ prefix for
        // the box lookups below.
        if (boxCount == 4) {
            fourBoxLayout = (RelativeLayout) findViewById(PasscodePolicy.getIdResource(this, "square_input_4box"));
            fourBoxLayout.setVisibility(View.VISIBLE);
            prefix = "edit_pw4_";
        } else if (boxCount == 6) {
            sixBoxLayout = (RelativeLayout) findViewById(
                    PasscodePolicy.getIdResource(this, "square_input_6box"));
            sixBoxLayout.setVisibility(View.VISIBLE);
            prefix = "edit_pw6_";
        }

        if (resetCallbackEnabled == true) {
            if (reregistButton != null) {
                reregistButton.setOnClickListener(this);
                reregistButton.setVisibility(View.VISIBLE);
            }
        }

        // Boxes are looked up as prefix plus 1-based index, for example edit_pw6_1 to edit_pw6_6;
        // TYPE_NULL keeps the system keyboard away, so only the custom keypad feeds input.
        inputBoxes = new EditText[boxCount];
        for (int i = 0; i < boxCount; i++) {
            int id = PasscodePolicy.getIdResource(this, prefix + (i + 1));
            inputBoxes[i] = (EditText) findViewById(id);
            inputBoxes[i].setInputType(InputType.TYPE_NULL);
            inputBoxes[i].setOnClickListener(this);
        }

        DataCache dataCache = DataCache.getInstance();

        // Optional texts and images supplied through the DataCache singleton override the layout
        // defaults only when the cache has been initialised.
        if (dataCache.isInitialized()) {
            TextView text1 = (TextView) findViewById(PasscodePolicy.getIdResource(context, "text1"));
            text1.setText(dataCache.getString("text1"));
            TextView text2 = (TextView) findViewById(PasscodePolicy.getIdResource(context, "text2"));
            text2.setText(dataCache.getString("text2"));
            TextView text3 = (TextView) findViewById(PasscodePolicy.getIdResource(context, "text3"));
            text3.setText(dataCache.getString("text3"));

            ImageView image1 = (ImageView) findViewById(PasscodePolicy.getIdResource(context, "image1"));
            ImageView image2 = (ImageView) findViewById(PasscodePolicy.getIdResource(context, "image2"));
            ImageView image3 = (ImageView) findViewById(PasscodePolicy.getIdResource(context, "image3"));
            loadImage(dataCache, "image1", image1);
            loadImage(dataCache, "image2", image2);
            loadImage(dataCache, "image3", image3);
        }

        lockHandler = new SquareLockTimerHandler(this);

        // Applies the current orientation once at start; later rotations come through
        // onConfigurationChanged.
        adjustLayout(getResources().getConfiguration());

        // A lock saved by an earlier session is resumed by starting the lock timer handler with
        // message 0.
        if (prefs.getBoolean("passlockflag", false)) {
            lockHandler.sendEmptyMessage(0);
        } else {
            explainView.setText(hintText);
        }

        // Each mode sets its title and hint, resets the boxes and starts the keypad on its first
        // step; type 103 starts with the old-code step.
        if (passType == 101) {
            titleView.setText(getResources().getString(PasscodePolicy.getStringResource(context, "pc_t_regist")));
            hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_input"));
            explainView.setText(hintText);
            clearBoxBackgrounds();
            showKeypad(this.inputStep);

        } else if (passType == 103) {
            titleView.setText(getResources().getString(PasscodePolicy.getStringResource(context, "pc_t_modify")));
            hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_verify"));
            explainView.setText(hintText);
            clearBoxBackgrounds();
            showKeypad(this.originStep);

        } else {
            titleView.setText(getResources().getString(PasscodePolicy.getStringResource(context, "pc_t_verify")));
            hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_verify"));
            explainView.setText(hintText);
            clearBoxBackgrounds();
            showKeypad(this.inputStep);
        }
    }

    /**
     * Shakes the prompt, shows errorText right away and posts originalText back after 1000 ms; a
     * null argument skips that part, so showErrorMessage(null, null) only shakes.
     */
    private void showErrorMessage(String errorText, String originalText) {
        // The shake animation is loaded once and reused for later errors.
        if (shakeAnimation == null) {
            shakeAnimation = AnimationUtils.loadAnimation(this, PasscodePolicy.getDrawableResource(this, "pass_shake"));
        }

        explainView.startAnimation(shakeAnimation);

        if (errorText != null) {
            new Handler().post(new SquareLockTextRunnable(this, errorText));
        }
        if (originalText != null) {
            new Handler().postDelayed(new SquareTextRunnable(this, originalText), 1000);
        }
    }

    /**
     * Every non-null key must match the whole passcode, since Pattern.matches anchors both ends.
     * For example, key "[0-9]{6}" against "1234" fails and shows that entry's value. A null map
     * passes everything. With several failing expressions, Hashtable order decides which message
     * appears.
     */
    private boolean matchesRegexList(byte[] password) {
        String passcode = new String(password.clone());

        if (regexList == null) {
            return true;
        }

        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) regexList.entrySet()) {
            String expression = entry.getKey();
            if (expression == null) {
                continue;
            }

            if (!Pattern.matches(expression, passcode)) {
                showErrorMessage(entry.getValue(), hintText);
                return false;
            }
        }
        return true;
    }

    /**
     * Converts density-independent pixels with the display metrics, for example 60 dp at density
     * 2.0 gives 120 px.
     */
    public float dpToPixel(float dp) {
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * In landscape the keypad is pinned right with grey background and 60 dp top and bottom
     * padding, and the prompt scroll view sits to its left. In portrait the keypad goes to the
     * bottom with no padding and a transparent background, and the left-of rule is cleared.
     */
    private void adjustLayout(Configuration newConfig) {
        ScrollView explainScrollView = (ScrollView) findViewById(PasscodePolicy.getIdResource(context, "pinTitleScroll"));

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DisplayMetrics display = getResources().getDisplayMetrics();
            int height = display.heightPixels;
            int width = display.widthPixels;
            int margin = (int) dpToPixel(60.0f);
            // Keypad width is four fifths of the screen height, using integer division first: a
            // height of 1080 gives 216 shifted left by 2, which is 864 px.
            int keypadWidth = (height / 5) << 2;
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.width = keypadWidth;
            // The keypad height takes the screen width in landscape.
            lp.height = width;

            keypadLayout.setPadding(0, margin, 0, margin);
            keypadLayout.setBackgroundColor(Color.parseColor("#cbd3da"));
            keypadLayout.setLayoutParams(lp);
            keypadLayout.invalidate();

            if (Passcode_Auth.mUseNumBlankKeypad) {
                LinearLayout numpadLayout = (LinearLayout) findViewById(
                        PasscodePolicy.getIdResource(this, "num_keypad_fourlines"));
                RelativeLayout.LayoutParams numLP = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                numpadLayout.setLayoutParams(numLP);
                numpadLayout.invalidate();
            }

            RelativeLayout.LayoutParams explainParams = (RelativeLayout.LayoutParams) explainScrollView.getLayoutParams();
            explainParams.addRule(RelativeLayout.LEFT_OF, PasscodePolicy.getIdResource(this, "keypadView"));
            explainScrollView.setLayoutParams(explainParams);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            keypadLayout.setBackgroundColor(Color.parseColor("#00000000"));
            keypadLayout.setPadding(0, 0, 0, 0);
            keypadLayout.setLayoutParams(lp);
            keypadLayout.invalidate();

            if (Passcode_Auth.mUseNumBlankKeypad) {
                LinearLayout numpadLayout = (LinearLayout) findViewById(
                        PasscodePolicy.getIdResource(this, "num_keypad_fourlines"));
                RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                numpadLayout.setLayoutParams(llp);
                numpadLayout.invalidate();
            }

            RelativeLayout.LayoutParams explainParams = (RelativeLayout.LayoutParams) explainScrollView.getLayoutParams();
            // Passing 0 as the anchor removes the LEFT_OF rule that landscape added.
            explainParams.addRule(RelativeLayout.LEFT_OF, 0);
            explainScrollView.setLayoutParams(explainParams);
        }
    }

    /**
     * Chooses the prompt and keypad step from passType, verified and reinputMode, and restarts the
     * keypad on that step after resetting the boxes. Any type other than 102 and 103, including
     * 101, uses the new-entry and confirmation steps.
     */
    final void updateStep() {
        clearBoxBackgrounds();

        if (passType == 102) {
            hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_verify"));
            showKeypad(this.inputStep);

        } else if (passType == 103) {
            if (verified == false) {
                hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_verify"));
                showKeypad(this.originStep);
            } else {
                if (reinputMode == false) {
                    hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_input"));
                    showKeypad(this.inputStep);
                } else {
                    hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_reinput"));
                    showKeypad(this.reinputStep);
                }
            }

        } else {
            if (reinputMode == false) {
                hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_input"));
                showKeypad(this.inputStep);
            } else {
                hintText = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_reinput"));
                showKeypad(this.reinputStep);
            }
        }
        explainView.setText(hintText);
    }

    /**
     * Reports a failed registration for type 101 and USER_CANCEL for the verifying types, then
     * closes.
     */
    private void cancel() {
        if (passType == 101) {
            Passcode_Auth.passBack.onResultRegisterPassCode(false, null);
        } else {
            Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.USER_CANCEL);
        }

        finishActivity();
    }

    /**
     * Cancel during confirmation does not close the screen. It drops both entries and returns to
     * the first entry, and only cancels outright otherwise. Back always returns to the first
     * entry.
     */
    public void onClick(View v) {
        if ((v.getId() == PasscodePolicy.getIdResource(this, "btn_cancel")) ||
                (v.getId() == PasscodePolicy.getIdResource(this, "btn_cancel_row"))) {
            hideKeypad();

            if (reinputMode == true) {
                wipeBytes(firstPasscode);
                wipeBytes(secondPasscode);
                reinputMode = false;

                updateButtons();
                updateStep();

                return;
            }

            cancel();
            return;

        } else if ((v.getId() == PasscodePolicy.getIdResource(this, "btn_back")) || (v.getId() == PasscodePolicy.getIdResource(this, "btn_back_row"))) {
            hideKeypad();

            wipeBytes(firstPasscode);
            wipeBytes(secondPasscode);
            reinputMode = false;

            updateButtons();
            updateStep();

            return;
        }


        if ((v.getId() == PasscodePolicy.getIdResource(this, "btn_confirm")) || (v.getId() == PasscodePolicy.getIdResource(this, "btn_confirm_row"))) {
            // Confirm is ignored while the lock flag is set.
            if (!prefs.getBoolean("passlockflag", false)) {
                submitInput();
            }

        } else if ((v.getId() == PasscodePolicy.getIdResource(this, "btn_reregist")) || (v.getId() == PasscodePolicy.getIdResource(this, "btn_reregist_row"))) {
            Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.SELECT_RESET_CALLBACK);
            finishActivity();
            return;

        } else {
            // Any other view, such as a tapped box, zeroes all entries and restarts the keypad on
            // the new-entry step.
            resetInput();
            showKeypad(this.inputStep);
        }
    }

    private void clearBoxBackgrounds() {
        for (int i = 0; i < inputBoxes.length; i++) {
            inputBoxes[i].setBackgroundResource(PasscodePolicy.getDrawableResource(context, "pw_box"));
        }
    }

    /**
     * Second stage of registration: both entries are decrypted and compared byte for byte. A
     * mismatch clears only the confirmation entry and stays in reinputMode, so the user is asked
     * to confirm again.
     */
    private void verifyMatch() {
        if (this.firstPasscode == null || this.secondPasscode == null) {
            Toast.makeText(this, "keypad 오류", Toast.LENGTH_LONG).show();
            return;
        }

        byte[] first = keypad.getDecryptData(this.firstPasscode);
        byte[] second = keypad.getDecryptData(this.secondPasscode);

        if (Arrays.equals(first, second) == false) {
            showErrorMessage(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_mismatch")), hintText);

            wipeBytes(first);
            wipeBytes(second);
            wipeBytes(this.secondPasscode);

            updateStep();

            return;
        }

        // When Passcode_Auth.mBeforeVerficationBlock is set, a new code whose hash equals the
        // stored PASSKEY is refused, and the flow returns to the first entry.
        if (Passcode_Auth.mBeforeVerficationBlock) {
            String currentHash = hashPasscode(first);

            if (currentHash.equalsIgnoreCase(prefs.getString("PASSKEY", ""))) {
                showErrorMessage(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_beforelock")),
                        getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_input")));
                hideKeypad();

                wipeBytes(this.secondPasscode);
                wipeBytes(this.firstPasscode);
                reinputMode = false;

                updateButtons();
                updateStep();

                return;
            }
        }

        // On success the new hash replaces PASSKEY and the failure count resets before the result
        // is reported and the screen closes.
        String strHash = hashPasscode(first);
        editor.putString("PASSKEY", strHash);
        editor.commit();

        editor.putInt("passretrycount", 0);
        editor.commit();

        if (passType == 103) {
            Passcode_Auth.passBack.onResultVerifyPassCode(true, null);

        } else if (passType == 101) {
            Passcode_Auth.passBack.onResultRegisterPassCode(true, null);
        }
        finishActivity();
    }

    /**
     * Hashes the decrypted entry and compares it with PASSKEY. A match resets the failure count
     * and marks the code verified. Type 102 then reports success and closes, while type 103 moves
     * on to the new-code step.
     */
    private void verifyInput(byte[] pass) {
        if (pass == null) {
            return;
        }
        byte[] passCode = this.keypad.getDecryptData(pass);

        String curPass = hashPasscode(passCode);

        if (curPass.equalsIgnoreCase(prefs.getString("PASSKEY", ""))) {
            editor.putInt("passretrycount", 0);
            editor.commit();
            verified = true;

            if (passType == 102) {
                Passcode_Auth.passBack.onResultVerifyPassCode(true, null);
                finishActivity();
            } else if (passType == 103) {
                this.updateStep();
            }
            return;

        }

        clearBoxBackgrounds();

        wipeBytes(passCode);
        wipeBytes(pass);

        // Each miss adds one to passretrycount. With mRetryCountConf 5, misses 1 to 4 show the
        // pc_m_fail text with the count and the limit. The fifth miss reaches 5 and locks instead.
        editor.putInt("passretrycount", prefs.getInt("passretrycount", 0) + 1);
        editor.commit();

        if (prefs.getInt("passretrycount", 0) < Passcode_Auth.mRetryCountConf) {
            String message = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_fail"),
                    prefs.getInt("passretrycount", 0), Passcode_Auth.mRetryCountConf);
            String errorText = String.format(message);

            showErrorMessage(errorText, hintText);
        }

        if (prefs.getInt("passretrycount", 0) >= Passcode_Auth.mRetryCountConf) {
            // The lock start time and flag are saved, so the lock timer handler, and a later
            // onCreate, can resume it.
            editor.putLong("passlocktime", System.currentTimeMillis());
            editor.putBoolean("passlockflag", true);
            editor.commit();

            showErrorMessage(null, null);
            lockHandler.sendEmptyMessage(0);
        }

        if (passType == 102) {
            wipeBytes(this.firstPasscode);

            // Restarts the step that failed; showKeypad returns early while locked, so only the
            // keypad area is shown.
            this.showKeypad(this.inputStep);
        } else if (passType == 103) {
            wipeBytes(this.originPasscode);

            this.showKeypad(this.originStep);
        }
    }

    /**
     * Stops pending lock timer messages before finishing, and marks the session done so onPause
     * does not also report a cancel.
     */
    final void finishActivity() {
        finished = true;

        if (lockHandler != null) {
            lockHandler.removeMessages(0);
        }

        finish();
    }

    /**
     * Returns the SHA-256 digest as Base64 without line breaks, which is 44 characters for any
     * input.
     */
    private static String hashPasscode(byte[] passcode) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(passcode);

            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);

        } catch (Exception e) {
            e.printStackTrace();
            return Base64.encodeToString(passcode, Base64.NO_WRAP);
        }
    }

    /**
     * Routes a confirm: verifying types check the entry against PASSKEY, and a registration in its
     * second round goes to verifyMatch. The first round of a new code runs three checks in order:
     * the single expression, then the ignore list, then the expression list. Each check runs only
     * if the previous one passed, and only the first failure's message is shown.
     */
    final void submitInput() {
        if (passType == 102) {
            verifyInput(firstPasscode);
            return;
        } else if (passType == 103 && verified == false) {
            verifyInput(originPasscode);
            return;
        }

        if (reinputMode == false) {
            if (firstPasscode == null) {
                Toast.makeText(this.context, "keypad 오류", Toast.LENGTH_SHORT).show();
            }
            byte[] first = this.keypad.getDecryptData(this.firstPasscode);

            boolean isRegexCheckPassed = true;
            if (this.regexPattern != null) {
                if (!Pattern.matches(this.regexPattern, new String(first))) {
                    this.showErrorMessage(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_expression")), hintText);
                    isRegexCheckPassed = false;
                }
            }

            if (isRegexCheckPassed) {
                if (this.ignoreList != null) {
                    PasscodePolicy policy = new PasscodePolicy(first.clone());

                    String message = null;
                    if ((message = policy.findMatchingMessage(this.ignoreList)) != null &&
                            !message.equals("")) {
                        this.showErrorMessage(message, hintText);
                        isRegexCheckPassed = false;
                    }
                }
                if (isRegexCheckPassed) {
                    if (!matchesRegexList(first)) {
                        isRegexCheckPassed = false;
                    }
                }
            }
            // Passing all checks starts the confirmation round. updateStep runs either way and
            // reopens the keypad on the step the flags now select.
            if (isRegexCheckPassed) {
                this.reinputMode = true;
                this.updateButtons();
            }
            this.updateStep();
            return;

        } else {
            verifyMatch();
        }
    }

    /**
     * Shows back during confirmation and cancel otherwise; any exception, such as the optional
     * back button being absent, is ignored.
     */
    private void updateButtons() {
        try {
            if (reinputMode == false) {
                backButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);

            } else {
                backButton.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    /**
     * The hardware back key behaves like the cancel button: during confirmation it returns to the
     * first entry, otherwise it cancels the session.
     */
    public boolean onKeyDown(int keycode, KeyEvent event) {
        if (keycode == KeyEvent.KEYCODE_BACK) {
            hideKeypad();

            if (reinputMode == true) {
                wipeBytes(firstPasscode);
                wipeBytes(secondPasscode);

                reinputMode = false;

                updateButtons();
                updateStep();

            } else {
                cancel();
            }
        }
        return false;
    }

    /**
     * Zeroes all passcode buffers and closes the keypad when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        wipeBytes(firstPasscode);
        wipeBytes(secondPasscode);
        wipeBytes(originPasscode);

        hideKeypad();
    }

    /**
     * Overwrites the array with zeros in place; the fields keep referring to the same, now zeroed,
     * arrays.
     */
    private static void wipeBytes(byte[] data) {
        if (data == null) {
            return;
        }
        try {
            for (int i = 0; i < data.length; i++) {
                data[i] = 0x00;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Leaving the screen always ends it. Unless a result was already reported, a cancel is
     * reported first. The transition animation is suppressed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        lockHandler.removeMessages(0);

        overridePendingTransition(0, 0);

        if (!finished) {
            cancel();
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Whole seconds since lastTime, rounded down: a time 12,500 ms in the past gives 12.
     */
    public int getElapsedSecond(long lastTime) {
        return (int) ((System.currentTimeMillis() - lastTime) / 1000);
    }

    /**
     * Resets box backgrounds and zeroes all three entry buffers.
     */
    final void resetInput() {
        clearBoxBackgrounds();

        wipeBytes(this.firstPasscode);
        wipeBytes(this.secondPasscode);
        wipeBytes(this.originPasscode);
    }

    private void hideKeypad() {
        if (keypadLayout != null) {
            keypadLayout.setVisibility(View.GONE);
        }

        if (this.keypad != null) {
            this.keypad.closeKeypad();
        }

        // FLAG_SECURE is cleared only on API 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * The keypad area is made visible even while locked, but no keypad is started until the lock
     * flag clears. Otherwise the numeric half keypad is set up without toolbar or screenshots,
     * with masking 2, a maximum length of boxCount and the given step name. Input is then
     * delivered to keypadCallback.
     */
    private void showKeypad(String fieldName) {
        keypadLayout.setVisibility(View.VISIBLE);

        if (prefs.getBoolean("passlockflag", false)) {
            return;
        }

        // Key shuffling is turned off only when Passcode_Auth.mKeypadSuffleDisable is set.
        if (Passcode_Auth.mKeypadSuffleDisable) {
            this.keypad.setNumUseReplace(false);
        }

        this.keypad.setFullMode(false);
        this.keypad.setHalfModeToolbarHidden(true);
        this.keypad.setUseSpeaker(this.speakerEnabled);
        this.keypad.setScreenshot(false);
        this.keypad.setFieldName(fieldName);
        this.keypad.setMasking(2);
        this.keypad.setMaxLength(this.boxCount);

        // Half number type 3 is used with the blank-key number pad, 0 otherwise.
        if (Passcode_Auth.mUseNumBlankKeypad)
            this.keypad.setHalfNumType(3);
        else
            this.keypad.setHalfNumType(0);

        this.keypad.startNumKeypad(this.keypadCallback);
    }

    /**
     * A drawable named by the cached filename takes priority over a cached bitmap; with neither,
     * the view keeps its layout image.
     */
    private void loadImage(DataCache dataCache, String id, ImageView view) {
        String filename = dataCache.getValue(id, "filename");
        Bitmap bitmap = dataCache.getBitmap(id);

        if (filename != null) {
            view.setImageResource(PasscodePolicy.getDrawableResource(context, filename));
        } else if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (keypad != null) {
            keypad.configurationChanged(newConfig);
        }

        adjustLayout(newConfig);

        super.onConfigurationChanged(newConfig);
    }
}
