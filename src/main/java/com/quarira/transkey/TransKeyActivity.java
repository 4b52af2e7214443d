/*
 * Runs a secure on-screen keypad screen. onCreate builds a TransKeyCipher and a TransKeyView,
 * either from intent extras or from saved instance state, and registers this activity as the
 * view's listener. When the caller passes a list of TranskeyParams, done and cancel step through
 * several inputs using currentIndex. They store one TranskeyResultData and one view-state snapshot
 * per index, so the user can move forward and back while every step rebuilds its cipher from the
 * same cipherState. Without a list, either callback ends the activity at once, and the outcome is
 * published both through setResult and through ActivityResultHolder.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.quarira.transkey.crypto.KeyDerivation;
import com.quarira.transkey.keys.PbkdfHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The keypad view reports its outcome through the ITransKeyActionListener callbacks done and
 * cancel. The public constants are the extra keys and option values that callers use to configure
 * the keypad and to read its result.
 */
public class TransKeyActivity extends Activity implements ITransKeyActionListener {
	/**
	 * Used as the cipher algorithm when the intent has no mTK_PARAM_CRYPT_ALGORITHM extra. It
	 * applies only when a new cipher state is created, never on restore.
	 */
	public static final String DEFAULT_CIPHER_ALGORITHM = "SEED";
	public static final String mTK_PARAM_UNIQUEID = "";
	public static final String mTK_PARAM_UNIQUEID_EX = "";
    /**
     * When this list is present, done and cancel run the multi-input sequence. When it is absent,
     * a single input finishes the activity.
     */
    public static final String mTK_PARAM_PARAMS_ARRAY = "mTK_ParamsArray"; // VO class list
    /**
     * done and cancel attach resultList under the literal "mTK_ResultsArray", so this key and that
     * literal must stay the same.
     */
    public static final String mTK_PARAM_RESULTS_ARRAY = "mTK_ResultsArray"; // VO class list
	/**
	 * This key and the result keys down to mTK_PARAM_ERROR are read back in done and cancel as
	 * literal strings, so renaming one here also means changing those literals.
	 */
	public static final String mTK_PARAM_CIPHER_DATA = "mTK_cipherData";
	public static final String mTK_PARAM_CIPHER_DATA_EX = "mTK_cipherDataEx";
	public static final String mTK_PARAM_CIPHER_DATA_EX_PADDING = "mTK_cipherDataExPadding";
	public static final String mTK_PARAM_DUMMY_DATA = "mTK_dummyData";
	public static final String mTK_PARAM_SECURE_KEY = "mTK_secureKey";
	public static final String mTK_PARAM_SECURE_DATA = "mTK_secureData";
	public static final String mTK_PARAM_DATA_LENGTH = "mTK_dataLength";
	public static final String mTK_PARAM_ERROR_MESSAGE = "mTK_errorMessage";
	public static final String mTK_PARAM_ERROR = "mTK_error";
	public static final String mTK_PARAM_CRYPT_ALGORITHM = "mTK_cryptAlgorithm";
	// Uses the local encryption type (0) by default.
    public static final String mTK_PARAM_CRYPT_TYPE = "mTK_cryptType";
	public static final String mTK_PARAM_KEYPAD_TYPE = "mTK_keypadType";
	public static final String mTK_PARAM_INPUT_TYPE = "mTK_inputType";
	public static final String mTK_PARAM_INPUT_MAXLENGTH = "mTK_maxLength";
	public static final String mTK_PARAM_INPUT_MINLENGTH = "mTK_minLength";
	public static final String mTK_PARAM_NAME_LABEL = "mTK_label";
	boolean useNavibar = false;
	public static final String mTK_PARAM_USE_NAVIBAR = "mTK_Use_Navibar"; // use navibar set
																			// [Default: false]
	public static final String mTK_PARAM_KEYPAD_MARGIN = "mTK_SetKeypadMargin";
	public static final String mTK_PARAM_KEYPAD_TOP_MARGIN = "mTK_SetKeypadTopMargin";
	public static final String mTK_PARAM_KEYPAD_HIGHEST_TOP_MARGIN = "mTK_SetKeypadHighestTopMargin";
    public static final String mTK_PARAM_PREVENT_CAPTURE = "mTK_Prevent_Capture"; // prohibit
																					// capture.
																					// [Default:
																					// false]
	public static final String mTK_PARAM_EDIT_CHAR_REDUCE_RATE = "mTK_SetEditCharReduceRate"; // percentage,
																								// default = 40,
																								// 30 ~ 100(percent)
	public static final String mTK_PARAM_KEYPAD_LEFT_RIGHT_MARGIN = "mTK_LeftRightMargin";
	public static final String mTK_PARAM_DISABLE_SYMBOL = "mTK_disableSymbol"; // true if the
																				// input of symbol
																				// is not allowed
																				// otherwise false.
	// [default=false]
	public static final String mTK_PARAM_DISABLE_SYMBOL_MESSAGE = "mTK_disableSymbolMessage";
	public static final String mTK_PARAM_DISABLE_SPACE = "mTK_disableSpace"; // true if the
																				// input of
																				// whitespace is not
																				// allowed, otherwise
																				// false.
	// [default=false]
	public static final String mTK_PARAM_SEQUENTIALKEY = "mTK_sequencialkey";
	public static final String mTK_PARAM_SHOW_CURSOR = "mTK_showCursor";
	public static final String mTK_PARAM_USE_ATM_MODE = "";
	public static final String mTK_PARAM_SET_HINT = "mTK_setHint";
	public static final String mTK_PARAM_SET_HINT_TEXT_SIZE = "mTK_setHintTextSize";
	public static final String mTK_PARAM_MAX_LENGTH_MESSAGE = "mTK_maxLengthMessage";
	public static final String mTK_PARAM_MIN_LENGTH_MESSAGE = "mTK_minLengthMessage";
	public static final String mTK_PARAM_PBKDF2_RANDKEY = "";
	public static final String mTK_PARAM_SHOW_COMPLETE = "mTK_showComplete";
	public static final String mTK_PARAM_SAMEKEY_ENCRYPT_ENABLE = "mTK_SameKeyEncrypt"; // default
																						// is
																						// true
	public static final String mTK_PARAM_USE_KEYPAD_ANIMATION = "mTK_Use_Keypad_Animation"; // Setting
																							// whether
																							// to
																							// display
																							// animation
																							// effect.
	public static final String mTK_PARAM_USE_CLEAR_BUTTON = "mTK_Use_ClearButton"; // Setting
																					// whether to
																					// display clear
																					// button.
																					// True by default
	public static final String mTK_PARAM_PLAY_RES_BUTTON_SOUND = "mTK_PlayResButtonSound";
	public static final String mTK_PARAM_BUTTON_EVENT_LISTENER_TYPE = "mTK_ButtonEventListenerType";
	public static final String mTK_PARAM_CUSTOM_NAVIIMAGE_PREFIX = "mTK_Custom_NaviImage_Prefix";
	public static final String mTK_PARAM_DIALOG_KEYPAD_WIDTH = "mTK_Dialog_Keypad_Width";
    public static final String mTK_PARAM_POPOVER_INPUTLABEL_HIDE = "mTK_popover_inputLabel_hide";
	public static final String mTK_PARAM_NUMPAD_USE_CANCEL_BUTTON = "mTK_NumpadUseCancelBtn";
	public static final String mTK_PARAM_HIDE_TIMER_DELAY = "mTK_Hide_Timer_Delay";
	public static final String mTK_PARAM_SUPPORT_ACCESSIBILITY_SPEAK_PASSWORD = "mTK_SupportSpeakPassword";
	public static final String mTK_PARAM_USE_TALKBACK = "mTK_UseTalkBack"; // This
																									// function
																									// is
																									// for
																									// accessibility,
																									// default
																									// is
																									// false.
	public static final String mTK_PARAM_USE_SHIFT_OPTION = "mTK_UseShiftOption"; // Set
																					// whether show
																					// 'shift' state
																					// on uppercase
																					// keypad. default
																					// is false.
	public static final String mTK_PARAM_NOTICE_MESSAGE = "mTK_Notice_Message";
	public static final String mTK_PARAM_INFO_MESSAGE = "mTK_InfoMessage";
	public static final String mTK_PARAM_LANGUAGE = "mTK_Language";
	public static final String mTK_PARAM_ALERTDIALOG_TITLE = "mTK_alertdialog_title";
	/**
	 * onCreate replaces any crypt type other than these two with local. For example, a passed
	 * value of 7 becomes mTK_TYPE_CRYPT_LOCAL.
	 */
	public static final int mTK_TYPE_CRYPT_LOCAL = 0;
	public static final int mTK_TYPE_CRYPT_SERVER = 1;
	/**
	 * The keypad type codes run from 4 to 9. onCreate defaults to mTK_TYPE_KEYPAD_QWERTY_LOWER
	 * when no type extra is given.
	 */
	public static final int mTK_TYPE_KEYPAD_NUMBER = 4; // number keypad, used at
														// mTK_PARAM_KEYPAD_TYPE
	public static final int mTK_TYPE_KEYPAD_QWERTY_LOWER = 5; // qwerty low keypad, used at
																// mTK_PARAM_KEYPAD_TYPE
	public static final int mTK_TYPE_KEYPAD_QWERTY_UPPER = 6; // qwerty up keypad, used at
																// mTK_PARAM_KEYPAD_TYPE
	public static final int mTK_TYPE_KEYPAD_ABCD_LOWER = 7; // abcd low keypad, used at
															// mTK_PARAM_KEYPAD_TYPE
	public static final int mTK_TYPE_KEYPAD_ABCD_UPPER = 8; // abcd up keypad, used at
															// mTK_PARAM_KEYPAD_TYPE
	public static final int mTK_TYPE_KEYPAD_SYMBOL = 9; // symbol keypad, used at
														// mTK_PARAM_KEYPAD_TYPE
	public static final int mTK_TYPE_TEXT_IMAGE = 0; // used at mTK_PARAM_INPUT_TYPE
	/**
	 * onCreate replaces any input type outside 0 to 4 with mTK_TYPE_TEXT_IMAGE.
	 */
	public static final int mTK_TYPE_TEXT_PASSWORD = 1; // used at mTK_PARAM_INPUT_TYPE
	public static final int mTK_TYPE_TEXT_PASSWORD_EX = 2; // used at mTK_PARAM_INPUT_TYPE
	public static final int mTK_TYPE_TEXT_PASSWORD_IMAGE = 3; // used at mTK_PARAM_INPUT_TYPE
	public static final int mTK_TYPE_TEXT_PASSWORD_LAST_IMAGE = 4; // used at mTK_PARAM_INPUT_TYPE
	public static final int mTK_OLD_TYPE_ABCD_LOWER = 0;
	public static final int mTK_OLD_TYPE_ABCD_UPPER = 1;
	public static final int mTK_OLD_TYPE_SYMBOL1 = 2;
	public static final int mTK_OLD_TYPE_SYMBOL2 = 3;
	/**
	 * onCreate uses the touch listener type by default when no listener type extra is given.
	 */
	public static final int mTK_ONTOUCH_LISTENER = 0;
	public static final int mTK_ONCLICK_LISTENER = 1;

	public static final int mTK_TYPE_FINISH = 0;
	public static final int mTK_TYPE_CONTINUE = 1;
	/**
	 * onCreate forces any unique-id option other than 1 to 0.
	 */
	public static final int mTK_TYPE_UNIQUEID_NOTUSE = 0;
	public static final int mTK_TYPE_UNIQUEID_USE = 1;
	/**
	 * showError always sends mTK_ERROR. A result intent without the mTK_error extra also reads
	 * back as 0 in done and cancel, because 0 is the default passed to getIntExtra.
	 */
	public static final int mTK_ERROR = 0; // used at mTK_PARAM_ERROR
	public static final int mTK_ERROR_NONE = 1; // used at mTK_PARAM_ERROR
	/**
	 * The language code selects the button backgrounds in updateButtonBackgrounds. Codes outside 1
	 * to 7 take the Korean branch.
	 */
	public static final int mTK_Language_Korean = 0;
	public static final int mTK_Language_English = 1;
	public static final int mTK_Language_Chinese = 2;
	public static final int mTK_Language_Japanese = 3;
	public static final int mTK_Language_Vietnames = 4;
	public static final int mTK_Language_Mongolian = 5;
	public static final int mTK_Language_Thai = 6;
	public static final int mTK_Language_Indonesian = 7;
	public static final int mTK_DEFAULT_MODULE = 0;
	public static final int mTK_CMVP_MODULE = 1;

	/**
	 * Starts as true and is overwritten from mTK_PARAM_SAMEKEY_ENCRYPT_ENABLE on a fresh start;
	 * the restore path does not read it back.
	 */
	private boolean sameKeyEncrypt = true;

	/**
	 * Holds the keypad currently on screen. done and cancel replace it each time the step changes,
	 * so listeners, window and buttons must be attached to it again every time.
	 */
	TransKeyView keypadView = null;
	/**
	 * Holds the serialized cipher configuration. Every step builds a new TransKeyCipher from this
	 * one value, so all inputs in a sequence share the same key.
	 */
	Serializable cipherState;
	/**
	 * Holds the live state of the current keypad. toViewDataParcel casts it to KeypadSettings, so
	 * it must be of that type whenever done or cancel runs.
	 */
	Serializable currentViewData;
	/**
	 * Stays null for a single input; showError also sets it to null to force the finishing branch
	 * of done.
	 */
	ArrayList<TranskeyParams> paramsList;
	/**
	 * resultList and viewDataList are both indexed by currentIndex and are always updated
	 * together. An entry at an index means that step was completed or cancelled at least once.
	 */
	ArrayList<TranskeyResultData> resultList;
	ArrayList<TransKeyViewDataParcel> viewDataList;
	/**
	 * Points at the step within paramsList that is on screen. It is zero on a fresh start and is
	 * moved only by done, cancel and their error paths.
	 */
	int currentIndex;
	/**
	 * Read from saved state in onCreate and passed to reloadLastInput; it is null on a fresh
	 * start.
	 */
	private String lastInputStr;
	/**
	 * Applied at the end of onCreate as FLAG_SECURE. If onCreate throws before the extras are
	 * read, it stays false.
	 */
	private boolean preventCapture = false;
	private String naviImagePrefix = "";
	/**
	 * Copied into m_hideTimerDelay of each newly built view; the default of 2 matches the extra's
	 * default.
	 */
	private int hideTimerDelay = 2;

	private String noticeMessage = "";
	private String infoMessage = "";
	private boolean useCancelButton = false;

	/**
	 * These three buttons stay null until initButtons finds them with the navigation bar enabled,
	 * and each is optional in the layout.
	 */
	private Button cancelButton;
	private Button completeButton;
	private Button doneButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Clears any result left by an earlier run before this keypad produces a new one.
		ActivityResultHolder.getInstance().reset();

		try {
			// extras stays null on the restore path. That path then depends on both cipherState
			// and currentViewData coming back, because each fallback branch reads extras.
			Bundle extras = null;
			// Only four values come back here. paramsList, resultList, viewDataList and
			// currentIndex are restored later in onRestoreInstanceState.
			if (savedInstanceState != null) {
				cipherState = savedInstanceState.getSerializable(KeyDerivation.decode(""));
				currentViewData = savedInstanceState.getSerializable(Utils.decode(""));
				lastInputStr = savedInstanceState.getString(KeyDerivation.decode(""));
				useNavibar = savedInstanceState.getBoolean(Utils.decode(""));
			} else {
				extras = getIntent().getExtras();
			}

			TransKeyCipher cipher = null;

			// A restored configuration rebuilds the exact same cipher. Otherwise a new one is set
			// up from the extras.
			if (cipherState != null) {
				cipher = new TransKeyCipher(cipherState);
			} else {
				String algorithm = DEFAULT_CIPHER_ALGORITHM;

				// Create a new crypt state
				int cryptType = extras.getInt(mTK_PARAM_CRYPT_TYPE, mTK_TYPE_CRYPT_LOCAL);
				// Any unknown crypt type is treated as local.
				if (cryptType != mTK_TYPE_CRYPT_LOCAL && cryptType != mTK_TYPE_CRYPT_SERVER) {
					cryptType = mTK_TYPE_CRYPT_LOCAL;
				}
				String cipherAlgorithm = extras.getString(mTK_PARAM_CRYPT_ALGORITHM);
				if (cipherAlgorithm != null) {
					algorithm = cipherAlgorithm;
				}

				// Server mode picks its key by preference: a key derived from cryptSeed, then
				// mTK_PARAM_SECURE_KEY.
				cipher = new TransKeyCipher(algorithm);

				// A non-null seed switches server mode from using the supplied key to deriving one
				// with generateKey.
				cryptSeed = extras.getByteArray("");

				// Local mode makes the cipher generate its own key; server mode installs a key
				// from outside.
				if (cryptType == mTK_TYPE_CRYPT_LOCAL) {
					cipher.generateSecureKey();
				} else {
					if (cryptSeed == null) {
						byte[] secureKey = extras.getByteArray(mTK_PARAM_SECURE_KEY);
						cipher.setSecureKey(secureKey);
					} else {
						byte[] secretKey = null;

						// If generateKey returns null, the code falls back to the supplied key. If
						// it throws, the outer catch sends the error through showError.
						if ((secretKey = generateKey(cryptSeed)) != null) {
							cipher.setSecureKey(secretKey);
						} else {

							byte[] secureKey = extras.getByteArray(mTK_PARAM_SECURE_KEY);
							cipher.setSecureKey(secureKey);
						}
					}
				}
				// The configuration is kept so that later steps and onSaveInstanceState rebuild a
				// cipher with the same key.
				cipherState = cipher.config;
			}

			// A restored snapshot recreates the keypad as it was and skips every extra below.
			if (currentViewData != null) {
				keypadView = TransKeyView.copyFromData(this, cipher, currentViewData);
			} else {
				paramsList = extras.getParcelableArrayList(TransKeyActivity.mTK_PARAM_PARAMS_ARRAY);

				// A fresh start always begins at the first step of the sequence.
				currentIndex = 0;
				int keypadType = extras.getInt(mTK_PARAM_KEYPAD_TYPE, TransKeyActivity.mTK_TYPE_KEYPAD_QWERTY_LOWER);
				int inputType = extras.getInt(mTK_PARAM_INPUT_TYPE, TransKeyActivity.mTK_TYPE_TEXT_IMAGE);
				// When the extra is absent, the maximum length defaults to 16 and the minimum to
				// 0.
				int inputMaxLength = extras.getInt(mTK_PARAM_INPUT_MAXLENGTH, 16);
				int inputMinLength = extras.getInt(mTK_PARAM_INPUT_MINLENGTH, 0);
				String nameLabel = extras.getString(mTK_PARAM_NAME_LABEL);
				boolean disableSymbol = extras.getBoolean(mTK_PARAM_DISABLE_SYMBOL, false);
				String disableSymbolMessage = extras.getString(mTK_PARAM_DISABLE_SYMBOL_MESSAGE);
				boolean disableSpace = extras.getBoolean(mTK_PARAM_DISABLE_SPACE, false);
				boolean isSequentialKey = extras.getBoolean(mTK_PARAM_SEQUENTIALKEY, false);
				boolean showCursor = extras.getBoolean(mTK_PARAM_SHOW_CURSOR, false);
				int uniqueId = extras.getInt("", 0);
				String hint = extras.getString(mTK_PARAM_SET_HINT);
                int hintTextSize = extras.getInt(mTK_PARAM_SET_HINT_TEXT_SIZE, 0);
				String maxLengthMessage = extras.getString(mTK_PARAM_MAX_LENGTH_MESSAGE);
				String minLengthMessage = extras.getString(mTK_PARAM_MIN_LENGTH_MESSAGE);
				int numpadMargin = extras.getInt(mTK_PARAM_KEYPAD_MARGIN);
				int numpadTopMargin = extras.getInt(mTK_PARAM_KEYPAD_TOP_MARGIN);
				int numpadHighestTopMargin = extras.getInt(mTK_PARAM_KEYPAD_HIGHEST_TOP_MARGIN);
				// Values outside 30 to 100 become 30, not the default of 40. For example, both 20
				// and 150 become 30.
				int editCharReduceRate = extras.getInt(mTK_PARAM_EDIT_CHAR_REDUCE_RATE, 40);
				if (editCharReduceRate < 30 || editCharReduceRate > 100) {
					editCharReduceRate = 30;
				}
				boolean isPlayResButtonSound = extras.getBoolean(mTK_PARAM_PLAY_RES_BUTTON_SOUND, false);
				int buttonEventListenerType = extras.getInt(mTK_PARAM_BUTTON_EVENT_LISTENER_TYPE,
						TransKeyActivity.mTK_ONTOUCH_LISTENER);
				// A left/right margin of -1 marks that no margin was given.
				int leftRightMargin = extras.getInt(mTK_PARAM_KEYPAD_LEFT_RIGHT_MARGIN, -1);

				boolean supportSpeakPassword = extras.getBoolean(mTK_PARAM_SUPPORT_ACCESSIBILITY_SPEAK_PASSWORD, false);
				boolean useTalkBack = extras.getBoolean(mTK_PARAM_USE_TALKBACK, false);
				boolean useShiftOption = extras.getBoolean(mTK_PARAM_USE_SHIFT_OPTION, false);
				// The language defaults to 0, which is Korean, when the extra is absent.
				int language = extras.getInt(mTK_PARAM_LANGUAGE);
				boolean useClearBtn = extras.getBoolean(mTK_PARAM_USE_CLEAR_BUTTON, true);
				boolean useLastNaviBtn = extras.getBoolean(mTK_PARAM_USE_NAVIBAR, false);
				sameKeyEncrypt = extras.getBoolean(mTK_PARAM_SAMEKEY_ENCRYPT_ENABLE, true);
				// The navigation-bar flag is stored in a field because initButtons,
				// updateButtonBackgrounds and onSaveInstanceState all read it.
				useNavibar = useLastNaviBtn;
				String prefixStr = null;
				String alertDialogTitle = "";
				prefixStr = extras.getString(TransKeyActivity.mTK_PARAM_CUSTOM_NAVIIMAGE_PREFIX);
				preventCapture = extras.getBoolean(TransKeyActivity.mTK_PARAM_PREVENT_CAPTURE, false);

                hideTimerDelay = extras.getInt(mTK_PARAM_HIDE_TIMER_DELAY, 2);
				noticeMessage = extras.getString(mTK_PARAM_NOTICE_MESSAGE);
				infoMessage = extras.getString(mTK_PARAM_INFO_MESSAGE);
				useCancelButton = extras.getBoolean(mTK_PARAM_NUMPAD_USE_CANCEL_BUTTON, false);

				if (prefixStr != null) {
					naviImagePrefix = prefixStr;
				}

				// prefixStr is reused here to hold the alert dialog title. It no longer holds the
				// image prefix, which was already copied to naviImagePrefix.
				if ((prefixStr = extras.getString(mTK_PARAM_ALERTDIALOG_TITLE)) != null) {
					alertDialogTitle = prefixStr;
				}

				// In a sequence, the first step's TranskeyParams override the matching
				// single-input extras. Settings that TranskeyParams does not carry, such as
				// margins, language and sound, still come from the extras.
				if (paramsList != null && currentIndex < paramsList.size()) {
					keypadType = paramsList.get(currentIndex).keypadType;
					inputType = paramsList.get(currentIndex).inputType;
					nameLabel = paramsList.get(currentIndex).nameLabel;
					inputMaxLength = paramsList.get(currentIndex).inputMaxLength;
					inputMinLength = paramsList.get(currentIndex).inputMinLength;

					disableSymbol = paramsList.get(currentIndex).disableSymbol;
					disableSpace = paramsList.get(currentIndex).disableSpace;
					disableSymbolMessage = paramsList.get(currentIndex).disableSymbolMessage;

					hint = paramsList.get(currentIndex).hint;
					maxLengthMessage = paramsList.get(currentIndex).maxLengthMessage;
					minLengthMessage = paramsList.get(currentIndex).minLengthMessage;
				}

				// Lengths are normalized after the params override, so values from the list are
				// checked too. For example, a maximum of 0 becomes 16 and a minimum of -3 becomes
				// 0.
				if (inputMaxLength <= 0) {
					inputMaxLength = 16;
				}
				if (inputMinLength < 0) {
					inputMinLength = 0;
				}
				if (inputType != mTK_TYPE_TEXT_IMAGE && inputType != mTK_TYPE_TEXT_PASSWORD &&
						inputType != mTK_TYPE_TEXT_PASSWORD_EX && inputType != mTK_TYPE_TEXT_PASSWORD_IMAGE &&
						inputType != mTK_TYPE_TEXT_PASSWORD_LAST_IMAGE) {
					inputType = mTK_TYPE_TEXT_IMAGE;
				}
				if (nameLabel == null) {
					nameLabel = KeyDerivation.decode("");
				}
				if (uniqueId != 1) {
					uniqueId = 0;
				}

				if (hint == null) {
					hint = Utils.decode("");
				}

				if (editCharReduceRate < 30 || editCharReduceRate > 100) {
					editCharReduceRate = 30;
				}

				// Create a new keypad
				keypadView = new TransKeyView(this, cipher, keypadType, inputType, nameLabel,
						inputMaxLength, inputMinLength, uniqueId, disableSymbol, disableSpace,
						isSequentialKey, hint, maxLengthMessage, minLengthMessage,
						numpadMargin, numpadTopMargin, numpadHighestTopMargin, editCharReduceRate,
						showCursor, disableSymbolMessage, hintTextSize,
						isPlayResButtonSound, buttonEventListenerType, leftRightMargin,
						useTalkBack, supportSpeakPassword, useShiftOption, language, useClearBtn,
						useCancelButton, sameKeyEncrypt, alertDialogTitle);
				// The hide delay is set after construction because the constructor does not take
				// it.
				keypadView.m_hideTimerDelay = hideTimerDelay;
				// The new view's state becomes currentViewData, so done and cancel can snapshot it
				// and onSaveInstanceState can save it.
				currentViewData = keypadView.transKeyViewData;
			}

			// These settings are applied to both new and restored views, since the restored
			// snapshot does not carry them.
			keypadView.setCustumNaviImagePrefix(naviImagePrefix);
			keypadView.setNoticeMessage(noticeMessage);
			keypadView.setInfoMessage(infoMessage);

			// Registers this activity so the view's completion and cancellation arrive at done and
			// cancel.
			keypadView.setTransKeyListener(this);
			keypadView.setWindow(this.getWindow());
			// The content view must be set before initButtons, because findViewById searches only
			// the current content view.
			setContentView(keypadView);

			initButtons();
			updateButtonBackgrounds();

			// On a fresh start lastInputStr is null; after a restore it holds the saved
			// m_lastImageStr.
			keypadView.reloadLastInput(lastInputStr);

			// Tablets are locked to landscape that follows the sensor, and all other devices to
			// portrait.
			if (isTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} catch (Exception e) {
			// Any failure while building the keypad is reported through showError, which finishes
			// the activity with RESULT_OK and error extras.
			if (Global.debug)
				Log.d(KeyDerivation.decode(""), e.getStackTrace().toString());
			showError(e.getMessage());
		}

		// FLAG_SECURE keeps the window out of screenshots and of non-secure displays. It is set
		// only when mTK_PARAM_PREVENT_CAPTURE was true.
		if (preventCapture) {
			if (Build.VERSION.SDK_INT >= 14)
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		// Each value must be stored under the same key that onCreate or onRestoreInstanceState
		// reads it from, or it will not come back. This method assumes keypadView was created.
		state.putBoolean(KeyDerivation.decode(""), useNavibar);

		// The view's last image string is saved here and returns in onCreate as lastInputStr.
		state.putString(Utils.decode(""), keypadView.m_lastImageStr);

		state.putSerializable(KeyDerivation.decode(""), currentViewData);

		// Saving cipherState lets a recreated activity rebuild the same key instead of generating
		// a new one.
		state.putSerializable(Utils.decode(""), cipherState);
		state.putParcelableArrayList(KeyDerivation.decode(""), paramsList);
		state.putParcelableArrayList(Utils.decode(""), viewDataList);
		state.putParcelableArrayList(KeyDerivation.decode(""), resultList);
		state.putInt(Utils.decode(""), currentIndex);
		state.putString(KeyDerivation.decode(""), noticeMessage);
		state.putString(Utils.decode(""), infoMessage);
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// This runs after onCreate, so keypadView already exists when m_lastImageStr is written
		// back into it.
		super.onRestoreInstanceState(state);
		useNavibar = state.getBoolean(Utils.decode(""));
		keypadView.m_lastImageStr = state.getString(KeyDerivation.decode(""));

		currentViewData = state.getSerializable(Utils.decode(""));
		cipherState = state.getSerializable(KeyDerivation.decode(""));
		// The sequence state, meaning the params, the snapshots, the results and the index, is
		// restored only here, so a recreated activity continues at the same step.
		paramsList = state.getParcelableArrayList(Utils.decode(""));
		viewDataList = state.getParcelableArrayList(KeyDerivation.decode(""));
		resultList = state.getParcelableArrayList(Utils.decode(""));
		currentIndex = state.getInt(KeyDerivation.decode(""));
		noticeMessage = state.getString(Utils.decode(""));
		infoMessage = state.getString(KeyDerivation.decode(""));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Copies the live KeypadSettings into a parcel so it can be stored in viewDataList and saved
	 * in a Bundle. A value of any other type throws ClassCastException.
	 */
	private TransKeyViewDataParcel toViewDataParcel(Serializable data) {
		KeypadSettings inputState = (KeypadSettings) data;
		TransKeyViewDataParcel currentViewData = new TransKeyViewDataParcel();

		currentViewData.keypadType = inputState.keypadType;
		currentViewData.inputType = inputState.inputType;
		currentViewData.nameText = inputState.nameText;
		currentViewData.currentKeypadType = inputState.currentKeypadType;
		currentViewData.previousKeypadType = inputState.previousKeypadType;
		// Only the first two buffers are carried over, each turned into a String with null kept as
		// null.
		currentViewData.inputTexts = new String[] {
				(inputState.buffers[0] == null ? null : inputState.buffers[0].toString()),
				(inputState.buffers[1] == null ? null : inputState.buffers[1].toString()) };
		currentViewData.dummyData = inputState.dummyData;
		currentViewData.keyBytes = inputState.keyBytes;
		currentViewData.blockCount = inputState.blockCount;
		currentViewData.maxLength = inputState.maxLength;
		currentViewData.minLength = inputState.minLength;
		currentViewData.disableSymbol = inputState.disableSymbol;
		currentViewData.disableSpace = inputState.disableSpace;
		currentViewData.sequentialKey = inputState.sequentialKey;
		currentViewData.hint = inputState.hint;
		currentViewData.maxLengthMessage = inputState.maxLengthMessage;
		currentViewData.minLengthMessage = inputState.minLengthMessage;
		currentViewData.uniqueIdOption = inputState.uniqueIdOption;
		currentViewData.keypadMargin = inputState.keypadMargin;

		currentViewData.keypadTopMargin = inputState.keypadTopMargin;
		currentViewData.keypadHighestTopMargin = inputState.keypadHighestTopMargin;
		currentViewData.editCharReduceRate = inputState.editCharReduceRate;
		currentViewData.showCursor = inputState.showCursor;
		currentViewData.disableSymbolMessage = inputState.disableSymbolMessage;
		currentViewData.idle = inputState.idle;
		currentViewData.hintTextSize = inputState.hintTextSize;
		currentViewData.playResButtonSound = inputState.playResButtonSound;
		currentViewData.buttonEventListenerType = inputState.buttonEventListenerType;
		currentViewData.leftRightMargin = inputState.leftRightMargin;
		currentViewData.useTalkBack = inputState.useTalkBack;
		currentViewData.supportSpeakPassword = inputState.supportSpeakPassword;
		currentViewData.useShiftOption = inputState.useShiftOption;
		currentViewData.language = inputState.language;
		currentViewData.sameKeyEncrypt = inputState.sameKeyEncrypt;
		currentViewData.alertDialogTitle = inputState.alertDialogTitle;

		return currentViewData;
	}

	/**
	 * Reverses toViewDataParcel, turning a stored snapshot back into KeypadSettings for
	 * TransKeyView.copyFromData. Fields it does not copy, such as upperFixMode, keep the defaults
	 * of a new KeypadSettings.
	 */
	private Serializable toSerializable(TransKeyViewDataParcel data) {
		KeypadSettings inputState = new KeypadSettings();

		inputState.keypadType = data.keypadType;
		inputState.inputType = data.inputType;
		inputState.nameText = data.nameText;
		inputState.currentKeypadType = data.currentKeypadType;
		inputState.previousKeypadType = data.previousKeypadType;
		// inputTexts must have at least two entries. Each non-null text becomes a new
		// StringBuffer, and null stays null.
		inputState.buffers = new StringBuffer[] {
				(data.inputTexts[0] == null ? null : new StringBuffer(data.inputTexts[0])),
				(data.inputTexts[1] == null ? null : new StringBuffer(data.inputTexts[1])) };
		inputState.dummyData = data.dummyData;
		inputState.keyBytes = data.keyBytes;
		inputState.blockCount = data.blockCount;
		inputState.maxLength = data.maxLength;
		inputState.minLength = data.minLength;
		inputState.disableSymbol = data.disableSymbol;
		inputState.disableSpace = data.disableSpace;
		inputState.sequentialKey = data.sequentialKey;
		inputState.hint = data.hint;
		inputState.maxLengthMessage = data.maxLengthMessage;
		inputState.minLengthMessage = data.minLengthMessage;
		inputState.uniqueIdOption = data.uniqueIdOption;
		inputState.keypadMargin = data.keypadMargin;

		inputState.keypadTopMargin = data.keypadTopMargin;
		inputState.keypadHighestTopMargin = data.keypadHighestTopMargin;
		inputState.editCharReduceRate = data.editCharReduceRate;
		inputState.showCursor = data.showCursor;
		inputState.disableSymbolMessage = data.disableSymbolMessage;
		inputState.idle = data.idle;
		inputState.hintTextSize = data.hintTextSize;
		inputState.playResButtonSound = data.playResButtonSound;
		inputState.buttonEventListenerType = data.buttonEventListenerType;
		inputState.leftRightMargin = data.leftRightMargin;
		inputState.useTalkBack = data.useTalkBack;
		inputState.supportSpeakPassword = data.supportSpeakPassword;
		inputState.useShiftOption = data.useShiftOption;
		inputState.language = data.language;
		inputState.sameKeyEncrypt = data.sameKeyEncrypt;
		inputState.alertDialogTitle = data.alertDialogTitle;

		return inputState;
	}

	@Override
	public void done(Intent intent) {
		if (paramsList != null) {
			try {
				// The result is built from the extras the keypad put on the intent. Missing
				// numeric extras read as 0.
				TranskeyResultData ret = new TranskeyResultData();
				ret.cipherData = intent.getStringExtra("mTK_cipherData");
				ret.cipherDataEx = intent.getStringExtra("mTK_cipherDataEx");
				ret.cipherDataExWithPadding = intent
						.getStringExtra("mTK_cipherDataExPadding");
				ret.dummyData = intent.getStringExtra("mTK_dummyData");
				ret.secureKey = intent.getByteArrayExtra("mTK_secureKey");
				ret.dataLength = intent.getIntExtra("mTK_dataLength", 0);
				ret.errorMessage = intent.getStringExtra("mTK_errorMessage");
				ret.error = intent.getIntExtra("mTK_error", 0);
				ret.resultCode = Activity.RESULT_OK;

				if (resultList == null)
					resultList = new ArrayList<TranskeyResultData>();
				// Appending assumes currentIndex equals the list size, which is the case the first
				// time a step is completed. On a later completion of the same step, its entry is
				// replaced instead. For example, with steps 0 and 1 stored, going back to 0 and
				// completing it again overwrites index 0.
				if (currentIndex >= resultList.size())
					resultList.add(ret);
				else
					resultList.set(currentIndex, ret);

				// A snapshot of the finished step is stored so that cancel, or a later revisit,
				// can restore it exactly.
				TransKeyViewDataParcel viewData = toViewDataParcel(currentViewData);

				if (viewDataList == null)
					viewDataList = new ArrayList<TransKeyViewDataParcel>();
				if (currentIndex >= viewDataList.size())
					viewDataList.add(viewData);
				else
					viewDataList.set(currentIndex, viewData);

				// The sequence advances only when a next step exists and the current step's
				// completeBtnOption is 1. Otherwise the activity finishes here.
				TranskeyParams param = paramsList.get(currentIndex);
				if (currentIndex + 1 < paramsList.size()
						&& param.completeBtnOption == 1) {
					// Start the next input
					currentIndex++;
					TranskeyParams nextParam = paramsList.get(currentIndex);

					// An existing result at the next index means that step was shown before, so
					// its snapshot is restored rather than starting a blank keypad.
					if (currentIndex < resultList.size()) {
						currentViewData = toSerializable(viewDataList.get(currentIndex));
						TransKeyCipher cipher = new TransKeyCipher(cipherState);
						keypadView = TransKeyView.copyFromData(this, cipher, currentViewData);
					} else {
						// Retain the same cipher state as the previous input
						TransKeyCipher cipher = new TransKeyCipher(cipherState);
						// The new view takes its per-step fields from nextParam and copies every
						// other setting from the current view's data.
						TransKeyView newKeypadView = new TransKeyView(this, cipher,
								nextParam.keypadType, nextParam.inputType, nextParam.nameLabel,
								nextParam.inputMaxLength, nextParam.inputMinLength,
								keypadView.transKeyViewData.uniqueIdOption,
								nextParam.disableSymbol, nextParam.disableSpace,
								keypadView.transKeyViewData.sequentialKey,
								nextParam.hint, nextParam.maxLengthMessage,
								nextParam.minLengthMessage,
								keypadView.transKeyViewData.keypadMargin, keypadView.transKeyViewData.keypadTopMargin,
								keypadView.transKeyViewData.keypadHighestTopMargin, keypadView.transKeyViewData.editCharReduceRate,
								keypadView.transKeyViewData.showCursor, nextParam.disableSymbolMessage,
								keypadView.transKeyViewData.hintTextSize, keypadView.transKeyViewData.playResButtonSound,
								keypadView.transKeyViewData.buttonEventListenerType, keypadView.transKeyViewData.leftRightMargin,
								keypadView.transKeyViewData.useTalkBack, keypadView.transKeyViewData.supportSpeakPassword,
								keypadView.transKeyViewData.useShiftOption,
								keypadView.transKeyViewData.language, keypadView.transKeyViewData.useClearButton,
								useCancelButton, keypadView.transKeyViewData.sameKeyEncrypt, keypadView.transKeyViewData.alertDialogTitle);
						// currentViewData and keypadView are both replaced, so the next done or
						// cancel works on the new step.
						currentViewData = newKeypadView.transKeyViewData;
						newKeypadView.m_hideTimerDelay = hideTimerDelay;
						keypadView = newKeypadView;
					}

					// A replaced view carries none of these attachments, so messages, listener,
					// window, content and buttons are set up again.
					keypadView.setNoticeMessage(noticeMessage);
					keypadView.setInfoMessage(infoMessage);
					keypadView.setCustumNaviImagePrefix(naviImagePrefix);
					keypadView.setTransKeyListener(this);
					keypadView.setWindow(this.getWindow());

					setContentView(keypadView);

					initButtons();

					updateButtonBackgrounds();

					// Returning here keeps the activity open on the next step.
					return;
				}
				// Only the final intent gets the full results list, next to the last step's own
				// extras.
				intent.putParcelableArrayListExtra("mTK_ResultsArray", resultList);

				// The outcome is published through both ActivityResultHolder and setResult, so
				// either path sees the same intent.
				ActivityResultHolder.getInstance().setResultCode(Activity.RESULT_OK);
				ActivityResultHolder.getInstance().setResultData(intent);
				setResult(Activity.RESULT_OK, intent);
				finish();
			} catch (Exception e) {
				if (Global.debug)
					Log.d(KeyDerivation.decode(""), e.getStackTrace().toString());

				currentIndex++;
				showError(e.getMessage());
			}
		} else {
			ActivityResultHolder.getInstance().setResultCode(Activity.RESULT_OK);
			ActivityResultHolder.getInstance().setResultData(intent);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void cancel(Intent intent) {
		if (paramsList != null) {
			try {
				TranskeyResultData ret = new TranskeyResultData();
				ret.cipherData = intent.getStringExtra("mTK_cipherData");
				ret.cipherDataEx = intent.getStringExtra("mTK_cipherDataEx");
				ret.cipherDataExWithPadding = intent.getStringExtra("mTK_cipherDataExPadding");
				ret.dummyData = intent.getStringExtra("mTK_dummyData");
				ret.secureKey = intent.getByteArrayExtra("mTK_secureKey");
				ret.dataLength = intent.getIntExtra("mTK_dataLength", 0);
				ret.errorMessage = intent.getStringExtra("mTK_errorMessage");
				ret.error = intent.getIntExtra("mTK_error", 0);
				// A cancelled step keeps its cipher extras and is marked RESULT_CANCELED in the
				// list.
				ret.resultCode = Activity.RESULT_CANCELED;
				if (resultList == null)
					resultList = new ArrayList<TranskeyResultData>();
				if (currentIndex >= resultList.size())
					resultList.add(ret);
				else
					resultList.set(currentIndex, ret);

				TransKeyViewDataParcel viewData = toViewDataParcel(currentViewData);
				if (viewDataList == null)
					viewDataList = new ArrayList<TransKeyViewDataParcel>();

				if (currentIndex >= viewDataList.size())
					viewDataList.add(viewData);
				else
					viewDataList.set(currentIndex, viewData);

				// The sequence steps back only when the current step is not the first and its
				// cancelBtnOption is 1.
				boolean isBackInput = false;
				TranskeyParams param = paramsList.get(currentIndex);
				if (currentIndex - 1 >= 0
						&& param.cancelBtnOption == 1)
					isBackInput = true;

				if (isBackInput) {
					currentIndex--;
					TranskeyParams nextParam = paramsList.get(currentIndex);

					// The previous step was left through done, which stored its snapshot at this
					// index.
					currentViewData = toSerializable(viewDataList.get(currentIndex));
					TransKeyCipher cipher = new TransKeyCipher(cipherState);
					KeypadSettings inputState = (KeypadSettings) currentViewData;

					// The fix mode on the restored state is cleared before the view is rebuilt
					// from it.
					inputState.upperFixMode = false;
					keypadView = TransKeyView.copyFromData(this, cipher, currentViewData);
					keypadView.setTransKeyListener(this);
					keypadView.setWindow(this.getWindow());

					keypadView.setCustumNaviImagePrefix(naviImagePrefix);
					keypadView.setNoticeMessage(noticeMessage);
					keypadView.setInfoMessage(infoMessage);
					setContentView(keypadView);

					initButtons();

					updateButtonBackgrounds();
				} else {
					// The list, including the cancelled entry, is attached before finishing.
					intent.putParcelableArrayListExtra("mTK_ResultsArray", resultList);

					// Resetting the holder means ActivityResultHolder keeps no data after a
					// cancel, unlike done, which stores its intent there.
					ActivityResultHolder.getInstance().reset();
					setResult(Activity.RESULT_CANCELED, intent);
					finish();
				}
			} catch (Exception e) {
				if (Global.debug)
					Log.d(Utils.decode(""), e.getStackTrace().toString());

				// showError ends the activity through done, which finishes with RESULT_OK and the
				// error extras.
				currentIndex--;
				showError(e.getMessage());
			}
		} else {
			ActivityResultHolder.getInstance().reset();
			setResult(Activity.RESULT_CANCELED, intent);
			finish();
		}

	}

	/**
	 * Reports a failure as a result intent. Callers must check mTK_PARAM_ERROR rather than the
	 * result code, since done finishes with RESULT_OK. Setting paramsList to null first makes done
	 * finish at once instead of recording a step.
	 */
	private void showError(String message) {
		Intent intent = new Intent();
		intent.putExtra(mTK_PARAM_ERROR_MESSAGE, message);
		intent.putExtra(mTK_PARAM_ERROR, mTK_ERROR);
		paramsList = null;
		done(intent);
	}

	/**
	 * Picks the bottom-button images for the view's language, and only while the navigation bar is
	 * used. getIdentifier returns 0 when a name is not found, and setBackgroundResource(0) removes
	 * the background.
	 */
	private void updateButtonBackgrounds() {
		if (!useNavibar)
			return;
		String pkg = this.getPackageName();
		// Every branch handles the three buttons in the same way. Language codes outside 1 to 7
		// fall through to the Korean/default branch.
		switch (keypadView.transKeyViewData.language) {

		case mTK_Language_English:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""),
						pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Chinese:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Japanese:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Vietnames:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Mongolian:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Thai:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Indonesian:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;

		case mTK_Language_Korean:
		default:
			if (doneButton != null) {
				int done = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				doneButton.setBackgroundResource(done);
			}
			if (completeButton != null) {
				int complete = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				completeButton.setBackgroundResource(complete);
			}
			if (cancelButton != null) {
				int cancel = getResources().getIdentifier(KeyDerivation.decode(""), Utils.decode(""), pkg);
				cancelButton.setBackgroundResource(cancel);
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		// The messages are set on every resume so the current keypad always shows them. This needs
		// keypadView to exist.
		super.onResume();

		keypadView.setNoticeMessage(noticeMessage);
		keypadView.setInfoMessage(infoMessage);
	}

	/**
	 * Cancel passes false to finishTransKey, while the complete and finish buttons both pass true.
	 */
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (keypadView != null) {
				keypadView.finishTransKey(false);
			}
		}
	};

	private View.OnClickListener completeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (keypadView != null) {
				keypadView.finishTransKey(true);
			}
		}
	};

	private View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (keypadView != null) {
				keypadView.finishTransKey(true);
			}
		}
	};

	/**
	 * Looks up the bottom bar and its buttons by resource name in the app package, then either
	 * hides the bar or wires the buttons to the click listeners. It must run after setContentView,
	 * because findViewById searches the current content view.
	 */
	private void initButtons() {
		String pkgName = this.getPackageName();

		{
			if (Global.debug)
				Log.d(KeyDerivation.decode(""), pkgName);
		}
		// Bottom Button Area
		if (!useNavibar) {
			// INVISIBLE hides the bar but keeps its layout space. Returning early leaves the
			// button fields as they were.
			int navbar = getResources().getIdentifier(Utils.decode(""), KeyDerivation.decode(""), pkgName);
			final View naviBarView = findViewById(navbar);

			if (naviBarView != null) {
				naviBarView.setVisibility(View.INVISIBLE);
				return;
			}
		} else {
			// With the navigation bar on, the bar itself must exist in the layout, although each
			// of its buttons is optional.
			int navbar = getResources().getIdentifier(Utils.decode(""), KeyDerivation.decode(""), pkgName);
			final View naviBarView = findViewById(navbar);

			naviBarView.setVisibility(View.VISIBLE);

			int cancel = getResources().getIdentifier(Utils.decode(""), KeyDerivation.decode(""), pkgName);
			cancelButton = (Button) findViewById(cancel);
			if (cancelButton != null) {
				cancelButton.setOnClickListener(cancelClickListener);
			}

			int complete = getResources().getIdentifier(Utils.decode(""), KeyDerivation.decode(""), pkgName);
			completeButton = (Button) findViewById(complete);
			if (completeButton != null) {
				completeButton.setOnClickListener(completeClickListener);
			}

			int done = getResources().getIdentifier(Utils.decode(""), KeyDerivation.decode(""), pkgName);
			doneButton = (Button) findViewById(done);
			if (doneButton != null) {
				doneButton.setOnClickListener(finishClickListener);
			}
		}
	}

	// Check whether the device is tablet or not
	public static boolean isTablet(Context context) {
		// Masking with SCREENLAYOUT_SIZE_XLARGE, which is 4, tests one bit of the size field. Of
		// the size values 1 to 4, only XLARGE has that bit set. For example, a NORMAL screen gives
		// 2 & 4 = 0, so the method returns false.
		if ((context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			return true;
		}
		return false;
	}

	/**
	 * Turns each byte into lowercase hex. Masking with 0xff turns a negative byte into 0 to 255:
	 * for example, -85 becomes 171, which is written as "ab".
	 */
	public static String asHex(byte buf[]) {
		StringBuffer strbuf = new StringBuffer(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			// Values below 0x10 produce one digit from Long.toString, so the prefix from
			// Utils.decode is appended first.
			if (((int) buf[i] & 0xff) < 0x10)
				strbuf.append(Utils.decode(""));

			strbuf.append(Long.toString((int) buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	/**
	 * Set from the extras in onCreate. In server mode, a non-null value makes onCreate derive the
	 * key with generateKey.
	 */
	private byte[] cryptSeed = null;

	/**
	 * Reads the string two characters at a time as the high and low hex digits of one byte. For
	 * example, "1f" gives high 1 and low 15, so (1 << 4) + 15 = 31. An odd length throws
	 * StringIndexOutOfBoundsException when the last character has no partner.
	 */
	public byte[] toByteArray(String str) {
		int len = str.length();
		byte b[] = new byte[len / 2];
		for (int i = 0, j = 0; i < len; i += 2, j++) {
			int high = Character.digit(str.charAt(i), 16);
			int low = Character.digit(str.charAt(i + 1), 16);
			int val = (high << 4) + low;
			b[j] = (byte) val;
		}
		return b;
	}

	// PBKDF2 salt (placeholder value)
	private static final byte[] PBKDF2_SALT = new byte[20];

	/**
	 * Derives the secret key for server mode from the crypt seed, using 1024 rounds and a key size
	 * of 16. Any exception from PbkdfHelper goes up to onCreate, which reports it through
	 * showError.
	 */
	public byte[] generateKey(byte[] data)
			throws Exception {

		String seed = Utils.decode(""); 

		int rounds = 1024;
		int keySize = 16;

		byte[] key;

		key = PbkdfHelper.deriveKey(seed, data, PBKDF2_SALT, rounds, keySize);

		return key;
	}

}
