/*
 * Runs a full-screen passcode screen in three modes: registering a new passcode, changing it after
 * the current one is confirmed, and verifying it. Entry goes through a custom on-screen keypad,
 * not the system keyboard. onCreate picks the mode from the intent, switching to registration when
 * no stored hash exists, then sets up the fields and opens the keypad on the first field. Keypad
 * completions reach onKeypadInputDone, which moves from field to field and finally calls
 * finishRegistration, verifyModifiedInput or verifyInput. Those decrypt the keypad buffers, apply
 * the regex and deny-list checks, and keep a Base64 SHA-256 hash plus retry and lock state in
 * default shared preferences. Results go back through Passcode_Auth.passBack, and a pause always
 * ends the screen.
 */
package com.soltato.lib_passcode.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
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

/**
 * Acts as its own click listener for the buttons and input fields. onClick tells them apart by ids
 * looked up by name through PasscodePolicy, so the layout ids must keep these names.
 */
public class Passcode_UI extends Activity  implements OnClickListener {

	/**
	 * Default preferences hold PASSKEY, passretrycount, passlockflag, passlocktime and the stored
	 * snapshot of the retry settings. Every write is committed at once, so the reads that follow
	 * in the same method see the new value.
	 */
	SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;
	/**
	 * Created in onCreate as a PasscodeLockTimerHandler. Message 0 is sent on resume and when a
	 * lockout starts, and onPause removes any pending one.
	 */
	Handler handler = null;

	EditText firstInput = null;
	EditText secondInput = null;
	EditText prePwInput = null;

	Button confirmButton = null;
	private Button reregistButton = null;
	private Button cancelButton = null;

	private ImageView iconImage = null;
	TextView explainText = null;
	private TextView explain2Text = null;
	private TextView explain3Text = null;
	private TextView titleText = null;
	private ScrollView scrollView = null;
	Context context = null;

	/**
	 * Mode selector from the PASS_TYPE extra: 101 registers, 103 changes, and anything else,
	 * including the default 102, verifies. onCreate sets it to 101 when no PASSKEY is stored.
	 */
	int passType = 102;
	int pendingCount = 0;
	boolean autoVerifyEnable = false;
	private boolean resetCallbackEnable = false;
	/**
	 * Set only by finishPasscode. onPause checks it to decide whether leaving the screen must be
	 * reported as a user cancel.
	 */
	private boolean finishRequested = false;

	// 검증, 등록시 입력되는 값을 암호화 객체로 이관
	byte[] firstEncrypted = null;
	/**
	 * Keypad-encrypted buffers for the three fields, decrypted only when a submit runs. wipeBytes
	 * zero-fills them after a mismatch, a failed policy check and on destroy.
	 */
	byte[] secondEncrypted = null;
	byte[] prePwEncrypted = null;

	// 커서 ImageView 객체
	ImageView prePwCursor = null;
	/**
	 * Cursor views are found per mode: secondCursor outside verify mode and prePwCursor only in
	 * change mode. That is why the show and hide helpers null-check each cursor.
	 */
	ImageView firstCursor = null;
	ImageView secondCursor = null;

	// 커서 Animation 객체
	AnimationDrawable firstCursorAnim = null;
	AnimationDrawable secondCursorAnim = null;
	AnimationDrawable prePwCursorAnim = null;

	private RelativeLayout prePwBox = null;
	private RelativeLayout secondBox = null;
	private RelativeLayout keypadLayout = null;

	private boolean keypadSpeakerEnable = false;

	/**
	 * Optional policies from intent extras. regexList maps each pattern to the message shown when
	 * it fails, and ignoreList is handed to PasscodePolicy.findMatchingMessage. A null map turns
	 * that check off.
	 */
	private Hashtable ignoreList = null;
	private Hashtable regexList = null;

	MagicVKeypad keypad = null;

	String defaultMessage = null;
	private String regex = null;
	/**
	 * Width of one password bullet, measured on the first centred cursor placement and reused
	 * after that.
	 */
	private int bulletWidth = 0;
	private Animation shakeAnimation = null;
	/**
	 * One listener instance, passed to every startNumKeypad or startCharKeypad call.
	 */
	private MagicVKeypadOnClickInterface keypadListener = new PasscodeKeypadListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;

		// The no-title feature must be requested before setContentView; the framework throws if it
		// is requested later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(PasscodePolicy.getLayoutResource(this,"passcode_new_ui"));

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefsEditor = prefs.edit();

		passType = getIntent().getIntExtra("PASS_TYPE", 102);

		// In change and verify modes the retry policy is pinned while failures are outstanding.
		// With zero failures, the current Passcode_Auth limits are saved as the snapshot. With any
		// failure recorded, a limit that differs from the snapshot ends the screen. Example: 2
		// failures stored under a retry limit of 5, and the app now asks for 10, so it is
		// rejected.
		if( passType == 103 || passType == 102 ) {
			int maxLockCount = prefs.getInt("passmaxLockCount", 0);
			int lockTimeConf = prefs.getInt("passlocktimeConf", 0);
			int retryCountConf = prefs.getInt("passretrycountConf", 0);

			if( prefs.getInt("passretrycount", 0) > 0 ) {
				if(! ( 	( maxLockCount == Passcode_Auth.mMaxLockCount ) && 
						( lockTimeConf == Passcode_Auth.mPassLockTimeConf ) && 
						( retryCountConf == Passcode_Auth.mRetryCountConf )
					)
				) {
					// Reports IGNORE_MAX_LOCK_COUNT_SET and closes before any view is set up.
					Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.IGNORE_MAX_LOCK_COUNT_SET);

					finishPasscode();

					// Returning here leaves the views, keypad and handler null. closeKeypad,
					// reached from onDestroy, null-checks the keypad and scroll view.
					return;
				}
			}else{
				// 실패한 횟수가 없는 경우 설정을 저장합니다.
				prefsEditor.putInt("passmaxLockCount", Passcode_Auth.mMaxLockCount);
				prefsEditor.putInt("passlocktimeConf", Passcode_Auth.mPassLockTimeConf);
				prefsEditor.putInt("passretrycountConf", Passcode_Auth.mRetryCountConf);
				prefsEditor.commit(); // 무조건 커밋 합니다.
			}
		}

		autoVerifyEnable = getIntent().getBooleanExtra("AUTO_VERIFY_ENABLE",false);
		resetCallbackEnable = getIntent().getBooleanExtra("RESET_CALLBACK_ENABLE", false);
		regex = getIntent().getStringExtra("PASSCODE_REGULAR_EXPRESSION");
		keypadSpeakerEnable = getIntent().getBooleanExtra("KEYPAD_ACCESSIBILITY_SPEAKER_ENABLE", false);

		if(getIntent().getSerializableExtra("IGNORE_LIST") != null) {
			// The extra must be a HashMap. Copying it into a Hashtable means a null key or value
			// would throw during the copy.
			ignoreList = new Hashtable((HashMap)getIntent().getSerializableExtra("IGNORE_LIST"));
		}

		if(getIntent().getSerializableExtra("PASSCODE_REGULAR_EXPRESSION_LIST") != null) {
			regexList = new Hashtable((HashMap)getIntent().getSerializableExtra("PASSCODE_REGULAR_EXPRESSION_LIST"));
		}

		iconImage = (ImageView) findViewById(PasscodePolicy.getIdResource(this,"icon_passcode"));
		explainText = (TextView) findViewById(PasscodePolicy.getIdResource(this,"tv_explain"));
		titleText = (TextView) findViewById(PasscodePolicy.getIdResource(this,"tv_title"));
		confirmButton = (Button) findViewById(PasscodePolicy.getIdResource(this,"btn_confirm"));
		cancelButton = (Button) findViewById(PasscodePolicy.getIdResource(this,"btn_cancel"));
		reregistButton = (Button) findViewById(PasscodePolicy.getIdResource(this,"btn_reregist"));
		firstInput = (EditText) findViewById(PasscodePolicy.getIdResource(this,"edit_pw_first"));
		secondInput = (EditText) findViewById(PasscodePolicy.getIdResource(this,"edit_pw_second"));
		prePwInput = (EditText) findViewById(PasscodePolicy.getIdResource(this,"edit_pw_prepw"));

		secondBox = (RelativeLayout) findViewById(PasscodePolicy.getIdResource(this,"edit_pw_second_box"));
		prePwBox = (RelativeLayout) findViewById(PasscodePolicy.getIdResource(this,"edit_pw_prepw_box"));

		keypadLayout = (RelativeLayout) findViewById(PasscodePolicy.getIdResource(this,"keypadView"));

		explain2Text = (TextView) findViewById(PasscodePolicy.getIdResource(this,"tv_exp2"));
		explain3Text = (TextView) findViewById(PasscodePolicy.getIdResource(this,"tv_exp3"));

		confirmButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

		// The re-register button is optional in the layout and is shown only when
		// RESET_CALLBACK_ENABLE is set. Pressing it reports SELECT_RESET_CALLBACK.
		if( reregistButton != null ) reregistButton.setOnClickListener(this);
		if( resetCallbackEnable &&  reregistButton != null ) reregistButton.setVisibility(View.VISIBLE);

		// 테마 적용
		DataCache mCache = DataCache.getInstance();

		// Theme texts and images replace the layout's own only when the shared DataCache has been
		// initialized.
		if(mCache.isInitialized()){
			((TextView) findViewById(PasscodePolicy.getIdResource(context,"text1"))).setText(mCache.getString("text1"));
			((TextView) findViewById(PasscodePolicy.getIdResource(context,"text2"))).setText(mCache.getString("text2"));
			((TextView) findViewById(PasscodePolicy.getIdResource(context,"text3"))).setText(mCache.getString("text3"));

			ImageView image1 = (ImageView) findViewById(PasscodePolicy.getIdResource(context,"image1"));
			ImageView image2 = (ImageView) findViewById(PasscodePolicy.getIdResource(context,"image2"));
			ImageView image3 = (ImageView) findViewById(PasscodePolicy.getIdResource(context,"image3"));
			loadThemeImage(mCache, "image1", image1);
			loadThemeImage(mCache, "image2", image2);
			loadThemeImage(mCache, "image3", image3);
		}

		// 키패드 옵션 값이 초기값인 경우 변경하여 저장합니다.
		SharedPreferences keypadPrefs = getSharedPreferences("DS_Keypad",Context.MODE_PRIVATE);
		SharedPreferences.Editor keypadPrefsEditor = keypadPrefs.edit();
		int keycode = keypadPrefs.getInt("keyOption1", 201);

		// When keyOption1 still holds its default 201, it is rewritten to 200 before the keypad is
		// built, so later launches find 200.
		if( keycode == 201 ) {
			keypadPrefsEditor.putInt("keyOption1", 200);
			keypadPrefsEditor.commit();
		}

		// The keypad must exist before the mode branches, because each branch may read
		// getEncryptData and every branch ends in showKeypad.
		keypad = new MagicVKeypad();
		keypad.initializeMagicVKeypad(this,
				"WfR2tx8LxrycSs2GTawKXhcWCZnmcfO/1S5Kl380BNq+6Ngu7jiTQ/YMf9YykUSQkQ1mXLJrqrVausUQtg5CfzlwpR5LlBiQzxqUddTLLppNthDD18NktDf6c3vTWssTRABzdqAhQhfxFJt+huZrvWBa6oMDERgmQP9DAnN+Zik7OT0n9CpuCJR5vXKq/aiR6JLyc1NV5wHt2enJOj7k+HCTehGcZdA3NDynPAchtbVCabJOULH58a5gBIkbJxc5SWPCnF2FKWQs09w4nz4GVmjLUquTIkXARfl4OsNTwwS4EP/pLC45wdBoECd9PufBdOgfkjTFwfC+vEq+acsf/Q==");

		// With no stored hash, every mode falls back to registration. This must run before the
		// cursor lookups, which depend on passType.
		if( prefs.getString("PASSKEY", "") == null || prefs.getString("PASSKEY", "").equals("")  ) {
			passType = 101;
		}

		scrollView = (ScrollView)findViewById(PasscodePolicy.getIdResource(this,"scrollview_title"));
		
		firstCursor = (ImageView) findViewById(PasscodePolicy.getIdResource(context,"cursor_first"));
		// The cursor drawable must be an AnimationDrawable, or this cast throws.
		firstCursorAnim = (AnimationDrawable) firstCursor.getDrawable();
		
		if( passType != 102 ) {
			secondCursor = (ImageView) findViewById(PasscodePolicy.getIdResource(context,"cursor_second"));
			secondCursorAnim = (AnimationDrawable) secondCursor.getDrawable();
		}

		if( passType == 103 ) {
			prePwCursor = (ImageView) findViewById(PasscodePolicy.getIdResource(context,"cursor_prepw"));
			prePwCursorAnim = (AnimationDrawable) prePwCursor.getDrawable();
		}

		handler = new PasscodeLockTimerHandler(this);

		if( !prefs.getBoolean("passlockflag", false) ) {
			explainText.setText(defaultMessage);
		}

		// Registration shows the first and confirmation fields. Change mode also shows the
		// current-passcode box. Verify mode hides everything except the first field.
		if (passType == 101) { // 비밀번호 신규 생성
			titleText.setText(getResources().getString(PasscodePolicy.getStringResource(context, "pc_t_regist")));
			defaultMessage = getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_regist"));
			explainText.setText(defaultMessage);

			prePwBox.setVisibility(View.GONE);
			explain3Text.setVisibility(View.GONE);

			firstInput.setHint(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_input")));
			secondInput.setHint(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_reinput")));

			// TYPE_NULL keeps the system soft keyboard from opening, so input comes only from the
			// custom keypad.
			firstInput.setInputType(InputType.TYPE_NULL);
			secondInput.setInputType(InputType.TYPE_NULL);

			firstInput.setOnClickListener(this);
			secondInput.setOnClickListener(this);

			// 입력된 데이터가 있는 경우 게터를 통해 해당 데이터를 가져옵니다.
			if( passType == 101 ) {
				String str = secondInput.getText().toString();

				if (str.length() > 0)
					secondEncrypted = keypad.getEncryptData();
			}

			// Registration starts on the first field; a keypad completion then moves it to
			// SecondKey.
			showKeypad("FirstKey");

		} else if (passType == 103) { // 비밀번호 수정
			titleText.setText(getResources().getString(PasscodePolicy.getStringResource(context, "pc_t_modify")));

			defaultMessage = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_modify"));
			explainText.setText(defaultMessage);

			firstInput.setHint(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_input")));
			secondInput.setHint(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_reinput")));
			prePwInput.setHint(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_verify")));

			firstInput.setInputType(InputType.TYPE_NULL);
			secondInput.setInputType(InputType.TYPE_NULL);
			prePwInput.setInputType(InputType.TYPE_NULL);

			firstInput.setFocusable(true);

			firstInput.setOnClickListener(this);
			secondInput.setOnClickListener(this);
			prePwInput.setOnClickListener(this);

			// 입력된 데이터가 있는 경우 게터를 통해 해당 데이터를 가져옵니다.
			if(  passType == 103 ) {
				String str = prePwInput.getText().toString();

				if (str.length() > 0)
					prePwEncrypted = keypad.getEncryptData();
			}

			// Change mode starts on the current-passcode field, not on the new one.
			showKeypad("PrePWKey");

		} else { // 비밀번호 검증

			titleText.setText(getResources().getString(PasscodePolicy.getStringResource(context, "pc_t_verify")));
			defaultMessage = getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_verify"));
			explainText.setText(defaultMessage);

			prePwBox.setVisibility(View.GONE);
			secondBox.setVisibility(View.GONE);
			explain2Text.setVisibility(View.GONE);
			explain3Text.setVisibility(View.GONE);

			firstInput.setHint(getResources().getString(PasscodePolicy.getStringResource(context, "pc_m_hint_verify")));
			firstInput.setInputType(InputType.TYPE_NULL);
			firstInput.setOnClickListener(this);
			firstInput.setFocusable(true);

			// Text already in the field at creation gets the keypad's current encrypted data, so a
			// submit can decrypt it.
			String str = firstInput.getText().toString();

			if (str.length() > 0)
				firstEncrypted = keypad.getEncryptData();

			showKeypad("FirstKey");
		}

		// 키패드가 열린 상태로 스크롤 영역의 크기를 조정합니다.
		adjustScrollHeight(true);

		// 타이틀 영역의 레이아웃 변경을 감지합니다.
		try {
			// Any failure while finding the title or adding the PasscodeLayoutListener is
			// swallowed, so creation still finishes.
			RelativeLayout title = (RelativeLayout)findViewById(PasscodePolicy.getIdResource(context,"passcode_title"));

			title.getViewTreeObserver().addOnGlobalLayoutListener(new PasscodeLayoutListener(this, title));

		}catch(Exception e) {
		}
		
		updateKeypadLayout(getResources().getConfiguration()); // 처음인경우 컨피규레이션을 가져옵니다.
	}

	// 키패드 노출의 경우에 따른 스크롤 크기 조정
	void adjustScrollHeight( boolean bOpen ) {
		// Half of a screen dimension is used only by the landscape character keypad. Example:
		// heightPixels 1080 gives 540; minus a 200 px title this leaves a 340 px scroll area. An
		// unmeasured title (height 0) counts as 70 dp.
		int layoutHeight = 0;

		DisplayMetrics metrics = getResources().getDisplayMetrics();

		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			layoutHeight = metrics.heightPixels;

		}else if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			layoutHeight = metrics.widthPixels;
		}

		if( layoutHeight > 0 ) layoutHeight = layoutHeight/2;

		ViewGroup.LayoutParams params = scrollView.getLayoutParams();

		// 가로, 세로 별 높이를 설정합니다.
		RelativeLayout title = (RelativeLayout)findViewById(PasscodePolicy.getIdResource(context,"passcode_title"));

		int iconHeight = title.getHeight();

		if( iconHeight == 0 ) iconHeight = dpToPixel(70);

		if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			if( !bOpen ) {
				params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

			}else{
				// In landscape, updateKeypadLayout places the numeric keypad beside the content,
				// so the scroll keeps full height. The character keypad takes the lower half of
				// the screen instead.
				if( !Passcode_Auth.mUseNumKeypad ) {
					if( layoutHeight > 0 ) {
						params.height = layoutHeight - iconHeight;

					}else{
						params.height = dpToPixel(150);
					}
				}else{
					params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
				}
			}
		}else if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			// In portrait the open height comes from the passcode_insertBox_height dimension, and
			// the halved width is not used.
			if( bOpen ) {
				params.height = getResources().getDimensionPixelSize(PasscodePolicy.getDimenResource(context,"passcode_insertBox_height"));

			}else{
				params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			}
		}

		scrollView.setLayoutParams( params );
	}

	/**
	 * A named drawable in the cache wins over a cached bitmap. With neither, the view keeps its
	 * layout image.
	 */
	private void loadThemeImage(DataCache mCache, String key, ImageView img) {
		String name = mCache.getValue(key, "filename");
		Bitmap bitmap = mCache.getBitmap(key);

		if(name != null)
			img.setImageResource(PasscodePolicy.getDrawableResource(context, name));
		else if(bitmap != null)
			img.setImageBitmap(bitmap);
	}
	
	/**
	 * Every key in regexList is a pattern the whole passcode must match. The first one that fails
	 * shows its mapped message and rejects the passcode. Hashtable iteration order is unspecified,
	 * so when several patterns fail, which message appears is not fixed. The bytes become a String
	 * in the platform default charset.
	 */
	private boolean checkRegexList(byte[] buffer) {

		String pattern = new String(buffer.clone());

		// 필터 사용자 옵션 정책이 별도로 존재하지 않는다면 패스
		if( regexList == null ) {
			return true;
		}

		for(  Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)regexList.entrySet()){
			String regexString = entry.getKey();

			// 키가 비어있으면 패스
			if( regexString == null ) {
				continue;
			}

			if( !Pattern.matches(regexString, pattern)) {
				showError(entry.getValue(),defaultMessage);

				return false;
			}
		}

		return true;
	}

	/**
	 * Pattern.matches needs the whole string to match. For example, [0-9]{6} accepts 123456 but
	 * rejects 1234567 and 12a456.
	 */
	private boolean checkRegex(byte[] buffer) {
		// RX 패턴 체크
		if(regex == null) {
			return true;
		}

		String pattern = new String(buffer);

		if(!Pattern.matches(regex, pattern)) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_expression")), defaultMessage);

			return false;
		}

		return true;
	}

	/**
	 * PasscodePolicy gets its own copy of the bytes. Any non-empty message it finds in ignoreList
	 * is shown as the error and rejects the passcode.
	 */
	private boolean checkIgnoreList(byte[] buffer) {
		if(ignoreList == null) {
			return true;
		}

		String message = null;

		PasscodePolicy policy = new PasscodePolicy(buffer.clone());

		if((message = policy.findMatchingMessage(ignoreList)) != null && !message.equals("")) {
			showError(message, defaultMessage);

			return false;
		}

		return true;
	}

	/**
	 * Shakes the icon and the explanation, shows the error, and after one second hands
	 * afterMessage to PasscodeTextRunnable. A null errorMessage keeps the current text and a null
	 * afterMessage schedules nothing; the lockout path uses this to shake only.
	 */
	private void showError(String errorMessage, String afterMessage) {
		// 흔들기 애니메이션 적용
		if( shakeAnimation == null ) {
			shakeAnimation = AnimationUtils.loadAnimation(this, PasscodePolicy.getDrawableResource(this, "pass_shake"));
		}

		iconImage.startAnimation(shakeAnimation);
		explainText.startAnimation(shakeAnimation);

		if( errorMessage != null )
			explainText.setText(errorMessage);

		if( afterMessage != null ) {
			// This local Handler uses the calling thread's looper, so the field handler is left to
			// the lock messages.
			Handler handler = new Handler();
			handler.postDelayed(new PasscodeTextRunnable(this, afterMessage), 1000);
		}
	}

	/**
	 * Reports failure through the callback for the mode: the register callback with no code during
	 * registration, USER_CANCEL otherwise. finishPasscode then sets finishRequested, so onPause
	 * does not report a second cancel.
	 */
	private void cancel() {
		if( passType == 101 ) {
			Passcode_Auth.passBack.onResultRegisterPassCode(false, null);
		}else{
			Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.USER_CANCEL);
		}

		finishPasscode();
	}

	/**
	 * Cancel closes the keypad before reporting. Confirm does nothing while passlockflag is set.
	 * Tapping an input field clears its text and reopens the keypad for that field, so a partial
	 * entry is discarded.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == PasscodePolicy.getIdResource(this,"btn_cancel")) {
			closeKeypad();
			cancel();

		} else if (v.getId() == PasscodePolicy.getIdResource(this,"btn_confirm")) {
			if (prefs.getBoolean("passlockflag", false) == true)
				return;
			submitInput();

		} else if( v.getId() == PasscodePolicy.getIdResource(this,"btn_reregist")) {
			Passcode_Auth.passBack.onResultVerifyPassCode(false, PasscodeResult.SELECT_RESET_CALLBACK);
			finishPasscode();

		} else if (v.getId() == PasscodePolicy.getIdResource(this,"edit_pw_first")) {
			firstInput.setText("");
			showKeypad("FirstKey");

		} else if (v.getId() == PasscodePolicy.getIdResource(this,"edit_pw_second")) {
			secondInput.setText("");
			showKeypad("SecondKey");

		} else if (v.getId() == PasscodePolicy.getIdResource(this,"edit_pw_prepw")) {
			prePwInput.setText("");
			showKeypad("PrePWKey");
		}
	}

	/**
	 * After a failed registration or change check, empties both new-passcode fields and zero-fills
	 * the decrypted and encrypted buffers. Entry then restarts at the first field; the
	 * current-passcode field is not touched.
	 */
	private void resetInputs(byte[] firstData, byte[] secondData) {
		firstInput.setText("");
		secondInput.setText("");

		wipeBytes(firstData);
		wipeBytes(secondData);
		wipeBytes(firstEncrypted);
		wipeBytes(secondEncrypted);

		showKeypad("FirstKey");
	}

	// 비밀번호 신규 등록
	final void finishRegistration() {
		// Length checks use the visible text of both fields. With min 4 and max 8, for example, a
		// 3-character entry gets pc_m_short and a 9-character one gets pc_m_long. The keypad
		// buffers are decrypted only after these checks pass.
		String firstPw = firstInput.getText().toString();
		String secondPw = secondInput.getText().toString();

		if (firstPw.length() <= 0 || secondPw.length() <= 0) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_empty")), defaultMessage);

			return;
		} else if (firstPw.length() < Passcode_Auth.mKeypadMinLength || secondPw.length() < Passcode_Auth.mKeypadMinLength) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_short")), defaultMessage);

			return;
		} else if (firstPw.length() > Passcode_Auth.mKeypadMaxLength || secondPw.length() > Passcode_Auth.mKeypadMaxLength) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_long")), defaultMessage);

			return;
		}

		// Both encrypted buffers must have been filled from the keypad. Otherwise a toast appears
		// and nothing is stored.
		if (firstEncrypted == null || secondEncrypted == null) {
			Toast.makeText(this, "keypad 오류", Toast.LENGTH_LONG).show();
			return;
		}

		// 암호화 데이터 객체로부터 버퍼를 받아옵니다.
		byte[] firstBytes = keypad.getDecryptData(firstEncrypted);
		byte[] secondBytes = keypad.getDecryptData(secondEncrypted);

		// byte 값 비교
		if (!Arrays.equals(firstBytes, secondBytes)) { // 첫번째 암호와 두번째 암호가 틀린 경우
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_mismatch")), defaultMessage);

			// resetInputs also zero-fills the decrypted arrays, so they hold only zeros after this
			// call.
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// 입력된 문자열이 RX 패턴에 맞는지 체크를 합니다.

		if( !checkRegex( firstBytes ) ) {
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// List 에 패턴에 맞는 지 체크를 합니다.
		if( !checkRegexList(firstBytes)) {
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// 사용 금지 목록에 해당하는지 체크합니다.
		if(!checkIgnoreList(firstBytes)) {
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// Only the hash is stored. The refresh runnable starts on its own thread, the register
		// callback reports success, and the retry counter goes back to zero.
		String symbolKey = hashPasscode(firstBytes);

		prefsEditor.putString("PASSKEY", symbolKey);
		prefsEditor.commit();

		new Thread(new PasscodeRefreshRunnable(this)).start();

		Passcode_Auth.passBack.onResultRegisterPassCode(true, null);

		prefsEditor.putInt("passretrycount", 0);
		prefsEditor.commit();
	}

	// 비밀번호 검증
	final void verifyInput() {

		// Verification applies the same empty, short and long checks to the first field before
		// decrypting it.
		String verifierFirst = firstInput.getText().toString();

		if (verifierFirst.length() <= 0) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_empty")), defaultMessage);

			return;
		} else if (verifierFirst.length() < Passcode_Auth.mKeypadMinLength) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_short")), defaultMessage);

			return;
		} else if (verifierFirst.length() > Passcode_Auth.mKeypadMaxLength) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_long")), defaultMessage);

			return;
		}

		// 암호화 데이터 객체로부터 버퍼를 받아옵니다.
		byte[] firstBytes = keypad.getDecryptData(firstEncrypted);

		// Hashes are compared case-insensitively with the stored PASSKEY. When the key is missing
		// it reads as empty, which does not equal a 44-character digest.
		if (!hashPasscode(firstBytes).equalsIgnoreCase(prefs.getString("PASSKEY", ""))) {
			firstInput.setText("");

			wipeBytes(firstBytes);
			wipeBytes(firstEncrypted);

			// The counter is committed before it is read again. Example with a limit of 5: the
			// fourth failure shows pc_m_fail formatted with 4 and 5. The fifth records
			// passlocktime, sets passlockflag, restyles confirm and sends message 0 to the lock
			// handler.
			prefsEditor.putInt("passretrycount", prefs.getInt("passretrycount", 0) + 1);
			prefsEditor.commit();

			if( prefs.getInt("passretrycount", 0) < Passcode_Auth.mRetryCountConf ) {
				showError(String.format(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_fail"),
				 prefs.getInt("passretrycount", 0), Passcode_Auth.mRetryCountConf)), defaultMessage); // 스트링 수식 적용
			}

			if (prefs.getInt("passretrycount", 0) >= Passcode_Auth.mRetryCountConf) {
				prefsEditor.putLong("passlocktime", System.currentTimeMillis());
				prefsEditor.putBoolean("passlockflag", true);
				prefsEditor.commit();

				confirmButton.setBackgroundResource(PasscodePolicy.getDrawableResource(this, "btn_confirm"));

				handler.sendEmptyMessage(0);

				// Shakes without changing the text or scheduling a restore.
				showError(null, null);
			}
			
			showKeypad("FirstKey");

		} else {
			// Success clears the counter before reporting, so the next launch starts with the full
			// allowance and can take new limits in onCreate.
			prefsEditor.putInt("passretrycount", 0);
			prefsEditor.commit();

			Passcode_Auth.passBack.onResultVerifyPassCode(true,null);

			finishPasscode();
		}
	}

	// 비밀번호 변경
	final void verifyModifiedInput() {

		// All three fields must pass the empty, short and long checks before anything is
		// decrypted.
		String firstPw = firstInput.getText().toString();
		String secondPw = secondInput.getText().toString();
		String prePw = prePwInput.getText().toString();

		if (firstPw.length() <= 0 || secondPw.length() <= 0 || prePw.length() <= 0) {
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_empty")), defaultMessage);

			return;
		} else if (firstPw.length() < Passcode_Auth.mKeypadMinLength
				|| secondPw.length() < Passcode_Auth.mKeypadMinLength
				|| prePw.length() < Passcode_Auth.mKeypadMinLength) {
				showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_short")), defaultMessage);

			return;
		} else if (firstPw.length() > Passcode_Auth.mKeypadMaxLength
				|| secondPw.length() > Passcode_Auth.mKeypadMaxLength
				|| prePw.length() > Passcode_Auth.mKeypadMaxLength) {
				showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_long")), defaultMessage);

			return;
		}

		if (firstEncrypted == null || secondEncrypted == null || prePwEncrypted == null) {
			Toast.makeText(this, "keypad 오류", Toast.LENGTH_LONG).show();
			return;
		}

		// 암호화 데이터 객체로부터 버퍼를 받아옵니다.
		byte[] firstBytes = keypad.getDecryptData(firstEncrypted);
		byte[] secondBytes = keypad.getDecryptData(secondEncrypted);
		byte[] prePwBytes = keypad.getDecryptData(prePwEncrypted);

		// The current passcode is checked first. A wrong one counts toward the same retry counter
		// and limit as verification.
		String passKey = prefs.getString("PASSKEY", "");

		if (!hashPasscode(prePwBytes).equalsIgnoreCase(passKey)) {
			clearInputs();

			wipeBytes(firstBytes);
			wipeBytes(secondBytes);
			wipeBytes(prePwBytes);

			prefsEditor.putInt("passretrycount",
					prefs.getInt("passretrycount", 0) + 1);

			prefsEditor.commit();

			// Below the limit, entry restarts on the current-passcode field and the method
			// returns. At the limit, the lock is recorded and showKeypad gets FirstKey, which
			// shows only the keypad area while locked.
			if( prefs.getInt("passretrycount", 0) < Passcode_Auth.mRetryCountConf ) {
				// 스트링 수식 적용
				showError(String.format(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_fail"),
				prefs.getInt("passretrycount", 0), Passcode_Auth.mRetryCountConf)), defaultMessage);
				
				showKeypad("PrePWKey");

				return;
			}

			if( prefs.getInt("passretrycount", 0) >= Passcode_Auth.mRetryCountConf ) {
				prefsEditor.putLong("passlocktime", System.currentTimeMillis());
				prefsEditor.putBoolean("passlockflag", true);
				prefsEditor.commit();

				handler.sendEmptyMessage(0);

				showError(null, null);
			}

			showKeypad("FirstKey");

			return;
		}

		// byte 값 비교
		if (!Arrays.equals(firstBytes, secondBytes)) { // 첫번째 암호와 두번째 암호가 틀린 경우
			showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_mismatch")), defaultMessage);

			resetInputs(firstBytes, secondBytes);

			return;
		}

		// When mBeforeVerficationBlock is set, a new passcode whose hash equals the stored one is
		// rejected with pc_m_beforelock.
		if (Passcode_Auth.mBeforeVerficationBlock) {
			String beforeKey = hashPasscode(firstBytes);

			if (beforeKey.equalsIgnoreCase(passKey)) {
				showError(getResources().getString(PasscodePolicy.getStringResource(context,"pc_m_beforelock")), defaultMessage);
				resetInputs(firstBytes, secondBytes);

				return;
			}
		}

		// 입력된 문자열이 RX 패턴에 맞는지 체크를 합니다.
		if( !checkRegex( firstBytes )) {
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// List 에 패턴에 맞는 지 체크를 합니다.
		if( !checkRegexList(firstBytes.clone()) ) {
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// 사용 금지 목록에 해당하는지 체크합니다.
		if(!checkIgnoreList(firstBytes)) {
			resetInputs(firstBytes, secondBytes);

			return;
		}

		// The new hash replaces PASSKEY and the counter resets. On this path the activity finishes
		// before the success callback runs.
		String symbolKey = hashPasscode(firstBytes);

		prefsEditor.putString("PASSKEY", symbolKey);
		prefsEditor.commit();

		prefsEditor.putInt("passretrycount", 0);
		prefsEditor.commit();

		finishPasscode();
		Passcode_Auth.passBack.onResultVerifyPassCode(true, null);
	}

	/**
	 * Every deliberate exit passes through here, so onPause can tell a requested finish from the
	 * user leaving.
	 */
	final void finishPasscode() {
		finishRequested = true;
		
		finish();
	}

	/**
	 * Returns the SHA-256 digest in Base64 without line breaks: 32 bytes become 44 characters
	 * ending in one '=' pad.
	 */
	private static String hashPasscode(byte[] passwordBytes) {
		byte[] digest = passwordBytes;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(passwordBytes);
			digest = md.digest();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}

	/**
	 * Confirm-button path. It routes by passType to the same methods that keypad completion
	 * reaches.
	 */
	final void submitInput() {
		if (passType == 101) {
			finishRegistration();
		} else if (passType == 103) {
			verifyModifiedInput();
		} else {
			verifyInput();
		}
	}

	/**
	 * Only the numeric keypad is repositioned. In landscape it is pinned right with a width of
	 * four-fifths of the screen height (1080/5=216, and 216<<2=864), 60 dp vertical padding and a
	 * solid background, with title and scroll laid out to its left. In portrait it is pinned to
	 * the bottom with a transparent background, and the left-of rules are removed by anchoring to
	 * 0.
	 */
	private void updateKeypadLayout(Configuration newConfig) {
		if( Passcode_Auth.mUseNumKeypad ) {
			RelativeLayout title = (RelativeLayout)findViewById(PasscodePolicy.getIdResource(context,"passcode_title"));
			ScrollView scrollView = (ScrollView)findViewById(PasscodePolicy.getIdResource(context,"scrollview_title"));

			if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				
				int height = metrics.heightPixels;
				int width = metrics.widthPixels;

				int contentsPadding = dpToPixel(60);
				int keypadWidth = height/5 << 2;

				RelativeLayout.LayoutParams keyParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		            	RelativeLayout.LayoutParams.WRAP_CONTENT);

				keyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				keyParams.width = keypadWidth;
				keyParams.height = width;

				keypadLayout.setPadding(0, contentsPadding, 0, contentsPadding);
	    		keypadLayout.setBackgroundColor(Color.parseColor("#cbd3da"));
	            keypadLayout.setLayoutParams(keyParams);
	    		keypadLayout.invalidate();

	    		// The blank numeric variant's four-line keypad view fills the keypad area in
	    		// landscape and wraps its content in portrait.
	    		if( Passcode_Auth.mUseNumBlankKeypad ) {
	    			LinearLayout keypadView = (LinearLayout)findViewById(PasscodePolicy.getIdResource(this,"num_keypad_fourlines"));
		    		
		    		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
		    				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		            
		    		keypadView.setLayoutParams(param);
		    		keypadView.invalidate();
	    		}

	            RelativeLayout.LayoutParams param;

	        	param = (RelativeLayout.LayoutParams)title.getLayoutParams();
	        	param.addRule(RelativeLayout.LEFT_OF, PasscodePolicy.getIdResource(this,"keypadView") );
	        	title.setLayoutParams(param);
	        	
	        	param = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
	        	param.addRule(RelativeLayout.LEFT_OF, PasscodePolicy.getIdResource(this,"keypadView") );
	        	scrollView.setLayoutParams(param);

			}else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ) {
				RelativeLayout.LayoutParams keyParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
		            	RelativeLayout.LayoutParams.WRAP_CONTENT);
				keyParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

				keypadLayout.setBackgroundColor(Color.parseColor("#00000000"));
				keypadLayout.setPadding(0, 0, 0, 0);
				keypadLayout.setLayoutParams(keyParams);
				keypadLayout.invalidate();

				if( Passcode_Auth.mUseNumBlankKeypad ) {
					LinearLayout keypadView = (LinearLayout)findViewById(PasscodePolicy.getIdResource(this,"num_keypad_fourlines"));

					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					keypadView.setLayoutParams(param);
		    		keypadView.invalidate();
				}

				RelativeLayout.LayoutParams param;
				
				param = (RelativeLayout.LayoutParams)title.getLayoutParams();
	        	param.addRule(RelativeLayout.LEFT_OF, 0 );
	        	title.setLayoutParams(param);
	        	
	        	param = (RelativeLayout.LayoutParams)scrollView.getLayoutParams();
	        	param.addRule(RelativeLayout.LEFT_OF, 0 );
	        	scrollView.setLayoutParams(param);
			}
		}
	}

	/**
	 * Back closes an open keypad first. Only a back press with the keypad already closed cancels
	 * and reports USER_CANCEL. Every key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode == KeyEvent.KEYCODE_BACK ) {
			if( keypad.isKeyboardOpen()) {

				closeKeypad();

			}else{
				cancel();
			}
		}

		return false;
	}

	/**
	 * Zero-fills the first and second encrypted buffers, then closes the keypad; closeKeypad also
	 * clears FLAG_SECURE.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		wipeBytes(firstEncrypted);
		wipeBytes(secondEncrypted);
		
		closeKeypad();
	}

	/**
	 * Overwrites the array in place, so every holder of the same reference sees zeros. A null
	 * array is ignored.
	 */
	private static void wipeBytes(byte[] byteBuffer) {
		if( byteBuffer == null ) return;

		try {
			for (int idx = 0; idx < byteBuffer.length; idx++) {
				byteBuffer[idx] = 0x0;
			}
		} catch (Exception ex) {}
	}

	/**
	 * A pause always ends the screen. Pending lock messages are dropped and transitions are turned
	 * off. Unless finishPasscode has already run, the user is reported as cancelling.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		handler.removeMessages(0);
		overridePendingTransition(0, 0);
		
		if(!finishRequested) {
			cancel();
		}
		
		finish();
	}

	/**
	 * Sends message 0 on every resume, matching the removeMessages call in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();

		handler.sendEmptyMessage(0);

		overridePendingTransition(0, 0);
	}

	/**
	 * Whole seconds since startTime, truncated. For example, 2,500 ms ago gives 2, and a startTime
	 * in the future gives a negative value.
	 */
	public int getElapsedSecond(long startTime) {
		long lCurrentTime = System.currentTimeMillis();

		return (int) ((lCurrentTime - startTime) / 1000);
	}

	/**
	 * Used when the current passcode is wrong in change mode. It empties all three fields and
	 * zero-fills all three encrypted buffers.
	 */
	final void clearInputs() {
		firstInput.setText("");
		secondInput.setText("");
		prePwInput.setText("");

		wipeBytes(firstEncrypted);
		wipeBytes(secondEncrypted);

		wipeBytes(prePwEncrypted);
	}

	/**
	 * Each step is null-checked, so this also works from onDestroy after onCreate finished early.
	 * FLAG_SECURE is cleared only on API 11 and later, and the scroll area goes back to its closed
	 * height.
	 */
	private void closeKeypad() {
		if( keypad != null ) {
			keypad.closeKeypad();
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE); // 스크린샷 기능 금지 해제
		}
		
		if( scrollView != null ) adjustScrollHeight(false);
		
		if( keypadLayout != null )
			keypadLayout.setVisibility(View.GONE);
	}

	/**
	 * The keypad area is shown and the scroll shrunk even while locked, but the keypad is
	 * configured and started only when passlockflag is false. The same keypad instance serves
	 * every field, so all settings are applied again on each call; setFieldName labels the entry.
	 */
	void showKeypad(String fieldName) {
		keypadLayout.setVisibility(View.VISIBLE);
		
		adjustScrollHeight(true);

		if( !prefs.getBoolean("passlockflag", false) ) {

			showCursor(fieldName); // 커서 애니메이션

			keypad.setHalfModeToolbarHidden(true); // Half 모드에 toolbar 비표시 설정
			keypad.setFullMode(false);
			keypad.setScreenshot(false);
			keypad.setFieldName(fieldName);

			// With shuffling disabled, number replacement is switched off; otherwise the keypad's
			// own setting stays.
			if( Passcode_Auth.mKeypadSuffleDisable ) {
				keypad.setNumUseReplace(false);
			}

			keypad.setUseSpeaker(keypadSpeakerEnable);

			keypad.setMasking(2); // 마스킹 타입 설정

			keypad.setMaxLength(Passcode_Auth.mKeypadMaxLength);

			if( Passcode_Auth.mUseNumKeypad ) {
				if( Passcode_Auth.mUseNumBlankKeypad ) {
					keypad.setHalfNumType(3);
				}

				keypad.startNumKeypad(keypadListener);
			}else{
				keypad.startCharKeypad(keypadListener);
			}

		}

	}

	/**
	 * Stops and hides every cursor except the one for fieldName. Names compare case-insensitively,
	 * so PrePWKey and prePWKey match.
	 */
	private void hideCursors(String fieldName) {
		if(!fieldName.equalsIgnoreCase("FirstKey")) {
			if(firstCursor != null) {
				firstCursor.setVisibility(View.GONE);
			}

			if(firstCursorAnim != null) {
				firstCursorAnim.stop();
			}
		}

		if(!fieldName.equalsIgnoreCase("SecondKey")) {
			if(secondCursor != null) {
				secondCursor.setVisibility(View.GONE);
			}

			if(secondCursorAnim != null) {
				secondCursorAnim.stop();
			}
		}

		if(!fieldName.equalsIgnoreCase("prePWKey")) {
			if(prePwCursor != null) {
				prePwCursor.setVisibility(View.GONE);
			}

			if(prePwCursorAnim != null) {
				prePwCursorAnim.stop();
			}
		}
	}

	// 모든 입력 필드의 커서를 숨김
	void hideAllCursors() {
		if(firstCursor != null) {
			firstCursor.setVisibility(View.GONE);
		}

		if(firstCursorAnim != null) {
			firstCursorAnim.stop();
		}

		if(secondCursor != null) {
			secondCursor.setVisibility(View.GONE);
		}

		if(secondCursorAnim != null) {
			secondCursorAnim.stop();
		}

		if(prePwCursor != null) {
			prePwCursor.setVisibility(View.GONE);
		}

		if(prePwCursorAnim != null) {
			prePwCursorAnim.stop();
		}
	}

	// 키패드 입력 완료 시 다음 필드로 이동하거나 검증을 수행
	void onKeypadInputDone(String fieldName, Object data) {
		// Does nothing while locked. FirstKey moves registration and change modes to the
		// confirmation field, and submits at once in verify mode. SecondKey submits registration
		// or change. Any other name, which is the current-passcode field, moves on to the first
		// field.
		if( !prefs.getBoolean("passlockflag", false) ) {
			if( fieldName.equals("FirstKey") ) {
				if( passType == 101 ) {
					secondInput.setText("");
					secondInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					showKeypad("SecondKey");
					return;
				}

				if( passType == 103 ) {
					secondInput.setText("");
					secondInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					showKeypad("SecondKey");
					return;
				}

				verifyInput();
				return;
			}

			if( fieldName.equals("SecondKey") ) {
				if( passType == 101 ) {
					finishRegistration();
					return;
				}

				if( passType == 103 ) {
					verifyModifiedInput();
					return;
				}
			}else{
				firstInput.setText("");
				firstInput.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
				showKeypad("FirstKey");
			}
		}
	}

	// TextView 의 텍스트 길이를 이용하여 커서 애니메이션의 위치 셋팅
	void showCursor(String fieldName) {
		// Places the blinking cursor just after the masked text, according to the field's
		// horizontal gravity. It also hides the cursors of the other fields.
		EditText inputView = null;
		ImageView cursorView = null;
		AnimationDrawable cursorAnim = null;

		float cursorXPos;

		if(fieldName.equalsIgnoreCase("FirstKey")) {
			cursorView = firstCursor;
			cursorAnim = firstCursorAnim;
			inputView = firstInput;

			hideCursors("FirstKey");

		}else if(fieldName.equalsIgnoreCase("SecondKey")) {
			cursorView = secondCursor;
			cursorAnim = secondCursorAnim;
			inputView = secondInput;

			hideCursors("SecondKey");

		}else if(fieldName.equalsIgnoreCase("prePWKey")) {
			cursorView = prePwCursor;
			cursorAnim = prePwCursorAnim;
			inputView = prePwInput;

			hideCursors("prePWKey");
		}

		// Bounds are measured with the field's own paint, so the position follows the mask
		// characters actually drawn.
		Rect bounds = new Rect();

		// 입력 텍스트의 길이를 구함
		Paint textPaint = inputView.getPaint();

		String text = inputView.getText().toString();

		textPaint.getTextBounds(text, 0, text.length(), bounds);

		int textWidth = bounds.width();
		int viewWidth = inputView.getWidth();

		int gravity = inputView.getGravity();
		float cursorPadding = dpToPixel(3f);

		// Starting value. The left, right and centre branches replace it, and when no branch
		// matches it stays.
		cursorXPos = inputView.getPaddingLeft() + textWidth + cursorPadding;

		// 텍스트가 좌측 정렬 되어있고, 커서 ImageView 의 Width 를 보정
		if((gravity == 0x0) || ((gravity & Gravity.LEFT) == Gravity.LEFT) || ((gravity & Gravity.START) == Gravity.START)) {
			cursorXPos = textWidth + inputView.getPaddingLeft() + dpToPixel(2f);

		// 텍스트가 우측 정렬
		}else if(((gravity & Gravity.RIGHT) == Gravity.RIGHT) || ((gravity & Gravity.END) == Gravity.END)) {
			// Width 0 means the field has not been measured yet. A layout listener is registered
			// to position the cursor later, and for now it keeps the padding-based value.
			if(viewWidth == 0) {
				positionCursorAfterLayout(inputView, fieldName);

			}else{
				cursorXPos = viewWidth - inputView.getPaddingRight() - dpToPixel(1f);
			}

		// 텍스트가 가운데 정렬
		}else if((gravity == Gravity.CENTER) || ((gravity & Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL)) {
			if(viewWidth == 0) {
				positionCursorAfterLayout(inputView, fieldName);

			}else{
				if(bulletWidth == 0) {
					// 텍스트 패스워드의 불릿 두께를 구함
					Rect bulletBounds = new Rect();
					textPaint.getTextBounds("●", 0, 1, bulletBounds);
					bulletWidth = bulletBounds.width();
				}

				// The centre position is the integer midpoint of the text and view widths plus
				// half a bullet. For example, text 60, view 400 and bullet 15 give 460/2=230 plus
				// 7, so 237 px.
				cursorXPos = (float) (Math.floor(((textWidth + viewWidth) / 2)) + (bulletWidth / 2)) ;
			}
		}

		// The animation starts even when this mode has no cursor view for the field.
		if(cursorAnim != null) {
			cursorAnim.start();
		}

		if(cursorView != null) {
			cursorView.setX(cursorXPos);

			if(cursorView.getVisibility() != View.VISIBLE) {
				cursorView.setVisibility(View.VISIBLE);
			}
		}
	}

	// 레이아웃 완료 후 커서 위치를 다시 설정하는 리스너 등록
	private void positionCursorAfterLayout(EditText inputView, String fieldName) {
		// Adds PasscodeFieldFocusListener to the field's tree observer, with the field name, once
		// the field's width is still unknown.
		ViewTreeObserver vto = inputView.getViewTreeObserver();

		vto.addOnGlobalLayoutListener(new PasscodeFieldFocusListener(this, fieldName, inputView));
	}

	/**
	 * Converts using the display density and truncates. For example, 70 dp at density 2.0 gives
	 * 140 px, and 3 dp at 1.5 gives 4.
	 */
	public int dpToPixel(float dp) {
		Resources res = context.getResources();
		DisplayMetrics res_dm = res.getDisplayMetrics();

		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res_dm);
	}

	/**
	 * The keypad handles the rotation first, so isKeyboardOpen reflects the new state before the
	 * scroll is resized and the numeric keypad is laid out again.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		boolean keypadOpen = false;
		
		if( keypad != null ) {
			keypad.configurationChanged(newConfig);		// 키패드 회전 처리
			keypadOpen = keypad.isKeyboardOpen();
		}

		adjustScrollHeight(keypadOpen);
		
		updateKeypadLayout(newConfig);

		super.onConfigurationChanged(newConfig);
	}

}
