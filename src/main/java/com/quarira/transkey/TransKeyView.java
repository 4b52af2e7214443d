/*
 * Hosts an on-screen keypad in a LinearLayout and turns each key press into a 16-byte block
 * encrypted with TransKeyCipher, while the input strip shows per-key drawables, mask images or
 * blank text views and the EditText only carries the hint. KeypadView reports presses through
 * onKey and onDrawPopup; onKey routes them to backspace, shift, keypad switching, done, cancel or
 * handleCharacter, which appends the encrypted block to KeypadSettings.keyBytes, increments
 * blockCount and adds one random printable character to dummyData. All input state lives in the
 * shared KeypadSettings object, so a view built from it through copyFromData picks up the same
 * entries and keypad. On done or cancel, setIntentData packs the hex blocks, HMACs, padding blocks
 * and the cipher's secure key into an Intent for the ITransKeyActionListener. setWindow has to be
 * called before the first key popup and setTransKeyListener before completeTranskey, because both
 * dereference what those setters store.
 */
package com.quarira.transkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.SoundPool;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TransKeyView extends LinearLayout implements View.OnClickListener, IKeypadActionListener {
	/**
	 * Set from getContext() in init and used for resource lookups, dialogs, toasts and sound
	 * loading.
	 */
	Context context;
	/**
	 * Encrypts every key block in handleCharacter and every padding block in setIntentData,
	 * decrypts stored blocks in DisplayImage, and supplies the secure key used for each HMAC.
	 */
	TransKeyCipher transKeyCipher;
	/**
	 * Shared settings plus the running input (keyBytes, blockCount, dummyData, buffers,
	 * currentKeypadType, previousKeypadType); it is changed in place, so the object passed to
	 * copyFromData keeps tracking this view's input.
	 */
	KeypadSettings transKeyViewData;
	/**
	 * Shows only the hint: FetchComplete sets it while blockCount is 0 and clears it otherwise.
	 * Its text size and height also size the blank text views and the cursor spacer.
	 */
	private EditText editText;
	/**
	 * Looked up in init; visible only while input exists and m_useClearButton is set, and a click
	 * on it wipes all input in onClick.
	 */
	private ImageButton m_btnClearAll = null;
    ImageButton m_buttonDone = null;
    ImageButton m_buttonCancel = null;
	/**
	 * Optional preview of the last key; its drawable name is m_CustomNaviLastInputImage_Prefix
	 * plus the key image name, and it is blanked on backspace, done and cancel.
	 */
	private ImageView m_lastInputView;

	/**
	 * Horizontal strip with one child per entered key, followed (when showCursor is on) by a
	 * BlinkView and an invisible spacer image that removeCursorView takes out as a pair.
	 */
	private LinearLayout imageKeyContainer;
	/**
	 * Scrolled fully right by setScroll whenever a strip child changes size, so the newest entry
	 * stays in view.
	 */
	private HorizontalScrollView keyscrollView;
	/**
	 * Every KeypadView is added here; they stay stacked and only curKeyPad is visible.
	 */
	private FrameLayout keypadContainer;
	Resources resources;
	/**
	 * Keypad currently shown; its keypadType decides image names, shift and switching, and its
	 * getScaleRate() scales masks and popups.
	 */
	private KeypadView curKeyPad;
	/**
	 * Five slots indexed by keypadType - 5, so types 5 to 9 map to slots 0 to 4; the type 4
	 * numeric keypad is kept only in curKeyPad.
	 */
	private KeypadView[] normalKeypad;
	/**
	 * Receives done and cancel Intents; onClick and handleClose/handleCancel skip it when null,
	 * completeTranskey does not.
	 */
	ITransKeyActionListener listener;
	private static final String LOG_TAG = "";
	/**
	 * Drawable name prefixes used by DisplayImage: index 0 for lowercase letters, 1 for uppercase,
	 * 2 for digits and key codes 10 to 20, 3 for the remaining symbols.
	 */
	static String[] KEY_PRE_STRING_INPUT = { CryptoUtils.decode(""),
		DeviceProperty.decode(""),
		CryptoUtils.decode(""), DeviceProperty.decode(""),
		CryptoUtils.decode("") };
	/**
	 * Drawable name of the mask image, passed to getIdentifier wherever an entry is shown masked
	 * and for the cursor spacer.
	 */
	static String KEY_PRE_STRING_INPUT_PASSWORD = "";

	/**
	 * Window whose visible frame gives the status bar height; must be supplied through setWindow
	 * before getStatusBarHeight runs.
	 */
	Window	kWindow					= null;
	/**
	 * Subtracted from balloon Y positions in TouchZoomDown; computed once, guarded by
	 * m_isGetStatusBar.
	 */
	int		m_iStatusBarHeight		= 0;
	boolean	m_isGetStatusBar		= false;
	/**
	 * Prefix for preview image names; set through setCustumNaviImagePrefix and empty by default,
	 * so the key image name is used as it is.
	 */
	String	m_CustomNaviLastInputImage_Prefix = "";
	
	/**
	 * Created by loadSound only when playResButtonSound is set; soundid stays 0 when the sound
	 * resource is missing, and playback is then skipped.
	 */
	private SoundPool sound_pool;
	private int soundid;

	/**
	 * Balloon backgrounds loaded by getPopupRes: the number popup for keypad type 4, and left,
	 * middle and right popups for balloonStyle 0, other values and 10.
	 */
	private Drawable m_dNumberPopup				= null;
	private Drawable m_dMidQuertyPopup			= null;
	private Drawable m_dLeftQuertyPopup			= null;
	private Drawable m_dRightQuertyPopup		= null;
	
	/**
	 * Holds at most two reusable Buttons, tagged 0 for the balloon and 1 for the enlarged key
	 * image.
	 */
	private RelativeLayout	m_containerZoom		= null;

	/**
	 * Caps-lock state toggled by handleShift when useShiftOption is on; while set, handleCharacter
	 * does not drop back to the lowercase keypad.
	 */
	public boolean m_isUpperFixMode = false;

	/**
	 * Copied from settings in init; when false the clear button is hidden and the scroll strip
	 * gets 8 dp side margins instead.
	 */
	boolean			m_useClearButton	= true;
	
	private final String passwordChar = "";

	/**
	 * Image name of the last shown key, updated by addImage, DisplayImage and reloadLastInput.
	 */
	String m_lastImageStr = null;

	/**
	 * Seconds before threadTask masks the last shown key; postDelayed gets m_hideTimerDelay *
	 * 1000, so 2 gives 2000 ms.
	 */
	int				m_hideTimerDelay	= 2;
    /**
     * When true, bytes 2 to 15 of each plaintext block are filled with random bytes, so repeated
     * presses of one key give different plaintext blocks.
     */
    boolean   m_SameKeyEncryptEnable  = false;
	
	/**
	 * Passed to every KeypadView constructor; set from settings in init.
	 */
	boolean	m_UseNumpadCancelBtn	= false;	
	
	/**
	 * When non-empty, dialogs use it as the title and their message as the body; otherwise the
	 * message itself becomes the title.
	 */
	String			popupTitleMsg 		= "";
	
	/**
	 * Keypad margins in pixels, computed in init as the settings value times scaledDensity and
	 * passed to each KeypadView.
	 */
	int	m_line3Padding = 0;
	int	m_topPadding = 0;
	
	/**
	 * scaledDensity of the display, used for margins and the 3-unit right margin of blank text
	 * views.
	 */
	private float m_iScale;

	int m_highestTopPadding = 0;
	
	/**
	 * Reused for the max-length message so repeated presses update one toast; cancelled when input
	 * is cleared or an Intent is built.
	 */
	Toast	m_toast = null;
	/**
	 * Masks the last strip entry for input types 2, 3 and 4 by removing it and adding the mask
	 * image at the same position; other input types only hide the popup. It runs from threadTask
	 * after the delay, from addImage before a new key so the previous key becomes masked, and at
	 * once when idle is set.
	 */
	private void ReplaceLastCharToAsterisk() {
		if (this.transKeyViewData.inputType == 2 || this.transKeyViewData.inputType == 3 || this.transKeyViewData.inputType == 4)
		{
			if (transKeyViewData.showCursor == true) {
				// The cursor pair has to come off first, otherwise the last child would be the
				// cursor spacer rather than the key image.
				removeCursorView(imageKeyContainer);
			}
			
			int count = this.imageKeyContainer.getChildCount();
			if (count > 0) {
				// For type 4 the mask is inserted back at index count-1, for the others appended;
				// both land where the removed view was.
				if(this.transKeyViewData.inputType == 4)
				{
					if(count >= 1) this.imageKeyContainer.removeViewAt(count-1);
				}
				else
				{
					this.imageKeyContainer.removeViewAt(count-1);
				}
				
				int resId = this.resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD,
						CryptoUtils.decode(""), getContext().getPackageName());
				Drawable d = this.resources.getDrawable(resId);
				
				// Each new entry scrolls the strip to the right once it gets its size, so the
				// newest character stays visible.
				ImageView iv = new ImageView(getContext()) {
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						setScroll();
					}
				};
				
				// Very old platforms (SDK 3 and below) get a fixed 7 px top margin.
				if (android.os.Build.VERSION.SDK_INT <= 3)
				{
					LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lm.topMargin = 7;
					iv.setLayoutParams(lm);	
				}

				// Shrinks the drawable by editCharReduceRate percent and scales it with the
				// keypad; e.g. intrinsic width 40, rate 25 and scale 1.5 give 40*75/100*1.5 = 45
				// px.
				if (transKeyViewData.editCharReduceRate > 0) {
					int width = (int) (d.getIntrinsicWidth()
							* (100 - transKeyViewData.editCharReduceRate) / 100.0F * curKeyPad.getScaleRate());
					int height = (int) (d.getIntrinsicHeight()
							* (100 - transKeyViewData.editCharReduceRate) / 100.0F * curKeyPad.getScaleRate());

					iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}
				
				iv.setImageDrawable(d);
				
				if(this.transKeyViewData.inputType == 4)
				{
					if(count >= 1) this.imageKeyContainer.addView(iv,count-1);
				}
				else
				{
					this.imageKeyContainer.addView(iv);
				}
				
				// Re-adds the cursor pair that was removed above, keeping it last in the strip.
				resumeCursor();
			}
		}
		// Runs for every input type, so a timed mask also closes any leftover key popup.
		TouchZoomUp();
	}

	/**
	 * Rebuilds a view from a serialized KeypadSettings through the package constructor, which
	 * creates a fresh keypad; a data object of any other type fails the cast with
	 * ClassCastException.
	 */
	public static TransKeyView copyFromData(Context ctx, TransKeyCipher cipher, Serializable data) throws Exception {
		return new TransKeyView(ctx, cipher, (KeypadSettings) data);
	}

	/**
	 * With done true the view closes through handleClose, otherwise through handleCancel; in both
	 * cases too short input (minLength above 0 and blockCount below it) shows the minimum-length
	 * dialog instead. FetchComplete then refreshes the hint and clear button either way.
	 */
	public void finishTransKey(boolean done) {
		if (done) {
			if (this.transKeyViewData.minLength > 0
					&& this.transKeyViewData.blockCount < this.transKeyViewData.minLength) {
				showMinMessageDialog();
			} else {
				handleClose(null);
			}
		} else {
			if (this.transKeyViewData.minLength > 0
					&& this.transKeyViewData.blockCount < this.transKeyViewData.minLength) {
				showMinMessageDialog();
			} else {
				handleCancel(null);
			}
		}
		FetchComplete();
	}
	
	public void setTransKeyListener(ITransKeyActionListener l) {
		this.listener = l;
	}

	/**
	 * Appends a 2 px wide BlinkView and, after it, an invisible mask image so the cursor row has
	 * the height of a masked character. If the reduced height exceeds the EditText height, both
	 * sides are scaled to 75% of that height: height 60 against an EditText of 40 gives ratio
	 * 30/60 = 0.5, halving width and height.
	 */
	private void addCursorView(LinearLayout linearLayout) {
		BlinkView blinkView = new BlinkView(this.context);
		LinearLayout.LayoutParams blinklp = new LinearLayout.LayoutParams(
		2, ViewGroup.LayoutParams.MATCH_PARENT);
		blinkView.setLayoutParams(blinklp);
		linearLayout.addView(blinkView);

		int resId = this.context.getResources().getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD,
				DeviceProperty.decode(""), this.context.getPackageName());
		Drawable d = this.context.getResources().getDrawable(resId);
		ImageView imgView = new ImageView(this.context);
		imgView.setImageDrawable(d);
		
		if (transKeyViewData.editCharReduceRate > 0) {
			int width = (int)(d.getIntrinsicWidth()*(100-transKeyViewData.editCharReduceRate)/100.0F*curKeyPad.getScaleRate());
			int height = (int)(d.getIntrinsicHeight()*(100-transKeyViewData.editCharReduceRate)/100.0F*curKeyPad.getScaleRate());
			float resize = this.editText.getHeight();
			if(height > resize) {
				float ratio = (float)((resize*0.75)/height);
				width = (int)(ratio*width);
				height = (int)(ratio*height);
			}
			imgView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		imgView.setVisibility(View.INVISIBLE);
		linearLayout.addView(imgView);
	}

	/**
	 * Shows the key balloon when KeypadView reports a touch: caches the status bar height on first
	 * use, hides the previous popup, and draws nothing when the key view is null or the input is
	 * already at maxLength. The enlarged image is resolved from the current keypad type and the
	 * key code.
	 */
	@Override
	public void onDrawPopup(BalloonKeyView balloonKeyView) {

		getStatusBarHeight();

        TouchZoomUp();

        if (null == balloonKeyView) {
            return;
        }
	
		if (this.transKeyViewData.maxLength <= this.transKeyViewData.blockCount) {
			return;
		}

		int keycode = balloonKeyView.keyCode;
		String keyImageName = ITranskeyCommon
				.getKeyImageName(curKeyPad.keypadType, keycode);

		int resId = this.resources.getIdentifier(keyImageName,
				CryptoUtils.decode(""), getContext().getPackageName());
		TouchZoomDown(resId, balloonKeyView);
		
	}
	
	/**
	 * Short form; the remaining settings keep their KeypadSettings defaults, and init builds the
	 * layout and keypad, so the constructor throws whatever init or the cipher throws.
	 */
	public TransKeyView(Context context, TransKeyCipher cipher, int keypadType,
			int inputType, String nameText, int maxLength, int minLength,
			int uniqueIdOption, boolean disableSymbol, boolean disableSpace,
			boolean sequentialKey, String hint, String maxLengthMessage, String minLengthMessage, boolean sameKeyEncrypt, String alertDialogTitle) throws Exception {
		super(context);
		init(cipher, keypadType, inputType, nameText, maxLength, minLength, uniqueIdOption,
				disableSymbol, disableSpace, sequentialKey, hint, maxLengthMessage, minLengthMessage,
				sameKeyEncrypt, alertDialogTitle);
	}

	/**
	 * Full form; every option is copied into a new KeypadSettings before the common init runs.
	 */
	public TransKeyView(Context context, TransKeyCipher cipher, int keypadType,
			int inputType, String nameText, int maxLength, int minLength,
			int uniqueIdOption, boolean disableSymbol, boolean disableSpace,
			boolean sequentialKey, String hint, String maxLengthMessage, String minLengthMessage, int keypadMargin,
			int keypadTopMargin, int keypadHighestTopMargin, int editCharReduceRate, boolean showCursor, String disableSymbolMessage, int hintTextSize,
			boolean playResButtonSound, int buttonEventListenerType, int leftRightMargin, boolean useTalkBack, boolean supportSpeakPassword, boolean useShiftOption,
			int language, boolean useClearButton, boolean useNumpadCancelButton, boolean sameKeyEncrypt,
			String alertDialogTitle) throws Exception {
		super(context);
		init(cipher, keypadType, inputType, nameText, maxLength, minLength, uniqueIdOption,
				disableSymbol, disableSpace, sequentialKey, hint, maxLengthMessage, minLengthMessage,
				keypadMargin, keypadTopMargin, keypadHighestTopMargin, editCharReduceRate, showCursor,
				disableSymbolMessage, hintTextSize, playResButtonSound, buttonEventListenerType,
				leftRightMargin, useTalkBack, supportSpeakPassword, useShiftOption, language,
				useClearButton, useNumpadCancelButton, sameKeyEncrypt, alertDialogTitle);
	}

    /**
     * Looks the TextView up by resource name in the inflated layout and does nothing when the
     * layout has none.
     */
    public void setInfoMessage(String infoMessage) {
	
		String packageName = this.context.getPackageName();
		int id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), packageName);
		TextView tv = (TextView) findViewById(id);
		if (tv != null) {
			tv.setText(infoMessage);	
		}
	}

	/**
	 * Same lookup pattern as setInfoMessage, for a second text view; missing views are ignored.
	 */
	public void setNoticeMessage(String noticeMessage) {

		String packageName = this.context.getPackageName();
		int id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), packageName);
		TextView tv = (TextView) findViewById(id);
		if (tv != null) {
			tv.setText(noticeMessage);
		}

	}
	/**
	 * Fills the result Intent. With any input it stores the hex of keyBytes with a 16-byte HMAC
	 * over its lowercase form, then pads to maxLength with encrypted dummy blocks and stores the
	 * padded hex with a new HMAC, plus dummyData, the secure key, blockCount and a combined key
	 * string. Without input it stores empty values and zero. The unique ID and its HMAC are added
	 * when uniqueIdOption is 1.
	 */
	public void setIntentData(Intent intent) {

		// A pending max-length toast is cancelled so it does not stay on screen after the keypad
		// closes.
		if(m_toast != null)
			m_toast.cancel();

		if (this.transKeyViewData.dummyData.length() > 0) {
			String hexString = TransKeyCipher.asHexString(this.transKeyViewData.keyBytes);
			intent.putExtra("", hexString);

			byte[] secureKey = transKeyCipher.getSecureKey();
			// The HMAC is taken over the lowercase hex text, so a receiver must hash the same
			// lowercase form to compare.
			String hmacOfEncryptedBuffer = TransKeyCipher.asHexString(
				CryptoUtils.hmac(hexString.toLowerCase(), secureKey, 16));

			intent.putExtra("", hmacOfEncryptedBuffer + hexString);

			// pad the buffer with encrypted dummy blocks up to the maximum length
			if (this.transKeyViewData.blockCount > 0
					&& this.transKeyViewData.blockCount < this.transKeyViewData.maxLength) {
				// Padding count is maxLength minus blockCount; e.g. maxLength 8 and 3 entries add
				// 5 blocks, and the hex string grows from 96 to 256 characters (32 hex characters
				// per 16-byte block). Full or empty input gets no padding.
				int dummyCount = this.transKeyViewData.maxLength - this.transKeyViewData.blockCount;

				for (int currentIdx = 0; currentIdx < dummyCount; ++currentIdx) {
					byte[] dummy = new byte[16];
					// Dummy blocks keep bytes 0 and 1 at zero, while real blocks start with
					// keypadType+1 and keyCode+1 (or 6 and 37 for space), so the two kinds differ
					// after decryption.
					dummy[0] = 0x00;
					dummy[1] = 0x00;

					try {
						// Bytes 2 to 15 come from the named SecureRandom algorithm, or from the
						// default SecureRandom if that algorithm is unavailable.
						SecureRandom sr = SecureRandom.getInstance(CryptoUtils.decode(""));
						byte[] randomPlusOne = new byte[14];
						sr.nextBytes(randomPlusOne);
						System.arraycopy(randomPlusOne, 0, dummy, 2, randomPlusOne.length);
					} catch (NoSuchAlgorithmException e) {
						SecureRandom random = new SecureRandom();
						byte[] randomPlusOne = new byte[14];
						random.nextBytes(randomPlusOne);
						System.arraycopy(randomPlusOne, 0, dummy, 2, randomPlusOne.length);
						e.printStackTrace();
					}
					
					// Each dummy is encrypted with the same cipher call as a real key block, so
					// padded and real blocks have the same 16-byte form.
					byte[] encryptedResult = this.transKeyCipher.encryptData(dummy, 16);
					String encData = Utils.byteArrayToHex(encryptedResult);
					hexString += encData;
				}
			}

			String hmac = TransKeyCipher.asHexString(
				CryptoUtils.hmac(hexString.toLowerCase(), secureKey, 16));
			intent.putExtra("", hmac + hexString);

			intent.putExtra("", this.transKeyViewData.dummyData);

			// The secure key is stored as raw bytes here and as hex inside the combined string
			// built just below.
			intent.putExtra("", this.transKeyCipher.getSecureKey());
			intent.putExtra("", this.transKeyViewData.blockCount);
			String seedEncryptedKeyString = DeviceProperty.decode("")
				+ TransKeyCipher.asHexString(this.transKeyCipher
			.getSecureKey())
				+ TransKeyCipher.asHexString(this.transKeyViewData.keyBytes);
			intent.putExtra("",  seedEncryptedKeyString);
		} else {
			intent.putExtra("", "");
			intent.putExtra("",
					this.transKeyCipher.getSecureKey());
			intent.putExtra("", "");
			intent.putExtra("", 0);
			intent.putExtra("", "");
			intent.putExtra("", "");
		}
		if( this.transKeyViewData.uniqueIdOption == 1){
			byte[] secureKey = transKeyCipher.getSecureKey();
			String uniqueId = GetUniqueID();
			String hmacOfUniqueId = TransKeyCipher
					.asHexString(CryptoUtils.hmac(uniqueId.toLowerCase(),
							secureKey, 16));
			intent.putExtra("", uniqueId);
			intent.putExtra("", hmacOfUniqueId
					+ uniqueId);
		}
	}
	
    /**
     * Public done path: refuses too short input with the dialog, clears the preview, builds the
     * Intent and hands it to the listener, which has to be set beforehand.
     */
    public void completeTranskey() {		
		if (this.transKeyViewData.minLength > 0
				&& this.transKeyViewData.blockCount < this.transKeyViewData.minLength) {
			showMinMessageDialog();
			return;
		}
		if (m_lastInputView != null)
			m_lastInputView.setImageDrawable(null);

		Intent intent = new Intent();

		setIntentData(intent);

		this.listener.done(intent);	
	}

	/**
	 * Returns a random printable ASCII character from 33 to 125 (33 + nextInt(93)); keyCode is not
	 * used. If the algorithm is unavailable the result is char 0, yet one character is still
	 * appended, so dummyData length keeps matching blockCount.
	 */
	private char createDummy(int keyCode) {
		char cDummyCh = (char)0;

		try {
			SecureRandom secureRandom = SecureRandom.getInstance(CryptoUtils.decode(""));
			cDummyCh = (char)(33 + secureRandom.nextInt(93));

		} catch (NoSuchAlgorithmException e){
			if (Global.debug)
				Log.d(DeviceProperty.decode(""), e.getStackTrace().toString());
		}
		return cDummyCh;
	}

	/**
	 * Builds the done Intent, first adding an int 0 and the message when one is given;
	 * handleCharacter and handleBackspace pass the exception message here when the cipher or array
	 * handling fails. Nothing happens without a listener.
	 */
	private void handleClose(String message) {

		if (this.listener != null) {
			Intent intent = new Intent();

			if (message != null && message.length() > 0) {
				intent.putExtra("", 0);
				intent.putExtra("", message);
			}

			setIntentData(intent);

			this.listener.done(intent);	
		}
	}

	/**
	 * Number of encrypted 16-byte blocks entered so far, which is also the number of visible
	 * entries.
	 */
	public int getInputLength() {
		return this.transKeyViewData.blockCount;
	}

	/**
	 * Creates a new KeypadView of the given type (5 to 9), adds it to keypadContainer, hides the
	 * previous keypad without removing it and records the type in settings. Any other type returns
	 * with nothing changed. getPopupRes runs first so the balloon drawables exist for the new
	 * keypad.
	 */
	private void showKeypad(int keypadType) {
		getPopupRes();
		if (keypadType == 5) {
			this.normalKeypad[0] = new KeypadView(this.context,
					5, 5,
					this.transKeyViewData.blockCount,
					this.transKeyViewData.sequentialKey, m_line3Padding, m_topPadding,
					m_highestTopPadding, this.transKeyViewData.disableSymbol, this.transKeyViewData.playResButtonSound, this.transKeyViewData.buttonEventListenerType,
					this.transKeyViewData.leftRightMargin, this.transKeyViewData.useTalkBack,
					this.transKeyViewData.supportSpeakPassword, m_isUpperFixMode,this.transKeyViewData.language, false, false, m_UseNumpadCancelBtn);

			this.normalKeypad[0].setKeypadActionListener(this);

			// Only the type 5 keypad stores its key text in buffers[0].
			this.transKeyViewData.buffers[0] = this.normalKeypad[0].keyText;

			this.keypadContainer.addView(this.normalKeypad[0]);
		} else if (keypadType == 6) {
			normalKeypad[1] = new KeypadView(context,
					6, 5,
					transKeyViewData.blockCount, transKeyViewData.sequentialKey,
					m_line3Padding, m_topPadding, m_highestTopPadding, transKeyViewData.disableSymbol, 
					transKeyViewData.playResButtonSound, transKeyViewData.buttonEventListenerType,
					transKeyViewData.leftRightMargin, transKeyViewData.useTalkBack,
					transKeyViewData.supportSpeakPassword, m_isUpperFixMode,transKeyViewData.language, false, false, m_UseNumpadCancelBtn);

			normalKeypad[1].setKeypadActionListener(this);

			this.keypadContainer.addView(this.normalKeypad[1]);
		} else if (keypadType == 7) {
			normalKeypad[2] = new KeypadView(context,
					7, 5,
					transKeyViewData.blockCount, transKeyViewData.sequentialKey,
					m_line3Padding, m_topPadding, m_highestTopPadding, transKeyViewData.disableSymbol, 
					transKeyViewData.playResButtonSound, transKeyViewData.buttonEventListenerType,
					transKeyViewData.leftRightMargin, transKeyViewData.useTalkBack,
					transKeyViewData.supportSpeakPassword, m_isUpperFixMode, transKeyViewData.language, false, false, m_UseNumpadCancelBtn);

			normalKeypad[2].setKeypadActionListener(this);

			this.keypadContainer.addView(this.normalKeypad[2]);
		} else if (keypadType == 8) {
			normalKeypad[3] = new KeypadView(context,
					8, 5,
					transKeyViewData.blockCount, transKeyViewData.sequentialKey,
					m_line3Padding, m_topPadding, m_highestTopPadding, transKeyViewData.disableSymbol, 
					transKeyViewData.playResButtonSound, transKeyViewData.buttonEventListenerType,
					transKeyViewData.leftRightMargin, transKeyViewData.useTalkBack,
					transKeyViewData.supportSpeakPassword, m_isUpperFixMode,transKeyViewData.language, false, false, m_UseNumpadCancelBtn);

			normalKeypad[3].setKeypadActionListener(this);

			this.keypadContainer.addView(this.normalKeypad[3]);
		} else if (keypadType == 9) {
			normalKeypad[4] = new KeypadView(context,
					9, 5,
					transKeyViewData.blockCount, transKeyViewData.sequentialKey,
					m_line3Padding, m_topPadding, m_highestTopPadding, transKeyViewData.disableSymbol, 
					transKeyViewData.playResButtonSound, transKeyViewData.buttonEventListenerType,
					transKeyViewData.leftRightMargin, transKeyViewData.useTalkBack,
					transKeyViewData.supportSpeakPassword, m_isUpperFixMode, transKeyViewData.language, false, false, m_UseNumpadCancelBtn);

			normalKeypad[4].setKeypadActionListener(this);

			this.keypadContainer.addView(this.normalKeypad[4]);
		} else {
			return;
		}
		if (this.curKeyPad != null) {
			this.curKeyPad.setVisibility(View.INVISIBLE);
		}

		// Slot is keypadType - 5, so showKeypad(7) makes slot 2 the current keypad.
		this.curKeyPad = this.normalKeypad[(keypadType - 5)];
		this.curKeyPad.setVisibility(View.VISIBLE);

		this.transKeyViewData.currentKeypadType = this.curKeyPad.keypadType;
		
		// Refreshes hint, clear button and space key state for the new keypad.
		FetchComplete();
	}

	/**
	 * Adds one key to the strip as an image. The previous entry is masked first, the new key's own
	 * image is shown (or the mask at once for inputType 3), and a masking timer is scheduled
	 * unless inputType is 4; with idle set the entry is masked immediately. For inputType 0 the
	 * masking step does nothing, so key images stay visible.
	 */
	private void addImage(BalloonKeyView balloonKeyView) {
		String firstImgStr = null;
		
		ReplaceLastCharToAsterisk();
		
		int keycode = balloonKeyView.keyCode;
		firstImgStr = ITranskeyCommon
				.getKeyImageName(this.curKeyPad.keypadType, keycode);
		
		int resId = this.resources.getIdentifier(firstImgStr,
				DeviceProperty.decode(""), getContext().getPackageName());
		Drawable d = this.resources.getDrawable(resId);
		
		// inputType 3 never shows the real key image in the strip, only the mask.
		if (this.transKeyViewData.inputType == 3) {
			resId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD,
					CryptoUtils.decode(""), getContext().getPackageName());
			d = resources.getDrawable(resId);
		}

		if (transKeyViewData.showCursor == true) {
			removeCursorView(imageKeyContainer);
		}

		ImageView iv = new ImageView(getContext()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				setScroll();
			}
		};
		
		if (android.os.Build.VERSION.SDK_INT <= 3)
		{
			LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lm.topMargin = 7;
			iv.setLayoutParams(lm);	
		}

		if (transKeyViewData.editCharReduceRate > 0) {
			int width = (int) (d.getIntrinsicWidth()
					* (100 - transKeyViewData.editCharReduceRate) / 100.0F * curKeyPad.getScaleRate());
			int height = (int) (d.getIntrinsicHeight()
					* (100 - transKeyViewData.editCharReduceRate) / 100.0F * curKeyPad.getScaleRate());
			iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
		

		iv.setImageDrawable(d);

		this.imageKeyContainer.addView(iv);
		
		m_lastImageStr = firstImgStr;
		
		// The preview keeps its old image when no drawable exists for prefix plus name, since
		// getIdentifier then returns 0.
		if (m_lastInputView != null)
		{
			Drawable drawable = null;
			
			resId = resources.getIdentifier(m_CustomNaviLastInputImage_Prefix+firstImgStr, DeviceProperty.decode(""), getContext().getPackageName());
			
			if( resId != 0 )
				drawable = resources.getDrawable(resId);
			
			if( drawable != null )
				m_lastInputView.setImageDrawable(drawable);
		}
		
		if (this.transKeyViewData.idle) {
			ReplaceLastCharToAsterisk();
		} else {
			// Cancelling first keeps a single pending timer, so only the newest key is masked
			// after the delay.
			this.handler.removeCallbacks(threadTask);
			if(this.transKeyViewData.inputType != 4)
			{
				this.handler.postDelayed(threadTask, this.m_hideTimerDelay * 1000);
			}
		}
		resumeCursor();
	}

	/**
	 * Reads the top of the window's visible frame once and caches it as the status bar height.
	 * When the frame is shifted horizontally (left not 0) and the top exceeds 50 px, the height is
	 * taken as 0: left 48 with top 72 gives 0, left 0 with top 72 gives 72.
	 */
	public void getStatusBarHeight(){
		if (m_isGetStatusBar == true)
			return;
		
		m_isGetStatusBar = true;
		Rect visibleFrame = new Rect(); 
		Window window = kWindow;
		window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
		int statusBarHeight = visibleFrame.top;
		
		if (visibleFrame.left != 0) {
			if (statusBarHeight > 50) {
				m_iStatusBarHeight = 0;
			} else {
				m_iStatusBarHeight = statusBarHeight;
			}
		} else {
			m_iStatusBarHeight = statusBarHeight;
		}
	}
	
    /**
     * Created with the view, on the thread constructing it; it runs threadTask for delayed
     * masking.
     */
    private Handler handler = new Handler();

	/**
	 * Syncs the hint and clear button with blockCount: at 0 the hint shows and the clear button
	 * hides, otherwise the hint is blanked and the button shown. When the input is full it returns
	 * before touching the space key.
	 */
	public void FetchComplete() {
		
		if (this.transKeyViewData.blockCount == 0) {
			if (editText != null) {
				editText.setHint(transKeyViewData.hint);
			}
			if(m_btnClearAll != null && m_useClearButton == true) {
				m_btnClearAll.setVisibility(View.INVISIBLE);
			}
		} else {
			if (editText != null) {
				editText.setHint("");
			}
			if(m_btnClearAll != null && m_useClearButton == true) {
				m_btnClearAll.setVisibility(View.VISIBLE);
			}
		}
		if (this.transKeyViewData.maxLength <= this.transKeyViewData.blockCount) {
			return;
		}
		
		setSpaceKeyClickable();
	}


	/**
	 * Posted after each key with the hide delay; masks the last entry and closes the popup.
	 */
	private Runnable threadTask = new Runnable() {
		@Override
		public void run() {
			ReplaceLastCharToAsterisk();
		}
	};

	/**
	 * Plays the loaded sound only when playResButtonSound is set and loading found the resource;
	 * playBtnEffectOnlyInternalSound covers the opposite case with the system click.
	 */
	private void playBtnEffectOnlyResSound(BalloonKeyView balloonKeyView) {
		if (this.transKeyViewData.playResButtonSound) {
			if (Global.debug) {
				Log.d(CryptoUtils.decode(""), DeviceProperty.decode(""));
			}
			if (this.soundid != 0) {
				this.sound_pool.play(this.soundid, 1.0F, 1.0F, 0, 0, 1.0F);
			}
		}
	}

	/**
	 * Dispatches key codes: -9 is ignored, -8 backspace, -6 shift, -5 done, -10 cancel, -1 switch
	 * letter sets, -2 symbols, -3 back from symbols, -4 space, and everything else goes to
	 * handleCharacter. Done, cancel, -9 and a disabled space return early; the other paths end
	 * with the resource sound and FetchComplete.
	 */
	@Override
	public void onKey(BalloonKeyView balloonKeyView) {
		if (balloonKeyView.keyCode == -9) {
			return;
		}

		if (balloonKeyView.keyCode == -8) {
			handleBackspace();
		} else if (balloonKeyView.keyCode == -6) {
			handleShift();
		} else {
			// done key
			if (balloonKeyView.keyCode == -5) {
				// Done is refused with the dialog while minLength is above 0 and blockCount is
				// below it; cancel has no such check.
				if (this.transKeyViewData.minLength > 0
						&& this.transKeyViewData.blockCount < this.transKeyViewData.minLength) {
					showMinMessageDialog();
				} else {
					handleClose(null);
				}
				if (Global.debug) {
					Log.d(CryptoUtils.decode(""), DeviceProperty.decode(""));
				}
				playBtnEffectOnlyResSound(balloonKeyView);
				return;
			}
			// cancel key
			if (balloonKeyView.keyCode == -10) {
				handleCancel(null);
				return;
			}
			if (balloonKeyView.keyCode == -1) {
				// switch between the two letter keypad sets
				if (!this.transKeyViewData.sequentialKey) {
					showKeypad(this.curKeyPad.keypadType);
				} else if (this.curKeyPad.keypadType != 5 && this.curKeyPad.keypadType != 6) {
					if (this.curKeyPad.keypadType == 7 || this.curKeyPad.keypadType == 8) {
						showKeypad(5);
					}
				} else {
					showKeypad(7);
				}
			} else if (balloonKeyView.keyCode == -2) {
				// open the symbol keypad, or explain why it is not available
				if (!this.transKeyViewData.disableSymbol) {
					// previousKeypadType is saved only when leaving a non-symbol keypad, so key -3
					// returns to the letters rather than to 9.
					if (this.curKeyPad.keypadType != 9) {
						this.transKeyViewData.previousKeypadType = this.curKeyPad.keypadType;
						showKeypad(9);
					}
				} else {
					// Default message, replaced by disableSymbolMessage when that is set and
					// non-empty.
					String msg = CryptoUtils.decode("");
					if (this.transKeyViewData.disableSymbolMessage != null && this.transKeyViewData.disableSymbolMessage.length() > 0) {
						msg = this.transKeyViewData.disableSymbolMessage;
					}
					if ((popupTitleMsg != null) && (popupTitleMsg.length() > 0)) {
						new AlertDialog.Builder(this.context)
								.setTitle(popupTitleMsg)
								.setMessage(msg)
								.setPositiveButton(DeviceProperty.decode(""),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
					} else {
						new AlertDialog.Builder(this.context)
								.setTitle(msg)
								.setPositiveButton(CryptoUtils.decode(""),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).show();
					}
				}
			} else if (balloonKeyView.keyCode == -3) {
				// return from the symbol keypad
				if (!this.transKeyViewData.disableSymbol) {
					// 0 means no keypad was recorded yet, so the first lowercase keypad (5) is
					// used.
					if (this.transKeyViewData.previousKeypadType == 0) {
						this.transKeyViewData.previousKeypadType = 5;
					}
					showKeypad(this.transKeyViewData.previousKeypadType);
				}
			} else {
				if (this.transKeyViewData.disableSpace && balloonKeyView.keyCode == -4) {
					return;
				}
				handleCharacter(balloonKeyView);
			}
		}

		if (Global.debug) {
			Log.d(DeviceProperty.decode(""), CryptoUtils.decode(""));
		}
		playBtnEffectOnlyResSound(balloonKeyView);
		FetchComplete();
	}

	/**
	 * Disables the space key when a non-numeric keypad is full and enables it otherwise; the null
	 * checks cover calls made before init has set up the keypad and settings.
	 */
	private void setSpaceKeyClickable() {
		if(curKeyPad == null) return;
		if(transKeyViewData == null) return;
		
		BalloonKeyView balloonKeyView = null;
		
		if(curKeyPad.keypadType != 4
				&& this.transKeyViewData.maxLength == this.transKeyViewData.blockCount) {
			balloonKeyView = curKeyPad.getSpaceKey();
			if(balloonKeyView != null) {
				balloonKeyView.setClickable(false);
			}
		} else {
			balloonKeyView = curKeyPad.getSpaceKey();
			if(balloonKeyView != null) {
				balloonKeyView.setClickable(true);
			}
		}
	}
	/**
	 * Scrolls to the right end; called from each strip child's onSizeChanged and after backspace.
	 */
	private void setScroll() {
		this.keyscrollView.fullScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Builds the same Intent fields as done, so a cancel result also carries the current blocks
	 * and key, then calls listener.cancel; skipped without a listener.
	 */
	private void handleCancel(String message) {
		if (this.listener != null) {
			Intent intent = new Intent();

			if (message != null && message.length() > 0) {
				intent.putExtra("", 0);
				intent.putExtra("", message);
			}

			setIntentData(intent);

			this.listener.cancel(intent);

		}
	}

	/**
	 * Rebuilds the strip from stored blocks, e.g. for restored settings. For input types 2 and 3
	 * each entry gets the mask; otherwise each block is decrypted, byte 0 minus 1 is the keypad
	 * type and byte 1 minus 1 the key code, which index that type's code table before DEC_WORD
	 * gives the character.
	 */
	private void DisplayImage() throws Exception {
		String keyImageName = null;
		byte[] oneEntryData = new byte[16];
		if (this.transKeyViewData.blockCount > 0) {
			for (int index = 0; index < this.transKeyViewData.blockCount; ++index) 
			{
				Drawable d = null;
				int resId = 0;

				if ((this.transKeyViewData.inputType != 2 && this.transKeyViewData.inputType != 3) 
						|| (index == this.transKeyViewData.blockCount)) 
				{
					System.arraycopy(this.transKeyViewData.keyBytes, 16 * index,
						oneEntryData, 0, 16);
					byte[] decData = this.transKeyCipher.decryptData(
						oneEntryData, 16);
					// Undoes the +1 added in handleCharacter: a block starting 6, 3 gives type 5
					// and key code 2.
					int type = decData[0] - 1;
					int keyCode = decData[1] - 1;

					int cCh = 0;

					switch (type) {
						case 4:
							int[] codesType4 = KeypadView.codesType4;
							cCh = codesType4[keyCode];
							break;
						case 5:
							int[] codesType5 = KeypadView.codesType5;
							cCh = codesType5[keyCode];
							break;
						case 6:
							int[] codesType6 = KeypadView.codesType6;
							cCh = codesType6[keyCode];
							break;
						case 7:
							int[] codesType7 = KeypadView.codesType7;
							cCh = codesType7[keyCode];
							break;
						case 8:
							int[] codesType8 = KeypadView.codesType8;
							cCh = codesType8[keyCode];
							break;
						case 9:
							int[] codesType9 = KeypadView.codesType9;
							cCh = codesType9[keyCode];
							break;
					}
					// The drawable name depends on the character class: a lowercase 'c' gives
					// prefix 0 plus 2, a digit uses the key code rather than its value, key codes
					// 10 to 20 use prefix 2, and other codes from 21 up drop by 11, so key code 25
					// gives prefix 3 plus 14.
					char ch = (char) TransKeyCipher.DEC_WORD(cCh);
					if (Character.isLowerCase(ch)) {
						keyImageName = KEY_PRE_STRING_INPUT[0]
								+ (ch - 'a');
					} else if (Character.isUpperCase(ch)) {
						keyImageName = KEY_PRE_STRING_INPUT[1]
								+ (ch - 'A');
					} else if (Character.isDigit(ch)) {
						keyImageName = KEY_PRE_STRING_INPUT[2] + keyCode;

					} else if (Character.isWhitespace(ch)) {
						keyImageName = CryptoUtils.decode("");
					} else if ((keyCode >= 10 && keyCode < 21)) {
						keyImageName = KEY_PRE_STRING_INPUT[2] + keyCode;
					} else {
						keyImageName = KEY_PRE_STRING_INPUT[3] + ((keyCode >= 21) ? (keyCode - 11) : (keyCode));
					}

					resId = this.resources.getIdentifier(keyImageName,
							DeviceProperty.decode(""), this.context.getPackageName());
					d = this.resources.getDrawable(resId);
				} else {
					
					resId = this.resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD,
							DeviceProperty.decode(""), getContext().getPackageName());
					d = this.resources.getDrawable(resId);
				}

				// Ends as the last decoded name, or stays null when every entry was masked.
				m_lastImageStr = keyImageName;

				ImageView iv = new ImageView(getContext()) {
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						setScroll();
					}
				};

				if (android.os.Build.VERSION.SDK_INT <= 3)
				{
					LinearLayout.LayoutParams lm = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					lm.topMargin = 7;
					iv.setLayoutParams(lm);	
				}
				
				if (transKeyViewData.editCharReduceRate > 0) {
					int width = (int) (d.getIntrinsicWidth()
							* (100 - transKeyViewData.editCharReduceRate) / 100.0F * curKeyPad.getScaleRate());
					int height = (int) (d.getIntrinsicHeight()
							* (100 - transKeyViewData.editCharReduceRate) / 100.0F * curKeyPad.getScaleRate());
					iv.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}
				
				iv.setImageDrawable(d);

				imageKeyContainer.addView(iv);

				// The preview is only updated when a key name was decoded, so masked restores
				// leave it unchanged.
				if (m_lastInputView != null)
				{
					resId = this.resources.getIdentifier(m_CustomNaviLastInputImage_Prefix+keyImageName, CryptoUtils.decode(""), context.getPackageName());
					if( keyImageName != null ) {
						d = this.resources.getDrawable(resId);
						m_lastInputView.setImageDrawable(d);
					}
				}
			}
			resumeCursor();
		}
	}

	/**
	 * Must be called before the first popup, because getStatusBarHeight reads this window.
	 */
	public void setWindow(Window existWindow)
	{
		kWindow = existWindow;
	}
	
	/**
	 * Handles a character or space: at maxLength it only shows the max-length toast; otherwise it
	 * builds the plaintext block, encrypts it, appends it to keyBytes, counts it, appends a dummy
	 * character and shows the entry as an image (input types 0, 2, 3, 4) or a blank text view (any
	 * other type). A one-shot shift then drops back to lowercase.
	 */
	private void handleCharacter(BalloonKeyView balloonKeyView) {

		if (balloonKeyView.keyCode >= 0 || balloonKeyView.keyCode == -4) {

			if (this.transKeyViewData.maxLength <= this.transKeyViewData.blockCount) {

				if(this.transKeyViewData.maxLengthMessage == null) {
					return;
				}
				if(this.transKeyViewData.maxLengthMessage.length() == 0) {
					return;
				}

				if(m_toast != null)
					m_toast.setText(this.transKeyViewData.maxLengthMessage);
				else
					m_toast = Toast.makeText(context, this.transKeyViewData.maxLengthMessage, Toast.LENGTH_LONG);
				
				// The toast sits a tenth of the screen height above centre: a 1920 px tall screen
				// gives a Y offset of -192.
				int popupHeight = (this.curKeyPad.screen.height) / 10;
				int CtY = 0 - popupHeight;
				int CtX = 0;
				m_toast.setGravity(Gravity.CENTER_HORIZONTAL, CtX, CtY);
				m_toast.show();

				TouchZoomUp();

				return;
			}

			byte[] encryptedData = new byte[16];

			// Plaintext layout: byte 0 is keypadType+1 and byte 1 is keyCode+1, e.g. type 5 key 0
			// gives 6, 1; the other 14 bytes stay zero unless same-key encryption fills them.
			encryptedData[0] = (byte) (this.curKeyPad.keypadType + 1);
			encryptedData[1] = (byte) (balloonKeyView.keyCode + 1);

			if(m_SameKeyEncryptEnable) {			
				try {
					SecureRandom sr = SecureRandom.getInstance(DeviceProperty.decode(""));
					byte[] randomPlusOne = new byte[14];
					sr.nextBytes(randomPlusOne);
					System.arraycopy(randomPlusOne, 0, encryptedData, 2, randomPlusOne.length);
				} catch (NoSuchAlgorithmException e) {
					SecureRandom random = new SecureRandom();
					byte[] randomPlusOne = new byte[14];
					random.nextBytes(randomPlusOne);
					System.arraycopy(randomPlusOne, 0, encryptedData, 2, randomPlusOne.length);
					e.printStackTrace();
				}
			}

			// Space is stored as fixed bytes 6 and 37 whatever keypad is current; this runs after
			// the random fill, so the random tail is kept.
			if(balloonKeyView.keyCode == -4)
			{
				encryptedData[0] = 6;
				encryptedData[1] = 37;
			}
			
			try {
				encryptedData = this.transKeyCipher.encryptData(encryptedData, 16);
				// The new array is one block longer than before: with 2 entries the 32 existing
				// bytes are copied and the new block lands at offset 32, giving 48 bytes.
				if (this.transKeyViewData.blockCount > 0) {
					byte[] oldKeyBytes = new byte[16
							* (1 + this.transKeyViewData.blockCount)];

					System.arraycopy(this.transKeyViewData.keyBytes, 0,
							oldKeyBytes, 0,
							this.transKeyViewData.keyBytes.length);
					System.arraycopy(encryptedData, 0, oldKeyBytes,
							this.transKeyViewData.keyBytes.length,
							encryptedData.length);
					this.transKeyViewData.keyBytes = oldKeyBytes;
				} else {
					this.transKeyViewData.keyBytes = encryptedData;
				}

				++this.transKeyViewData.blockCount;
			} catch (Exception e) {
				handleClose(e.getMessage());
				if (Global.debug) {
					Log.d(CryptoUtils.decode(""), e.getStackTrace().toString());
				}
				return;
			}

			if (Global.debug) {
				Log.d(DeviceProperty.decode(""), CryptoUtils.decode(""));
			}

			// Space gets no system click here; the resource sound still plays later in onKey.
			if(balloonKeyView.keyCode != -4)
				playBtnEffectOnlyInternalSound(balloonKeyView);

			char cDummyChar = createDummy(balloonKeyView.keyCode);
			this.transKeyViewData.dummyData = (this.transKeyViewData.dummyData + cDummyChar);

			if (this.transKeyViewData.inputType == 0 
					|| this.transKeyViewData.inputType == 2
					|| this.transKeyViewData.inputType == 3
					|| this.transKeyViewData.inputType == 4) 
			{
				addImage(balloonKeyView);
			} else {
				addText(balloonKeyView);
			}
		}

		// With useShiftOption and no caps lock, uppercase keypads 6 and 8 fall back to 5 and 7
		// after every character.
		if (this.transKeyViewData.useShiftOption && !m_isUpperFixMode) {
			if (this.curKeyPad.keypadType == 6) {
				showKeypad(5);
			} else if (this.curKeyPad.keypadType == 8) {
				showKeypad(7);
			}
		}
    }

  /**
   * Default text is minLength followed by a fixed suffix; a non-empty minLengthMessage replaces
   * it. The dialog title follows the popupTitleMsg rule.
   */
  private void showMinMessageDialog() {
        String msg = this.transKeyViewData.minLength
                + DeviceProperty.decode("");
        if ((this.transKeyViewData.minLengthMessage != null)
                && (this.transKeyViewData.minLengthMessage.length() > 0)) {
            msg = this.transKeyViewData.minLengthMessage;
        }

        if((popupTitleMsg != null) && (popupTitleMsg.length() > 0)) {
            new AlertDialog.Builder(this.context)
                    .setTitle(popupTitleMsg)
                    .setMessage(msg)
                    .setPositiveButton(CryptoUtils.decode(""),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
        else {
            new AlertDialog.Builder(this.context)
                    .setTitle(msg)
                    .setPositiveButton(DeviceProperty.decode(""),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
        }

    }

	/**
	 * Resolves the zoom container and the four balloon drawables by name; called before any keypad
	 * is built, so TouchZoomDown finds them.
	 */
	private void getPopupRes() 
	{
	
		String packageName = this.context.getPackageName();

		int id = 0;
		
		id = this.resources.getIdentifier(CryptoUtils.decode(""), DeviceProperty.decode(""), packageName);
		m_containerZoom = (RelativeLayout) this.findViewById(id);

		id = this.resources.getIdentifier(CryptoUtils.decode(""), DeviceProperty.decode(""), packageName);
		m_dNumberPopup = this.resources.getDrawable(id);

		id = this.resources.getIdentifier(CryptoUtils.decode(""), DeviceProperty.decode(""), packageName);
		m_dLeftQuertyPopup = this.resources.getDrawable(id);

		id = this.resources.getIdentifier(CryptoUtils.decode(""), DeviceProperty.decode(""), packageName);
		m_dMidQuertyPopup = this.resources.getDrawable(id);

		id = this.resources.getIdentifier(CryptoUtils.decode(""), DeviceProperty.decode(""), packageName);
		m_dRightQuertyPopup = this.resources.getDrawable(id);
	}
	
	/**
	 * Places the balloon Button (tag 0) and, for non-numeric keypads, an enlarged key Button (tag
	 * 1) in m_containerZoom, reusing existing children. The balloon is centred on the key and
	 * raised by 80% of its height plus the status bar: centerX 300, width 120, balloonY 900,
	 * height 150 and status bar 60 give X 240 and Y 900-120-60 = 720.
	 */
	public void TouchZoomDown(int resId, BalloonKeyView balloonKeyView) {
		int x = balloonKeyView.centerX;
		int y = balloonKeyView.balloonY;
		int balloonStyle = balloonKeyView.balloonStyle;
		
		Drawable d = null;
		Drawable dZoom = null;

		if (this.curKeyPad.keypadType == 4) 
		{
			d = m_dNumberPopup;
		} else 
		{
			switch (balloonStyle) {
				case 0:
					d = m_dLeftQuertyPopup;
					break;
				case 10:
					d = m_dRightQuertyPopup;
					break;
				default:
					d = m_dMidQuertyPopup;
					break;
			}
		}
		
		// Without a zoom container from the layout no popup is drawn.
		if(m_containerZoom == null) return;
		
		Button iv = null;
		
		int childCount = m_containerZoom.getChildCount();
		if (childCount > 0)
		{
			for (int nIndex = 0; nIndex < childCount; nIndex++)
			{
				View child = m_containerZoom.getChildAt(nIndex);
				
				Object childTag = child.getTag();
				// Tags are set by this method, so a child tagged 0 is the balloon from an earlier
				// press and is made visible again.
				if( childTag != null && (Integer) childTag == 0)
				{
					iv = (Button) child;
					iv.setVisibility(View.VISIBLE);
				}
			}				
		}
		
		if( iv == null)
		{
			iv = new Button(context);
			iv.setTag(0);
		}
		
		// A balloon drawable missing from resources stops the popup here, before the button is
		// placed.
		if (d == null) 
		{
			return;
		}

		iv.setBackgroundDrawable(d);
		
		RelativeLayout.LayoutParams params = null;

		params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		int popupViewWidth = d.getIntrinsicWidth();
		int popupViewHeight = d.getIntrinsicHeight();
		
		int popupWidth = (int) (popupViewWidth * curKeyPad.getScaleRate());
		int popupHeight = (int) (popupViewHeight * curKeyPad.getScaleRate());

		int popupCtX = x;
		int popupCtY = y;
		int popupTailPn = (int) (popupHeight * 0.8);

		int miBalloonDrawX = popupCtX - popupWidth / 2;
		int miBalloonDrawY = popupCtY - popupTailPn - m_iStatusBarHeight;
		
		// Left-edge balloons align with the key's left origin and right-edge balloons end at the
		// key's right edge, so they stay inside the keypad.
		if (balloonStyle == 0) {
			miBalloonDrawX = balloonKeyView.originX;
		} else if (balloonStyle == 10) {
			miBalloonDrawX = balloonKeyView.right - popupWidth;
		}

		// The numeric keypad puts the balloon at the key's origin and balloonY with no tail offset
		// and no enlarged image.
		if (this.curKeyPad.keypadType == 4) 
		{
			miBalloonDrawX = balloonKeyView.originX;
			miBalloonDrawY = y - m_iStatusBarHeight;

			params.width = (int) popupWidth;
			params.height = (int) popupHeight;
			params.setMargins(miBalloonDrawX, miBalloonDrawY, 0, 0);
			
			// childCount was counted before placing, so 0 means the balloon Button is new and has
			// to be added; otherwise it is already a child and only gets new parameters.
			if( childCount == 0 )
				m_containerZoom.addView(iv, params);
			else
				iv.setLayoutParams(params);
			
			return;
		} 

		else 
		{
			params.width = (int) popupWidth;
			params.height = (int) popupHeight;
			params.setMargins(miBalloonDrawX, miBalloonDrawY, 0, 0);
			
			if( childCount == 0 )
				m_containerZoom.addView(iv, params);
			else
				iv.setLayoutParams(params);
		}
		
		// enlarged key image drawn on top of the balloon
		Button ivZoom = null;

		childCount = m_containerZoom.getChildCount();
		if (childCount > 0)
		{
			for (int nIndex = 0; nIndex < childCount; nIndex++)
			{
				View child = m_containerZoom.getChildAt(nIndex);
				
				Object childTag = child.getTag();
				if( childTag != null && (Integer) childTag == 1)
				{
					ivZoom = (Button) child;
					ivZoom.setVisibility(View.VISIBLE);
				}
			}				
		}
		
		if( ivZoom == null)
		{
			ivZoom = new Button(context);
			ivZoom.setTag(1);
		}

		params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// The enlarged key is drawn at 1.5 times its intrinsic size and then scaled: 40 px
		// intrinsic with scale 1.5 gives 60 and then 90 px.
		double dPopupPower = 1.5;
		double dBasePaddingRate=0;
		double dDirectionPaddingRate=0;
		double dHeightRate=0;
		int widthMargin = 0;
		
		dZoom = this.resources.getDrawable(resId);
		ivZoom.setBackgroundDrawable(dZoom);
			
		int ZoomWidth = (int)(dZoom.getIntrinsicWidth()*dPopupPower);
		int ZoomHeight= (int)(dZoom.getIntrinsicHeight()*dPopupPower);

		int popupZoomWidth = (int) (ZoomWidth * curKeyPad.getScaleRate());
		int popupZoomHeight = (int) (ZoomHeight * curKeyPad.getScaleRate());

		params.width = (int) popupZoomWidth;
		params.height = (int) popupZoomHeight;
		

		// Landscape and portrait use different offset rates for the enlarged image inside the
		// balloon.
		if(this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			dBasePaddingRate = 0.3;
			dDirectionPaddingRate = 1.1;
			dHeightRate = 0.7;
		} else {
			dBasePaddingRate = 0.38;
			dDirectionPaddingRate = 1.5;
			dHeightRate = 0.65;
		}

		// Edge balloons centre the image in a reduced width: portrait width 200 and image 90 give
		// (130-90)/2 = 20; middle balloons use (200-90)/2 = 55.
		if(d == m_dLeftQuertyPopup || d == m_dRightQuertyPopup) {
			
			widthMargin = (int) (popupWidth*dHeightRate - popupZoomWidth) / 2;
		} else {
			widthMargin = (popupWidth - popupZoomWidth) / 2;
		}

		// The vertical offset is taken from the width difference, then multiplied by the direction
		// rate: (200-90)/2 = 55 becomes 82 in portrait.
		int miBalloonZoomDrawHeightY = (popupWidth - popupZoomWidth) / 2;
		int miBalloonZoomDrawWidthX = 0;
		
		// Right-edge balloons shift the image further right by the base rate of the width, e.g.
		// 200 * 0.38 = 76 px in portrait.
		if(d == m_dRightQuertyPopup ) {
			miBalloonZoomDrawWidthX = miBalloonDrawX + widthMargin + ((int)((double)popupWidth*dBasePaddingRate));
		} else {
			miBalloonZoomDrawWidthX = miBalloonDrawX + widthMargin;
		}

		params.setMargins(miBalloonZoomDrawWidthX,
				miBalloonDrawY + ((int)((double)miBalloonZoomDrawHeightY*dDirectionPaddingRate)), 0, 0);
		
		// childCount was recounted after the balloon was placed, so 1 means only the balloon
		// exists and the zoom Button has to be added.
		if( childCount == 1 )
			m_containerZoom.addView(ivZoom, params);
		else
			ivZoom.setLayoutParams(params);
	}

	/**
	 * Rebuilds one blank text view per dummyData character, sized from the EditText text size and
	 * reduced like images; each also updates the preview image. The cursor pair is appended
	 * afterwards.
	 */
	private void displayText() {
		if (this.transKeyViewData.dummyData.length() > 0) {
			int index = 0;
			for (index = 0; index < this.transKeyViewData.dummyData.length(); ++index) {
				TextView textView = new TextView(getContext()) {
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						setScroll();
					}
				};

				textView.setText("");

				// As an ARGB int, -16777216 is 0xFF000000, opaque black.
				textView.setTextColor(-16777216);
				float size = this.editText.getTextSize();
				if (transKeyViewData.editCharReduceRate > 0) {
					size = size*(100-transKeyViewData.editCharReduceRate)/100*curKeyPad.getScaleRate();
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				} else {
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				}

				LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// Right margin of 3 scaled pixels: at scaledDensity 3.0 this is 9 px.
				lp2.rightMargin = ((int) (3.0F * this.m_iScale));
				textView.setLayoutParams(lp2);

				this.imageKeyContainer.addView(textView);

				int resId = this.context.getResources().getIdentifier(
						"", CryptoUtils.decode(""),
						this.context.getPackageName());
				Drawable d = this.context.getResources().getDrawable(resId);
				if (m_lastInputView != null) {
					m_lastInputView.setImageDrawable(d);
				}
			}
			resumeCursor();
		}
	}

	/**
	 * Appends the cursor pair only when showCursor is set; callers remove the old pair first, so
	 * only one stays at the end.
	 */
	public void resumeCursor() {
		if (this.transKeyViewData.showCursor)
			addCursorView(this.imageKeyContainer);
	}

	/**
	 * True when any strip child is a BlinkView; a null layout gives false.
	 */
	private boolean existCursorView(LinearLayout linearLayout) {
		boolean exist = false;
		if (linearLayout == null) {
			return exist;
		}
		int childCount = linearLayout.getChildCount();

		for (int nIndex = 0; nIndex < childCount; ++nIndex) {
			View child = linearLayout.getChildAt(nIndex);

			if (child instanceof BlinkView) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Handles the clear, done and cancel buttons, and does nothing at all without a listener.
	 * Clear wipes keyBytes, blockCount and dummyData, empties the strip, drops the pending masking
	 * timer and restores the cursor. Done refuses too short input; cancel returns the current data
	 * without a length check.
	 */
	@Override
	public void onClick(View view)
	{
		if (this.listener != null) 
		{
			if (this.m_btnClearAll != null && view.getId() == this.m_btnClearAll.getId()) 
			{
				if (m_lastInputView != null)
					m_lastInputView.setImageDrawable(null);
					
				this.imageKeyContainer.removeAllViews();
				this.transKeyViewData.keyBytes = null;
				this.transKeyViewData.blockCount = 0;
				this.transKeyViewData.dummyData = "";

				if(m_toast != null)
					m_toast.cancel();
				
				handler.removeCallbacks(threadTask);
				resumeCursor();
				FetchComplete();

			} else if (view.getId() == this.m_buttonDone.getId()) {
				if (this.transKeyViewData.minLength > 0
						&& this.transKeyViewData.blockCount < this.transKeyViewData.minLength) {
					showMinMessageDialog();
					return;
				} 
				if (m_lastInputView != null)
					m_lastInputView.setImageDrawable(null);
				Intent intent = new Intent();
				setIntentData(intent);
				this.listener.done(intent);

			} else if (view.getId() == this.m_buttonCancel.getId()) {
				if (m_lastInputView != null)
					m_lastInputView.setImageDrawable(null);
				Intent intent = new Intent();
				setIntentData(intent);
				this.listener.cancel(intent);
			}
		}
	}

	/**
	 * Main setup from settings: inflates the orientation-specific layout, computes margins, builds
	 * the keypad, binds title, done, cancel and clear buttons, strip and preview, restores earlier
	 * entries, resets the cursor and loads the sound. The margins must be computed before the
	 * keypad is created, because showKeypad passes them to KeypadView.
	 */
	private void init(TransKeyCipher cipher, KeypadSettings data) throws Exception {
		this.transKeyViewData = data;
		this.transKeyCipher = cipher;

		this.context = getContext();
		this.resources = getResources();
		String nPackageName = this.context.getPackageName();

		int id = this.resources.getIdentifier(DeviceProperty.decode(""),
				CryptoUtils.decode(""), nPackageName);
		// The background is only set when the named resource exists.
		if (id > 0) {
			setBackgroundResource(id);
		}

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(DeviceProperty.decode(""));

		DeviceProperty device = new DeviceProperty();
		device.init(this.context);
		if (device.isLandscape()) {
			id = this.resources.getIdentifier(CryptoUtils.decode(""),
					DeviceProperty.decode(""), nPackageName);
		} else {
			id = this.resources.getIdentifier(CryptoUtils.decode(""),
					DeviceProperty.decode(""), nPackageName);
		}

		View l = inflater.inflate(id, null);
		addView(l);

		m_useClearButton = this.transKeyViewData.useClearButton;

		m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity;

		// Margins in pixels: keypadMargin 10 at scaledDensity 2.0 gives 20.
		m_line3Padding = (int)(this.transKeyViewData.keypadMargin * m_iScale);

		m_topPadding = (int)(this.transKeyViewData.keypadTopMargin * m_iScale);

		m_highestTopPadding = (int)(this.transKeyViewData.keypadHighestTopMargin * m_iScale);

		m_UseNumpadCancelBtn = data.useNumpadCancelButton;
		m_SameKeyEncryptEnable = data.sameKeyEncrypt;
		
		int keypadContainerId = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);
		this.keypadContainer = ((FrameLayout) findViewById(keypadContainerId));

		this.normalKeypad = new KeypadView[5];
		
		popupTitleMsg = data.alertDialogTitle;
		
        if (this.transKeyViewData.keypadType == 4) {
			getPopupRes();
			// A numeric keypad takes the constructor variant with the saved key text when
			// buffers[0] is set; buffers[0] is then replaced with the new keypad's key text for
			// later rebuilds.
			if (this.transKeyViewData.buffers[0] == null) {
				this.curKeyPad = new KeypadView(this.context,
						4, 2,
						this.transKeyViewData.blockCount,
						this.transKeyViewData.sequentialKey, this.transKeyViewData.playResButtonSound,
						this.transKeyViewData.buttonEventListenerType, this.transKeyViewData.keypadTopMargin, this.transKeyViewData.keypadHighestTopMargin,
						this.transKeyViewData.useTalkBack, this.transKeyViewData.supportSpeakPassword, this.transKeyViewData.language, m_isUpperFixMode, false, false, m_UseNumpadCancelBtn);
			} else {
				this.curKeyPad = new KeypadView(this.context,
						4, 2,
						this.transKeyViewData.buffers[0],
						this.transKeyViewData.blockCount,
						this.transKeyViewData.sequentialKey, this.transKeyViewData.playResButtonSound,
						this.transKeyViewData.buttonEventListenerType, this.transKeyViewData.useTalkBack,
						this.transKeyViewData.supportSpeakPassword, this.transKeyViewData.language, m_isUpperFixMode, false, false, m_UseNumpadCancelBtn);
			}
			this.curKeyPad.setKeypadActionListener(this);

			this.transKeyViewData.buffers[0] = this.curKeyPad.keyText;

			this.keypadContainer.addView(this.curKeyPad);
		} else {
			// Letter and symbol keypads start at currentKeypadType, which the settings builders
			// set equal to keypadType.
			showKeypad(this.transKeyViewData.currentKeypadType);
		}

		id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);
		TextView tv = (TextView) findViewById(id);
		tv.setText(data.nameText);

		id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);

		if (id != 0) {
			this.m_buttonDone = ((ImageButton) findViewById(id));
			String commitImgId = CryptoUtils.decode("");
			// Languages 1 to 7 append a suffix to the done image name; any other value keeps the
			// base name.
			switch (this.transKeyViewData.language) {
				case 1:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 2:
                    commitImgId += CryptoUtils.decode("");
                    break;
				case 3:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 4:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 5:
                    commitImgId += CryptoUtils.decode("");
                    break;
				case 6:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 7:
                    commitImgId += CryptoUtils.decode("");
                    break;
            default:
                break;
			}
			int id4Img = this.resources.getIdentifier(commitImgId,
					CryptoUtils.decode(""), nPackageName);
			if (this.m_buttonDone != null) {
				this.m_buttonDone.setBackgroundResource(id4Img);
				this.m_buttonDone.setOnClickListener(this);
			}
		}

		id = this.resources.getIdentifier(DeviceProperty.decode(""),
				CryptoUtils.decode(""), nPackageName);
		if (id != 0) {
			this.m_buttonCancel = ((ImageButton) findViewById(id));
			String cancelImgId = DeviceProperty.decode("");
			switch (this.transKeyViewData.language) {
				case 1:
                    cancelImgId += CryptoUtils.decode("");
                    break;
				case 2:
                    cancelImgId += DeviceProperty.decode("");
                    break;
				case 3:
                    cancelImgId += CryptoUtils.decode("");
                    break;
				case 4:
                    cancelImgId += CryptoUtils.decode("");
                    break;
				case 5:
                    cancelImgId += DeviceProperty.decode("");
                    break;
				case 6:
                    cancelImgId += CryptoUtils.decode("");
                    break;
				case 7:
                    cancelImgId += DeviceProperty.decode("");
                    break;
            default:
                break;
			}
			int id4Img = this.resources.getIdentifier(cancelImgId, 
					DeviceProperty.decode(""), nPackageName);
			if (this.m_buttonCancel != null) {
				this.m_buttonCancel.setBackgroundResource(id4Img);
				this.m_buttonCancel.setOnClickListener(this);
			}
		}

		id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);
		this.m_btnClearAll = ((ImageButton) findViewById(id));
		if (id != 0)
		{
			if(m_useClearButton){
				this.m_btnClearAll.setOnClickListener(this);	
			}else{
				this.m_btnClearAll.setVisibility(View.GONE);
			}
		}

		this.editText = ((EditText) findViewById(this.resources.getIdentifier(
				CryptoUtils.decode(""), DeviceProperty.decode(""), nPackageName)));
		
		if (this.transKeyViewData.hintTextSize > 0) {
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					this.transKeyViewData.hintTextSize);
		}
		
		this.m_lastInputView = ((ImageView) findViewById(this.resources.getIdentifier(
				CryptoUtils.decode(""), DeviceProperty.decode(""), nPackageName)));

		this.imageKeyContainer = ((LinearLayout) findViewById(this.resources.getIdentifier(
				CryptoUtils.decode(""), DeviceProperty.decode(""), nPackageName)));

		this.keyscrollView = ((HorizontalScrollView) findViewById(this.resources
				.getIdentifier(CryptoUtils.decode(""), DeviceProperty.decode(""), nPackageName)));
		// Without the clear button the scroll strip gets 8 dp margins on both sides, e.g. 16 px at
		// density 2.
		if(!m_useClearButton){
			ViewGroup.MarginLayoutParams margin=(ViewGroup.MarginLayoutParams) keyscrollView.getLayoutParams();
			int nMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			margin.setMargins(nMargin, 0, nMargin, 0);
		}

		// Any inputType other than 4 goes through DisplayImage here and type 4 through
		// displayText.
		if (this.transKeyViewData.dummyData.length() > 0) {
			if (this.transKeyViewData.inputType == 0 ||
					this.transKeyViewData.inputType == 1 ||
					this.transKeyViewData.inputType == 2 ||
					this.transKeyViewData.inputType == 3 ||
					this.transKeyViewData.inputType != 4) {
				DisplayImage();
			} else {
				displayText();
			}
		}
		// DisplayImage already appended a cursor pair, so it is removed and re-added to leave
		// exactly one at the end.
		removeCursorView(this.imageKeyContainer);
		resumeCursor();
        FetchComplete();
		
		if(this.transKeyViewData.playResButtonSound) {
			loadSound(this.context);
		}
	}
	
    /**
     * Variant used by the package constructor: same layout binding as the other init, but caps
     * lock comes from settings and the numeric keypad is chosen by createKeypad rather than by
     * buffers[0]. It also binds an action image and blanks the preview at the end.
     */
    private void init(TransKeyCipher cipher, KeypadSettings data, boolean createKeypad) throws Exception {
		this.transKeyViewData = data;
		this.transKeyCipher = cipher;

		this.context = getContext();
		this.resources = getResources();
		String nPackageName = this.context.getPackageName();

		int id = this.resources.getIdentifier(DeviceProperty.decode(""),
				CryptoUtils.decode(""), nPackageName);
		if (id > 0) {
			setBackgroundResource(id);
		}

		LayoutInflater inflater = (LayoutInflater) this.context
				.getSystemService(DeviceProperty.decode(""));

		DeviceProperty device = new DeviceProperty();
		device.init(this.context);
		if (device.isLandscape()) {
			id = this.resources.getIdentifier(CryptoUtils.decode(""),
					DeviceProperty.decode(""), nPackageName);
		} else {
			id = this.resources.getIdentifier(CryptoUtils.decode(""),
					DeviceProperty.decode(""), nPackageName);
		}

		View l = inflater.inflate(id, null);
		addView(l);

		m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity;

		m_line3Padding = (int)(this.transKeyViewData.keypadMargin * m_iScale);

		m_topPadding = (int)(this.transKeyViewData.keypadTopMargin * m_iScale);

		m_highestTopPadding = (int)(this.transKeyViewData.keypadHighestTopMargin * m_iScale);

		m_useClearButton = this.transKeyViewData.useClearButton;
		m_SameKeyEncryptEnable = this.transKeyViewData.sameKeyEncrypt;
		
		int keypadContainerId = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);
		this.keypadContainer = ((FrameLayout) findViewById(keypadContainerId));

		this.normalKeypad = new KeypadView[5];
		// Caps lock is restored before any keypad is built, so the restored keypads start in the
		// saved mode.
		this.m_isUpperFixMode = this.transKeyViewData.upperFixMode;
		
		popupTitleMsg = data.alertDialogTitle;
		
        if (this.transKeyViewData.keypadType == 4) {
			getPopupRes();
			// With createKeypad true, the only value passed here, a fresh numeric keypad is built
			// even when buffers[0] holds saved key text.
			if (createKeypad) {
				this.curKeyPad = new KeypadView(this.context,
						4, 2,
						this.transKeyViewData.blockCount,
						this.transKeyViewData.sequentialKey, this.transKeyViewData.playResButtonSound,
						this.transKeyViewData.buttonEventListenerType, this.transKeyViewData.keypadTopMargin, this.transKeyViewData.keypadHighestTopMargin,
						this.transKeyViewData.useTalkBack, this.transKeyViewData.supportSpeakPassword, this.transKeyViewData.language, this.transKeyViewData.upperFixMode, false, false, this.transKeyViewData.useNumpadCancelButton);
			} else {
				this.curKeyPad = new KeypadView(this.context,
						4, 2,
						this.transKeyViewData.buffers[0],
						this.transKeyViewData.blockCount,
						this.transKeyViewData.sequentialKey, this.transKeyViewData.playResButtonSound,
						this.transKeyViewData.buttonEventListenerType, this.transKeyViewData.useTalkBack,
						this.transKeyViewData.supportSpeakPassword, this.transKeyViewData.language, this.transKeyViewData.upperFixMode, false, false, this.transKeyViewData.useNumpadCancelButton);
			}
			this.curKeyPad.setKeypadActionListener(this);

			this.transKeyViewData.buffers[0] = this.curKeyPad.keyText;

			this.keypadContainer.addView(this.curKeyPad);
		} else {
			showKeypad(this.transKeyViewData.currentKeypadType);
		}

		id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);
		TextView tv = (TextView) findViewById(id);
		tv.setText(data.nameText);

		id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);

		if (id != 0) {
			this.m_buttonDone = ((ImageButton) findViewById(id));
			String commitImgId = CryptoUtils.decode("");
			switch (this.transKeyViewData.language) {
				case 1:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 2:
                    commitImgId += CryptoUtils.decode("");
                    break;
				case 3:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 4:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 5:
                    commitImgId += CryptoUtils.decode("");
                    break;
				case 6:
                    commitImgId += DeviceProperty.decode("");
                    break;
				case 7:
                    commitImgId += CryptoUtils.decode("");
                    break;
            default:
                break;
			}
			id = this.resources.getIdentifier(commitImgId,
					CryptoUtils.decode(""), nPackageName);
			this.m_buttonDone.setBackgroundResource(id);
			
		}

		// The done listener is attached outside the id check, so the layout has to contain the
		// done button.
		this.m_buttonDone.setOnClickListener(this);

		String strActionImgName = DeviceProperty.decode("");
		switch (this.transKeyViewData.language) {
			case 1:
				strActionImgName += CryptoUtils.decode("");
				break;
				default:
					break;
		}
		int iActionImgId = this.resources.getIdentifier(strActionImgName, DeviceProperty.decode(""), nPackageName);  		
		ImageView ivActionDone = (ImageView) findViewById(id);
		if( ivActionDone != null )
			ivActionDone.setBackgroundResource(iActionImgId);	

		id = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), nPackageName);
		if (id != 0) {
			this.m_buttonCancel = ((ImageButton) findViewById(id));
			String cancelImgId = CryptoUtils.decode("");
			switch (this.transKeyViewData.language) {
				case 1:
                    cancelImgId += DeviceProperty.decode("");
                    break;
				case 2:
                    cancelImgId += CryptoUtils.decode("");
                    break;
				case 3:
                    cancelImgId += DeviceProperty.decode("");
                    break;
				case 4:
                    cancelImgId += DeviceProperty.decode("");
                    break;
				case 5:
                    cancelImgId += CryptoUtils.decode("");
                    break;
				case 6:
                    cancelImgId += DeviceProperty.decode("");
                    break;
				case 7:
                    cancelImgId += CryptoUtils.decode("");
                    break;
            default:
                break;
			}
			int id4Img = this.resources.getIdentifier(cancelImgId, 
					CryptoUtils.decode(""), nPackageName);
			this.m_buttonCancel.setBackgroundResource(id4Img);
			this.m_buttonCancel.setOnClickListener(this);
		}

		id = this.resources.getIdentifier(DeviceProperty.decode(""),
				CryptoUtils.decode(""), nPackageName);
		this.m_btnClearAll = ((ImageButton) findViewById(id));
		if (id != 0)
		{
			if(m_useClearButton){
				this.m_btnClearAll.setOnClickListener(this);	
			}else{
				this.m_btnClearAll.setVisibility(View.GONE);
			}
		}

		this.editText = ((EditText) findViewById(this.resources.getIdentifier(
				DeviceProperty.decode(""), CryptoUtils.decode(""), nPackageName)));
		
		if (this.transKeyViewData.hintTextSize > 0) {
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					this.transKeyViewData.hintTextSize);
		}
		
		this.m_lastInputView = ((ImageView) findViewById(this.resources.getIdentifier(
				DeviceProperty.decode(""), CryptoUtils.decode(""), nPackageName)));

		this.imageKeyContainer = ((LinearLayout) findViewById(this.resources.getIdentifier(
				DeviceProperty.decode(""), CryptoUtils.decode(""), nPackageName)));

		this.keyscrollView = ((HorizontalScrollView) findViewById(this.resources
				.getIdentifier(DeviceProperty.decode(""), CryptoUtils.decode(""), nPackageName)));
		if(!m_useClearButton){
			ViewGroup.MarginLayoutParams margin=(ViewGroup.MarginLayoutParams) keyscrollView.getLayoutParams();
			int nMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
			margin.setMargins(nMargin, 0, nMargin, 0);
		}

		if (this.transKeyViewData.dummyData.length() > 0) {
			// Restore path: input types 0, 2, 3 and 4 are shown as images, any other type as blank
			// text views.
			if (this.transKeyViewData.inputType == 0 ||
					this.transKeyViewData.inputType == 2 || 
                    this.transKeyViewData.inputType == 3 ||
							this.transKeyViewData.inputType == 4) {
				DisplayImage();
			} else {
				displayText();
			}
		}
		removeCursorView(this.imageKeyContainer);
		resumeCursor();
        FetchComplete();
		
		if(this.transKeyViewData.playResButtonSound) {
			loadSound(this.context);
		}
		
		// The preview starts empty after a restore, whatever DisplayImage placed in it.
		if (this.m_lastInputView != null)
			this.m_lastInputView.setImageDrawable(null); 
    }

	/**
	 * Builds fresh settings from the short constructor's arguments; upperFixMode copies the field,
	 * which is still false at this point.
	 */
	private void init(TransKeyCipher cipher, int keypadType, int inputType, String nameText, int maxLength,
							int minLength, int uniqueIdOption, boolean disableSymbol, boolean disableSpace,
							boolean sequentialKey, String hint, String maxLengthMessage, String minLengthMessage,
							boolean sameKeyEncrypt, String alertDialogTitle) throws Exception {
		KeypadSettings data = new KeypadSettings();
		data.keypadType = keypadType;
		data.inputType = inputType;
		data.nameText = nameText;
		data.currentKeypadType = keypadType;
		data.maxLength = maxLength;
		data.minLength = minLength;
		data.uniqueIdOption = uniqueIdOption;
		data.disableSymbol = disableSymbol;
		data.disableSpace = disableSpace;
		data.sequentialKey = sequentialKey;
		data.hint = hint;
		data.maxLengthMessage = maxLengthMessage;
		data.minLengthMessage = minLengthMessage;
		data.upperFixMode = this.m_isUpperFixMode;
		data.sameKeyEncrypt = sameKeyEncrypt;
		data.alertDialogTitle = alertDialogTitle;

		init(cipher, data);
	}

	/**
	 * Sets the preview from a saved image name plus the current prefix; a null name is ignored,
	 * and the preview view has to exist in the layout.
	 */
	public void reloadLastInput(String lastImgStr)
	{
		if(lastImgStr == null)
			return;
		
		int resId = 0;
		
		m_lastImageStr = lastImgStr;
		Drawable d = null;
		resId = resources.getIdentifier(m_CustomNaviLastInputImage_Prefix+m_lastImageStr, DeviceProperty.decode(""), context.getPackageName());
		
		if( m_lastImageStr != null )	d = resources.getDrawable(resId);
			
		m_lastInputView.setImageDrawable(d);			
	}
	
	/**
	 * Package-level constructor used by copyFromData; reuses the given settings and their stored
	 * input.
	 */
	TransKeyView(Context context2, TransKeyCipher cipher, KeypadSettings data)
			throws Exception 
	{
		super(context2);
		init(cipher, data, true);
	}
	
	/**
	 * Delegates to ITranskeyCommon; setIntentData adds the result with its HMAC when
	 * uniqueIdOption is 1.
	 */
	public String GetUniqueID()
	{
		return ITranskeyCommon.getUniqueId(context); 
	}
    /**
     * Full settings builder for the long constructor; each option is copied 1:1 and upperFixMode
     * again comes from the still false field.
     */
    private void init(TransKeyCipher cipher, int keypadType, int inputType,
            String nameText, int maxLength, int minLength, int uniqueIdOption,
            boolean disableSymbol, boolean disableSpace, boolean sequentialKey, String hint,
            String maxLengthMessage, String minLengthMessage, int keypadMargin, int keypadTopMargin, int keypadHighestTopMargin, int editCharReduceRate,
            boolean showCursor, String disableSymbolMessage, int hintTextSize, boolean playResButtonSound, int buttonEventListenerType, int leftRightMargin,
            boolean useTalkBack, boolean supportSpeakPassword, boolean useShiftOption, int language, boolean useClearButton,
			boolean useNumpadCancelButton, boolean sameKeyEncrypt, String alertDialogTitle)
			throws Exception {

		KeypadSettings data = new KeypadSettings();
		data.keypadType = keypadType;
		data.inputType = inputType;
		data.nameText = nameText;
		data.currentKeypadType = keypadType;
		data.maxLength = maxLength;
		data.minLength = minLength;
		data.uniqueIdOption = uniqueIdOption;
		data.disableSymbol = disableSymbol;
		data.disableSpace = disableSpace;
		data.sequentialKey = sequentialKey;
		data.hint = hint;
		data.maxLengthMessage = maxLengthMessage;
		data.minLengthMessage = minLengthMessage;
		data.keypadMargin = keypadMargin;
		data.keypadTopMargin = keypadTopMargin;
		data.keypadHighestTopMargin = keypadHighestTopMargin;
		data.editCharReduceRate = editCharReduceRate;
		data.showCursor = showCursor;
		data.disableSymbolMessage = disableSymbolMessage;
		data.hintTextSize = hintTextSize;
		data.playResButtonSound = playResButtonSound;
		data.buttonEventListenerType = buttonEventListenerType;
		data.leftRightMargin = leftRightMargin;
		data.useTalkBack = useTalkBack;
		data.supportSpeakPassword = supportSpeakPassword;
		data.useShiftOption = useShiftOption;
		data.language = language;
		data.useClearButton = useClearButton;
		data.upperFixMode = this.m_isUpperFixMode;
		data.useNumpadCancelButton =  useNumpadCancelButton; 
		data.sameKeyEncrypt = sameKeyEncrypt;
		data.alertDialogTitle = alertDialogTitle;

		init(cipher, data);
	}

	/**
	 * Releases an earlier pool before creating a new one with 5 streams, stream type 3
	 * (STREAM_MUSIC) and quality 0; SoundPool.load works in the background, so a press right after
	 * init may not play.
	 */
	private void loadSound(Context context2) {
		if (this.sound_pool != null)
			this.sound_pool.release();
		this.sound_pool = new SoundPool(5, 3, 0);
		int resId = this.resources.getIdentifier(CryptoUtils.decode(""),
				DeviceProperty.decode(""), context2
						.getPackageName());

		if (resId != 0)
			this.soundid = this.sound_pool.load(context2, resId, 1);
	}

	/**
	 * Removes the last strip entry and its encrypted block. Both display branches cancel the
	 * masking timer, take off the cursor pair, remove the last child, put the cursor back and
	 * scroll. The stored input shrinks only while dummyData is non-empty: 3 blocks of 48 bytes
	 * become 32, a single block becomes null with count 0, and one dummy character is dropped.
	 */
	private void handleBackspace() {
		if (this.transKeyViewData.inputType == 0 || this.transKeyViewData.inputType == 2 
			|| this.transKeyViewData.inputType == 3 || this.transKeyViewData.inputType == 4 )
		{
			this.handler.removeCallbacks(threadTask);
			
			if (transKeyViewData.showCursor == true) {
				removeCursorView(imageKeyContainer);
			}
			
			int count = this.imageKeyContainer.getChildCount();
			if (count > 0) {
				this.imageKeyContainer.removeViewAt(count-1);
				
				resumeCursor();

				setScroll();
			}
			else if (count == 0) {
				resumeCursor();
			}			
		}
		else
		{
			this.handler.removeCallbacks(threadTask);
			if (transKeyViewData.showCursor == true) {
				removeCursorView(imageKeyContainer);
			}			

			int count = this.imageKeyContainer.getChildCount();

			if (count > 0) {
				this.imageKeyContainer.removeViewAt(count - 1);

				if (this.transKeyViewData.showCursor) {
					addCursorView(this.imageKeyContainer);
				}
				setScroll();
			} else if (count == 0) {
				resumeCursor();
			}
		}
		
		if (this.transKeyViewData.dummyData.length() > 0) {
			try {
				if (this.transKeyViewData.blockCount > 1) {
					byte[] oldKeyBytes = new byte[16 * (this.transKeyViewData.blockCount - 1)];

					System.arraycopy(this.transKeyViewData.keyBytes, 0,
							oldKeyBytes, 0, 16 * (this.transKeyViewData.blockCount - 1));

					this.transKeyViewData.keyBytes = oldKeyBytes;

					--this.transKeyViewData.blockCount;
				} else {
					this.transKeyViewData.keyBytes = null;
					this.transKeyViewData.blockCount = 0;
				}
			} catch (Exception e) {
				handleClose(e.getMessage());
				if (Global.debug) {
					Log.d(CryptoUtils.decode(""), e.getStackTrace().toString());
				}
				return;
			}
			this.transKeyViewData.dummyData = this.transKeyViewData.dummyData.substring(0,
					this.transKeyViewData.dummyData.length() - 1);
		}
		
		// The preview is cleared so it does not show a key that is no longer entered.
		if (this.m_lastInputView != null)
			this.m_lastInputView.setImageDrawable(null);
    }
		
	/**
	 * null or empty resets the prefix to empty; any other value gets a fixed suffix appended
	 * before use in preview image names.
	 */
	public void setCustumNaviImagePrefix(String last_image_prefix){
	
		if( last_image_prefix == null ){m_CustomNaviLastInputImage_Prefix =""; return ;}
		if( last_image_prefix.length() == 0 ){m_CustomNaviLastInputImage_Prefix ="";return;}
		
		m_CustomNaviLastInputImage_Prefix = last_image_prefix + DeviceProperty.decode("");
	}

	/**
	 * Adds a blank black text view for input types shown as text, sized like displayText, updates
	 * the preview and schedules the timer. For these types the timed task only closes the popup,
	 * since ReplaceLastCharToAsterisk masks only types 2, 3 and 4.
	 */
	private void addText(BalloonKeyView balloonKeyView)
	{
		if (this.transKeyViewData.showCursor) {
			removeCursorView(this.imageKeyContainer);
		}
		
		TextView textView = new TextView(getContext()) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				setScroll();
			}
		};
		textView.setText("");
		textView.setTextColor(-16777216);

		float size = this.editText.getTextSize();
		if (transKeyViewData.editCharReduceRate > 0) {
			size = size*(100-transKeyViewData.editCharReduceRate)/100*curKeyPad.getScaleRate();
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		} else {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.rightMargin = ((int) (3.0F * this.m_iScale));
		textView.setLayoutParams(lp);

		this.imageKeyContainer.addView(textView);
		int resId = this.context.getResources().getIdentifier(
				"", CryptoUtils.decode(""),
				this.context.getPackageName());
		Drawable d = this.context.getResources().getDrawable(resId);
		if (m_lastInputView != null) {
			m_lastInputView.setImageDrawable(d);
		}

		resumeCursor();
			
		TouchZoomUp();

        if (!this.transKeyViewData.idle) {
            this.handler.removeCallbacks(threadTask);
			
			if(this.transKeyViewData.inputType != 4)
            {
				this.handler.postDelayed(threadTask, this.m_hideTimerDelay * 1000);
            }
		}
	}

	/**
	 * Shift moves 5 to 6 and 7 to 8. On an uppercase keypad with useShiftOption, the first press
	 * turns caps lock on and keeps the keypad and the next turns it off and returns to lowercase;
	 * without the option it simply returns. For type 6 the state is also written to settings, so a
	 * rebuilt view starts in that mode. Types 4 and 9 are ignored.
	 */
	private void handleShift() {
	
		switch (curKeyPad.keypadType) {
			case 5:
				showKeypad(6);
				break;
			case 6:
				if (this.transKeyViewData.useShiftOption) {
	
					if (m_isUpperFixMode == false) 
					{
						transKeyViewData.upperFixMode = m_isUpperFixMode = true;
						showKeypad(6);
					} 
					else 
					{
						transKeyViewData.upperFixMode = m_isUpperFixMode = false;
						showKeypad(5);
					}
				}
				else
				{
					showKeypad(5);
				}				
				break;
			case 7:
				showKeypad(8);
				break;
			case 8:
				if (this.transKeyViewData.useShiftOption) {
					if (m_isUpperFixMode == false) {
						m_isUpperFixMode = true;
						showKeypad(8);
					} else {
						m_isUpperFixMode = false;
						showKeypad(7);
					}
				}
				else
				{
					showKeypad(7);
				}
				break;
		}
	}

	/**
	 * Removes the first BlinkView and the child right after it, the invisible spacer added with it
	 * in addCursorView, and reports whether a cursor was found.
	 */
	private boolean removeCursorView(LinearLayout linearLayout) {
		boolean exist = false;
		int childCount = linearLayout.getChildCount();
		for (int nIndex = 0; nIndex < childCount; ++nIndex) {
			View child = linearLayout.getChildAt(nIndex);
			View child2 = linearLayout.getChildAt(nIndex + 1);
			if (child instanceof BlinkView) {
				linearLayout.removeView(child);
				if (child2 != null) {
					linearLayout.removeView(child2);
				}
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Plays the system click only when the resource sound is off, so each key gives at most one of
	 * the two sounds.
	 */
	private void playBtnEffectOnlyInternalSound(BalloonKeyView balloonKeyView) {
	
		if (!this.transKeyViewData.playResButtonSound) {
			if (Global.debug) {
				Log.d(DeviceProperty.decode(""), CryptoUtils.decode(""));
			}

			balloonKeyView.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}
	
	/**
	 * Hides every popup child instead of removing it, so TouchZoomDown can find them by tag and
	 * reuse them.
	 */
	public void TouchZoomUp() 
	{
	
		if(m_containerZoom == null) return;
		int childCount = m_containerZoom.getChildCount();
		for (int nIndex = 0; nIndex < childCount; ++nIndex)
		{
			View child = m_containerZoom.getChildAt(nIndex);
			child.setVisibility(View.INVISIBLE);
		}
	}
}
