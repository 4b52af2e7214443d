/*
 * Runs a secure popup keypad inside a QuickAction window. Typed input is kept only as encrypted
 * 16-byte blocks in KeypadSettings.keyBytes, while the visible field shows key images, password
 * masks or text views. A host first calls one of the init overloads, which binds the on-screen
 * views and runs applySettings to read configuration extras from an Intent and set up the cipher
 * key. showKeypad or changeOrientation then builds a keypad with createKeypad and shows the popup.
 * onKey dispatches each key code from the KeypadViewPopover, and done or cancel hands an Intent
 * filled by putResultExtras to the ITransKeyActionListener. settings.dummyData gains one random
 * character per stored block, so its length follows the input length.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.keys.PbkdfHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class TransKeyPopOver implements View.OnClickListener, IKeypadActionListener{
	/**
	 * Blank value written to dummyData on reset, to the hint while input exists, and to several
	 * result extras when nothing was typed.
	 */
	private final String placeholder = "";
	private static final String logTag = "TransKeyCtrl";
	
	private Context context;
	Resources resources;
	/**
	 * Caps in dp that only changeOrientation applies to the computed keypad width; keypadMaxHeight
	 * replaces keypadMaxWidth as the cap when keypadType is 4.
	 */
	private final int keypadMaxWidth = 700;
	private final int keypadMaxHeight = 200;
	private QuickAction quickAction;
	private KeypadViewPopover keypadView;
	/**
	 * Layout type passed to showKeypad, kept so changeOrientation can rebuild the same layout.
	 */
	private int keypadType;
	/**
	 * Applied to the popup only when it lies between 1 and 5; other values leave the QuickAction
	 * default.
	 */
	private int animStyle;
	private Handler handler = new Handler();
	/**
	 * Posted with a delay after each displayed key so the newest plain key image is swapped for
	 * the password mask; every path that clears, deletes or finishes removes it first, so it
	 * cannot act on a changed layout.
	 */
	private Runnable hideRunnable = new Runnable() {
		
		@Override
		public void run() {
			replaceLastImage();	
		}
	};
	/**
	 * Stays null until applySettings runs, and nearly every method dereferences it, so init must
	 * be called before showing or typing.
	 */
	private KeypadSettings settings = null;
	private EditText editText;
	ImageButton clearButton = null;
	private HorizontalScrollView scrollView;
	private int keypadWidth;
	/**
	 * Pixel margin copied from settings in applySettings and passed to every keypad of types 5 to
	 * 9.
	 */
	int keypadMargin = 0;
	/**
	 * Shift lock state used only with useShiftOption: when false, handleKeyInput returns from a
	 * shifted page after one key; when true, the shifted page stays until shift is pressed again.
	 */
	boolean shiftOn = false;
	/**
	 * One Toast reused for the maximum-length message so repeated presses update its text instead
	 * of stacking toasts; the clear button cancels it.
	 */
	Toast toast = null;
	/**
	 * Scaled density used to turn margin extras into pixels and to size the right margin of text
	 * views.
	 */
	private float density;
	int imageReduction = 0;
	private boolean hideInputLabel;
	/**
	 * A soundId of 0 means no sound was loaded, and playKeySound then plays nothing.
	 */
	private int soundId;
	private SoundPool soundPool;
	/**
	 * Created again on every applySettings call, so key material from an earlier init is replaced.
	 */
	private TransKeyCipher cipher;
	/**
	 * When true, bytes 2 to 15 of each block are filled with random data before encryption; when
	 * false they stay as allocated.
	 */
	private boolean sameKeyEncrypt;
	/**
	 * Holds the displayed input: one child per stored key, plus a cursor and an invisible sizing
	 * image at the end when showCursor is on.
	 */
	private LinearLayout keyImageLayout;
	/**
	 * Set to true before every deliberate dismiss so the dismiss listener does not report a second
	 * cancel; showKeypad and changeOrientation reset it to false once the popup is shown.
	 */
	private boolean finished;
	boolean clearButtonVisible;
	/**
	 * Seconds before the last key image is masked; converted to milliseconds when the runnable is
	 * posted.
	 */
	int hideDelaySeconds;

	/**
	 * restoreKeyImages joins one of the first four entries with a letter offset or a column number
	 * to form a drawable resource name.
	 */
	static String[] labelPrefixes = new String[] { StringDecoder.decode(""), Utils.decodeString(""), StringDecoder.decode(""), Utils.decodeString(""), StringDecoder.decode("")}; 
	/**
	 * Drawable name for the masked character, also used for the invisible image that follows the
	 * cursor.
	 */
	static String passwordImageName = "transkey_input_password"; 
	
	/**
	 * Optional listener told of each edit: input(0) for a stored key, input(1) for a delete and
	 * input(2) for a clear.
	 */
	ITransKeyActionListenerEx listenerEx;

	boolean preventCapture;
	/**
	 * Passed to Utils.setReArrangeKeypad before every keypad build, so changing it affects the
	 * next layout that is created.
	 */
	boolean reArrangeKeypad;
	
	/**
	 * When set and cryptType is 1, applySettings derives the cipher key from these bytes instead
	 * of reading the key extra.
	 */
	byte[] seedKey;
	
	String inputText;
	String inputNote;
	String inputHint;
	
	/**
	 * Sets defaults that applySettings later overwrites, and registers a dismiss listener. Any
	 * dismissal not started by done, cancel or finishTransKey (finished still false) reaches
	 * cancelWithError, which reports a cancel but keeps the typed data because finished is false.
	 */
	public TransKeyPopOver(Context context) throws Exception
	{
		clearButtonVisible = true;
		hideDelaySeconds = 2;
		reArrangeKeypad = true;
		
		this.context = context;
		resources = context.getResources();
		density = context.getResources().getDisplayMetrics().scaledDensity;
		
		quickAction = new QuickAction(context);
		quickAction.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				if(!finished)
					cancelWithError(null);
			}
		});
	}
	
	/**
	 * Derives key bytes from the password with PbkdfHelper.deriveKey, passing a decoded seed
	 * string, a 20-byte salt array and the fixed values 1024 and 16. applySettings uses the
	 * returned bytes as the cipher key and falls back to the key extra if this throws.
	 */
	public byte[] generateKey(byte[] password) throws Exception
	{
		String keySeed = Utils.decodeString("");
		
		// salt placeholder
		byte[] salt = new byte[20];
		
		return PbkdfHelper.deriveKey(keySeed, password, salt, 1024, 16);
	}
	
	private String getCommonValue()
	{
		// Device identifier that putResultExtras adds, with an HMAC prefix, only when
		// uniqueIdOption is 1.
		return ITranskeyCommon.getUniqueId(context);
	}
	
	public void setReArrangeKeapad(boolean reArrange)
	{
		// Stores the flag and also pushes it to Utils right away; createKeypad pushes it again
		// before each build, so the field is what counts for later keypads.
		reArrangeKeypad = reArrange;
		
		Utils.setReArrangeKeypad(context, reArrangeKeypad);
	}
	
	@Override
	public void onDrawPopup(BalloonKeyView key) {
		// Logs only in debug builds; the popup drawing itself needs nothing from this class.
		if(Global.debug)
			Log.d(logTag, StringDecoder.decode(""));
		
	}
	
	/**
	 * Dispatches on key code. -8 deletes, -6 toggles shift, -5 finishes, -10 cancels, -1 switches
	 * layout, -2 opens symbols and -3 returns from them; any other code goes to handleKeyInput.
	 * Done, cancel and a blocked space return early and skip the shared sound and hint update at
	 * the end.
	 */
	@Override
	public void onKey(BalloonKeyView key)
	{
		// Deletes the last block and the last displayed child, then reports input(1) whether or
		// not anything was stored.
		if(key.keyCode == -8)
		{
			// delete the last input
			deleteLastChar();
			if(listenerEx != null)
				listenerEx.input(1);
		}
		else if(key.keyCode == -6)
		{
			toggleShiftPage();
		}
		else if(key.keyCode == -5)
		{
			// done: requires the minimum length
			if(settings.minLength > 0 && settings.blockCount < settings.minLength)
			{
				// With minLength 4 and three blocks stored, the alert is shown and the popup stays
				// open with the input unchanged.
				showMaxLengthAlert();
				return;
			}
			
			// The cursor pair must go before the result is built, or it would stay in the field
			// after the popup closes.
			if(settings.showCursor)
				removeSpacer(keyImageLayout);
			
			// Marking finished before dismiss keeps the dismiss listener from also calling
			// cancelWithError; finishWithResult then delivers the result through done.
			finished = true;
			quickAction.dismiss();
			finishWithResult(null);
			playKeySound(key);
			return;
		}
		else if(key.keyCode == -10)
		{
			// cancel
			if(settings.showCursor)
				removeSpacer(keyImageLayout);
			
			// Same ordering as done: finished first so the dismiss listener stays silent. Because
			// finished is true, cancelWithError then clears all stored input.
			finished = true;
			quickAction.dismiss();
			cancelWithError(null);
			return;
		}
		else if(key.keyCode == -1)
		{
			// Without sequentialKey the keypad is rebuilt with its current type. With it, types 5
			// and 6 go to 7 and types 7 and 8 go to 5; other types leave the keypad unchanged.
			if(!settings.sequentialKey)
			{
				showKeypadType(keypadView.keypadType);
			}
			else if(keypadView.keypadType == 5 || keypadView.keypadType == 6)
			{
				showKeypadType(7);
			}
			else if(keypadView.keypadType == 7 || keypadView.keypadType == 8)
			{
				showKeypadType(5);
			}
		}
		else if(key.keyCode == -2)
		{
			// A non-empty disableSymbolMessage replaces the default text. The alert uses
			// alertTitle as its title when one is set; otherwise the message itself becomes the
			// title.
			if(settings.disableSymbol)
			{
				String message = Utils.decodeString("");
				if(settings.disableSymbolMessage != null && settings.disableSymbolMessage.length() > 0)
					message = settings.disableSymbolMessage;
				
				if(alertTitle != null && alertTitle.length() > 0)
				{
					new AlertDialog.Builder(context)
			        .setTitle(alertTitle)
			        .setMessage(message)
			        .setPositiveButton(StringDecoder.decode(""),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			            }
			        })
			        .show();
				}
				else
				{
					new AlertDialog.Builder(context)
			        .setTitle(message)
			        .setPositiveButton(Utils.decodeString(""),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			            }
			        })
			        .show();
				}
			}
			else if(keypadView.keypadType != 9)
			{
				// remember the current keypad before switching to keypad 9
				settings.previousKeypadType = keypadView.keypadType;
				showKeypadType(9);
			}
		}
		else if(key.keyCode == -3)
		{
			// A previousKeypadType of 0 means symbols were never entered through -2, so the return
			// falls back to type 5.
			if(settings.previousKeypadType == 0)
				settings.previousKeypadType = 5;
			
			showKeypadType(settings.previousKeypadType);
		}
		else
		{
			// Returning here also skips the sound, so a blocked space gives no audible feedback.
			if(settings.disableSpace && key.keyCode == -4)
				return;
			
			// handleKeyInput returns false only when the maximum length blocks the key or
			// encryption fails, so listenerEx hears only of accepted input or of unhandled
			// non-storing codes.
			if(handleKeyInput(key) && listenerEx != null)
				listenerEx.input(0);
		}
		
		// Reached by every branch that did not return, so mode switches and deletes also refresh
		// the hint, clear button and space key state.
		playKeySound(key);
		updateHint();
	}

	private void scrollToEnd()
	{
		// Called from each added view's onSizeChanged, so the field scrolls once the new child has
		// a size rather than before layout.
		scrollView.fullScroll(View.FOCUS_RIGHT);
	}
	
	/**
	 * Returns a random printable ASCII character: nextInt(93) gives 0 to 92, and adding 33 yields
	 * codes 33 to 125. If the algorithm is missing, it returns the null character instead.
	 */
	private char randomChar(int keyCode)
	{
		char re='\0';
		
		try {
			SecureRandom random = SecureRandom.getInstance(StringDecoder.decode(""));
			re=(char) (random.nextInt(93) + 33);
		} catch (NoSuchAlgorithmException e) {
			if(Global.debug)
				Log.d(Utils.decodeString(""), e.getStackTrace().toString());
		}
		
		return re;
	}
	
	public boolean isShown()
	{
		if(keypadView != null)
			return keypadView.isShown();
		else
			return false;
	}
	

	private void playKeySound(BalloonKeyView key)
	{
		// Plays the bundled sound only when playResButtonSound is on and loadSound found the
		// resource; playClickSound covers the opposite setting, so each key gets at most one of
		// the two.
		if(settings.playResButtonSound==true){
			if(soundId!=0){
			        soundPool.play(soundId, 1, 1, 0, 0, 1);
			}
		}
	}

	private void playClickSound(BalloonKeyView key)
	{
		if(settings.playResButtonSound==false){
			key.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}
	
	
	/**
	 * Rebuilds all configuration from Intent extras, sets up the cipher key, resets the input and
	 * adjusts the bound views. It dereferences editText, scrollView and keyImageLayout, so the
	 * views must be assigned before it runs.
	 */
	private void applySettings(Intent intent) {
		// A new settings object discards any earlier block buffer and counters before ClearAllData
		// runs below.
		settings = new KeypadSettings();
		
		int cryptType = intent.getIntExtra("mTK_cryptType", 0);
		
		// Only 0 (generate a new random key) and 1 (use a supplied or derived key) are accepted;
		// any other value becomes 0.
		if (cryptType != 0 && cryptType != 1) {
			cryptType = 0;
		}
		
		String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm");
        
        if (cryptAlgorithm == null) {
        	// The algorithm name is passed to TransKeyCipher as given; no extra means "SEED".
        	cryptAlgorithm = "SEED";
        }
		
        cipher = new TransKeyCipher(cryptAlgorithm);
        
		if (cryptType == 0) {
			cipher.generateSecureKey();
			
		} else {
			
			// With no seedKey, the key comes straight from the extra. Otherwise it is derived with
			// generateKey, and the extra is used only if derivation threw and left result null.
			if(seedKey == null)
			{
				byte[] buf = intent.getByteArrayExtra("mTK_secureKey");
				cipher.setSecureKey(buf);
			}
			else
			{
				byte[] result = null;
				try {
					result = generateKey(seedKey);
				} catch (Exception e) {
					if(Global.debug)
						Log.d(StringDecoder.decode(""), e.getStackTrace().toString());
				}
				
				if(result != null)
					cipher.setSecureKey(result);
				else
				{
					byte[] buf = intent.getByteArrayExtra("mTK_secureKey");
					cipher.setSecureKey(buf);
				}
			}
		}
		
		int keypadType = intent.getIntExtra("mTK_keypadType", 5);
		int inputType = intent.getIntExtra("mTK_inputType", 0);
		int maxLength = intent.getIntExtra("mTK_maxLength", 16);
		int minLength = intent.getIntExtra("mTK_minLength", 0);
		String nameLabel = intent.getStringExtra("mTK_label");
		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
		boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);
		
		// Normalizes limits: a maxLength of 0 or less becomes 16, a negative minLength becomes 0,
		// and an inputType outside 0 to 4 becomes 0.
		if(maxLength <= 0)
			maxLength = 16;
		if(minLength<0)
			minLength=0;
		if(inputType!=0 && inputType!=1 && inputType!=2 && inputType!=3 && inputType!=4)
			inputType=0;
		
		if(nameLabel == null)
			nameLabel=Utils.decodeString("");
		
		int uniqueIdOption = intent.getIntExtra("", 0);
		// Any value other than 1 turns the unique-id extras off.
		if(uniqueIdOption!=1) uniqueIdOption=0;
		
		String hint = intent.getStringExtra("mTK_setHint");
		int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
		String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
		String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
		
		if(hint == null)
			hint = StringDecoder.decode("");
		int keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		int keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		
		int keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
		
		// Margin extras are scaled by the screen density into pixels; for example, 10 with a
		// scaled density of 2.0 becomes 20 px.
		keypadMargin = (int)(keypadMargin * density);
		keypadTopMargin = (int)(keypadTopMargin * density);
		keypadHighestTopMargin = (int)(keypadHighestTopMargin * density);
		
		int editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
		// The reduce rate is a percentage cut from image and text size. Values outside 30 to 100
		// are replaced by 30, so 20 and 120 both become 30, and the default 40 shrinks images to
		// 60 percent.
		if(editCharReduceRate < 30 || editCharReduceRate > 100)
			editCharReduceRate = 30;
		
		boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
		int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
		
		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
		boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
		int language = intent.getIntExtra("mTK_Language", 0);
		
		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
		
		hideInputLabel = intent.getBooleanExtra("mTK_popover_inputLabel_hide", false);
		
		preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
		hideDelaySeconds = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
		
		sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);

		// Read before the settings copies below because the symbol and minimum-length alerts use
		// the field directly, and a null title is allowed there.
		alertTitle = intent.getStringExtra("mTK_alertdialog_title");
		
		// keypadType and currentKeypadType start equal; createKeypad later updates only
		// currentKeypadType as layouts switch.
		settings.keypadType = keypadType;
		
		settings.inputType = inputType;
		
		settings.nameText = nameLabel;
		
		settings.currentKeypadType = keypadType;
		
		settings.maxLength = maxLength;
		
		settings.minLength = minLength;
		
		settings.uniqueIdOption = uniqueIdOption;
		
		settings.disableSymbol = disableSymbol;
		
		settings.disableSpace = disableSpace;
		
		settings.sequentialKey = sequentialKey;
		
		settings.hint = hint;
		
		settings.hintTextSize = hintTextSize;
		
		settings.maxLengthMessage = maxLengthMessage;
		settings.minLengthMessage = minLengthMessage;
		
		settings.keypadMargin = keypadMargin;
		
		settings.keypadTopMargin = keypadTopMargin;
		
		settings.keypadHighestTopMargin = keypadHighestTopMargin;
		
		settings.editCharReduceRate = editCharReduceRate;
		settings.showCursor = showCursor;
		
		settings.disableSymbolMessage = disableSymbolMessage;
		
		settings.playResButtonSound = playResButtonSound;
		settings.buttonEventListenerType = buttonEventListenerType;
		
		settings.useTalkBack = useTalkBack;
		settings.supportSpeakPassword = supportSpeakPassword;
		settings.useShiftOption = useShiftOption;
		
		settings.alertDialogTitle = alertTitle;
		
		settings.language = language;
		
		settings.useClearButton = useClearButton;
		
		clearButtonVisible = settings.useClearButton;
		
		// The local keypadMargin shadows the field, so the converted pixel margin reaches
		// createKeypad only through this explicit this. assignment.
		this.keypadMargin = settings.keypadMargin;
		
		// Clears the field views and resets keyBytes, blockCount and dummyData, then refreshes the
		// hint for an empty field.
		ClearAllData();
		
		//interface initialize
		if(settings.hintTextSize > 0)
			this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.hintTextSize);
		
		if(settings.dummyData.length() > 0)
		{
			if(settings.inputType == 0 || settings.inputType == 2 || settings.inputType == 3 || settings.inputType == 4)
			{
				restoreKeyImages();
			}
			else {
				appendMaskViews();
			}
		}

		// The click listener is attached only when the button is meant to be shown; onClick also
		// compares the view id against clearButton.
		if(this.clearButton != null && clearButtonVisible)
			this.clearButton.setOnClickListener(this);
		
		// A hidden clear button is set to GONE and the scroll view gets 8 dp side margins instead;
		// the cast requires the scroll view's parent to supply margin layout params. At density
		// 2.0 the margin is 16 px.
		if(clearButtonVisible == false)
		{
			if(this.clearButton != null)
				clearButton.setVisibility(View.GONE);
			
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
		
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
			mlp.setMargins(margin, 0, margin, 0);
		}
		
		// An existing keypad is hidden until showKeypad or changeOrientation makes one visible
		// again.
		if(keypadView != null)
			keypadView.setVisibility(View.INVISIBLE);
		
		// The sound pool is created only when the bundled sound is enabled, so playKeySound finds
		// soundId 0 otherwise.
		if(settings.playResButtonSound==true) loadSound(context);
	}
	
	public void resumeCursor()
	{
		// Must be balanced with pauseCursor or removeSpacer; calling it twice adds two cursor
		// pairs, and removeSpacer removes only the first.
		if(settings.showCursor)
		{
			appendSpacer(keyImageLayout, context);
		}
	}
	
	private void loadSound(Context context)
	{
		// Releasing the old pool first frees the previous pool's loaded sound before a new one
		// replaces it on repeated applySettings calls.
		if(soundPool != null)
			soundPool.release();
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		int resIdx = this.context.getResources().getIdentifier(Utils.decodeString(""), StringDecoder.decode(""), context.getPackageName());
		
		// getIdentifier returns 0 when no resource matches; soundId then keeps its earlier value.
		if(resIdx != 0)
			soundId = soundPool.load(context, resIdx, 1);
	}
	
	public void ClearAllData()
	{
		// Removes every child, including any cursor pair, so callers that want the cursor back
		// must call resumeCursor afterwards, as onClick does.
		if(keyImageLayout.getChildCount() > 0)
			keyImageLayout.removeAllViews();
		
		settings.keyBytes = null;
		settings.blockCount = 0;
		settings.dummyData = placeholder;
		
		// With blockCount now 0, updateHint shows the hint and hides the clear button.
		updateHint();
	}
	
	public boolean isShowKeypad()
	{
		// Reports whether the popup is showing, which can differ from isShown, since that checks
		// the keypad view.
		return quickAction.isShowing();
	}
	
	/**
	 * Masks the previous image first, so in input types 2 to 4 at most the newest key is shown
	 * plainly. The image name comes from the current keypad type and key code, and input type 3
	 * uses the mask image immediately.
	 */
	private void appendKeyImage(BalloonKeyView key)
	{
		replaceLastImage();
		
		int keyCode = key.keyCode;
		String imgRes = ITranskeyCommon.getKeyImageName(keypadView.keypadType, keyCode);
		int resId = context.getResources().getIdentifier(imgRes, Utils.decodeString(""), context.getPackageName());
		Drawable drawable = context.getResources().getDrawable(resId);
		if(settings.inputType == 3)
		{
			int resi = context.getResources().getIdentifier(passwordImageName, StringDecoder.decode(""), context.getPackageName());
			drawable = context.getResources().getDrawable(resi);
		}
		
		// The cursor pair is removed before adding and re-added at the end, so it stays the last
		// two children and deleteLastChar removes the real last key.
		if(settings.showCursor)
			removeSpacer(keyImageLayout);
		
		ImageView imageView = new ImageView(this.context)
		{
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				
				scrollToEnd();
			}
		};
		// On very old platform versions the image gets wrap-content params with a 7 px top margin.
		// Since applySettings keeps the reduce rate at 30 or more, the sizing block below replaces
		// these params.
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE)
		{
			LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			vlp.topMargin = 7;
			imageView.setLayoutParams(vlp);
		}
		
		if(settings.editCharReduceRate > 0)
		{
			// Worked example: a 40 by 60 drawable, rate 40 and scale 1.0 give 24 by 36. In a 30 px
			// field, 36 exceeds 30, so scale is 22.5/36 = 0.625 and the size becomes 15 by 22.
			int dWid = (int) (drawable.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
			int dHei = (int) (drawable.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
			
			float eHei = editText.getHeight();
			
			if(dHei > eHei)
			{
				float scale = (float) ((eHei * 0.75)/dHei);
				dWid = (int) (scale*dWid);
				dHei = (int) (scale*dHei);
			}
			imageView.setLayoutParams(new LinearLayout.LayoutParams(dWid, dHei));
		}

		imageView.setImageDrawable(drawable);
		keyImageLayout.addView(imageView);
		
		// In idle mode the new image is masked at once. Otherwise the mask timer restarts so only
		// the latest key waits the full delay; input type 4 posts no timer, so its masking waits
		// for the next key or finishWithResult.
		if(settings.idle)
		{
			replaceLastImage();
		}
		else {
			handler.removeCallbacks(hideRunnable);
			if(settings.inputType != 4)
				handler.postDelayed(hideRunnable, (hideDelaySeconds*1000));
		}
		
		if(settings.showCursor)
			appendSpacer(keyImageLayout, context);
	}

	/**
	 * Reports a cancel to actionListener with the same result extras as done, adding error extras
	 * only for a non-empty message. Input is cleared only when finished is true, so a dismissal
	 * from outside keeps the typed data for the next show.
	 */
	private void cancelWithError(String messageString)
	{
		if(settings.showCursor)
			removeSpacer(keyImageLayout);
		
		handler.removeCallbacks(hideRunnable);
		if(actionListener != null)
		{
			Intent result = new Intent();
			if(messageString != null && messageString.length() > 0)
			{
				result.putExtra("mTK_error", 0);
				result.putExtra("mTK_errorMessage", messageString);
			}
			
			putResultExtras(result);
			actionListener.cancel(result);
		}
		
		if(finished)
			ClearAllData();
		
		
	}
	
	// replaces the last shown key image with the masked password image
	private void replaceLastImage()
	{
		if (!(settings.inputType == 2 
				|| settings.inputType == 3 
				|| settings.inputType == 4)) {
			return;	
		}
		boolean re = false;
		
		if(settings.showCursor)
			re = removeSpacer(keyImageLayout); 
		
		int cnt = keyImageLayout.getChildCount();
		
		if(cnt > 0)
		{
			if(settings.inputType==4) {
				if(cnt>=1) {
					keyImageLayout.removeViewAt(cnt - 1);
				}
			}
			else {
				keyImageLayout.removeViewAt(cnt - 1);
			}
			
			int resi = context.getResources().getIdentifier(passwordImageName, Utils.decodeString(""), context.getPackageName());
			Drawable drawable = context.getResources().getDrawable(resi);
			ImageView imageView = new ImageView(this.context){
				@Override
				protected void onSizeChanged(int w, int h, int oldw, int oldh) {
					super.onSizeChanged(w, h, oldw, oldh);
					 
					scrollToEnd();
				}
				
			};
			
			// Uses the same sizing as appendKeyImage, so masks match the plain key images they
			// replace.
			if(settings.editCharReduceRate > 0)
			{
				int dWid = (int) (drawable.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
				int dHei = (int) (drawable.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
				
				float eHei = editText.getHeight();
				
				if(dHei > eHei)
				{
					float scale = (float) ((eHei * 0.75)/dHei);
					dWid = (int) (scale*dWid);
					dHei = (int) (scale*dHei);
				}
				
				imageView.setLayoutParams(new LinearLayout.LayoutParams(dWid, dHei));
			}
			if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE)
			{
				LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				vlp.topMargin = 7;
				imageView.setLayoutParams(vlp);
			}
			
			imageView.setImageDrawable(drawable);
			// For type 4 the mask is inserted at index cnt - 1, which after the removal is the end
			// of the layout, so it takes the removed image's position.
			if(settings.inputType==4) {
				if(cnt>=1) {
					keyImageLayout.addView(imageView,cnt-1);
				}	
			}
			else {
				keyImageLayout.addView(imageView);
			}
			
			
			if(settings.showCursor && re)
				appendSpacer(keyImageLayout, context);
		}
		
	}
	public int getInputLength() {
		// Counts stored encrypted blocks, not displayed children.
		return settings.blockCount;
	}
	/**
	 * Builds one text view per dummyData character. Text size is the field's text size reduced by
	 * the rate and scaled by the keypad; for example, 48 px at rate 40 and scale 1.0 gives 28.8
	 * px. Each view gets a right margin of 3 dp-scaled pixels.
	 */
	private void appendMaskViews()
	{
		if(settings.dummyData.length() > 0)
		{
			int cnt = 0;
			for(cnt = 0; cnt < (settings.dummyData.length()); cnt++)
			{
				TextView textView = new TextView(context)
				{
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) 
					{
						super.onSizeChanged(w, h, oldw, oldh);
						
						scrollToEnd();
					}
				};
				textView.setText("");
				textView.setTextColor(Color.BLACK);
				float baseSize = (float) editText.getTextSize();
				if(settings.editCharReduceRate > 0)
				{
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseSize * (100 - settings.editCharReduceRate) / 100F * keypadView.getScaleRate()));
				}
				else
				{
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize);
				}
				
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				ll.rightMargin = (int) (3F * density);
				textView.setLayoutParams(ll);
				keyImageLayout.addView(textView);
			}
			
			if(settings.showCursor)
				appendSpacer(keyImageLayout, context);
		}
	}
	/**
	 * Lets the host close the keypad programmatically. finished is set before dismiss so the
	 * dismiss listener stays silent, and a false done goes through cancelWithError, which then
	 * clears the input.
	 */
	public void finishTransKey(boolean done)
	{
		updateHint();

		finished = true;
		quickAction.dismiss();

		if (done) {
        	finishWithResult(null);
		} else {
			cancelWithError(null);
		}
	}
	/**
	 * Receives done and cancel results; without it no result Intent is built. onClick also ignores
	 * the clear button while it is null.
	 */
	ITransKeyActionListener actionListener;
	public void setTransKeyListener(ITransKeyActionListener listener)
	{
		actionListener = listener;
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx listener)
	{
		listenerEx = listener;
	}
	
	@Override
	public void onClick(View v) {
		//clearTextField
		if(actionListener != null && clearButton != null)
		{
			if(v.getId() == clearButton.getId())
			{
				if(toast != null)
				{
					toast.cancel();
				}
				handler.removeCallbacks(hideRunnable);
				
				ClearAllData();
				
				resumeCursor();
				
				updateHint();
				
				if(listenerEx != null)
					listenerEx.input(0x02);
			}
		}
	}
	/**
	 * Starts blank and is overwritten by applySettings with the title extra, which may be null;
	 * the alert code checks for both null and empty.
	 */
	String alertTitle = placeholder;
	/**
	 * Stores a block only for key codes of 0 or more and for space (-4). Each stored key adds one
	 * encrypted block to keyBytes, one character to dummyData and one view to the field. It
	 * returns false when the maximum length blocks the key or encryption fails.
	 */
	private boolean handleKeyInput(BalloonKeyView key) {

		if (key.keyCode >= 0 || key.keyCode == -4) {
			int index = 0;

			// At the limit the key is rejected. A toast appears only when maxLengthMessage is
			// non-empty, offset upward by a tenth of the device height.
			if (settings.maxLength <= settings.blockCount) {
				
				if (settings.maxLengthMessage == null) 
					return false;
				if (settings.maxLengthMessage.length() == 0)
					return false;

				if (toast != null)
					toast.setText(settings.maxLengthMessage);
				else
					toast = Toast.makeText(context, settings.maxLengthMessage,
							Toast.LENGTH_LONG);
				
				int xOffset = 0;
				
				int yOffset = 0 - keypadView.deviceProp.height / 10; 
				
				toast.setGravity(Gravity.CENTER_HORIZONTAL, xOffset,yOffset);
				toast.show();

				return false;
			}

			// block layout: keypad type + 1, key code + 1, then random filler
			byte[] enc = new byte[16];

			// Example: on keypad 5 the key with code 12 stores 6 and 13; restoreKeyImages
			// subtracts one from each to get back the type and column.
			enc[index++] = (byte) (keypadView.keypadType + 1);
			enc[index++] = (byte) (key.keyCode + 1);

			// Fills the 14 bytes after the header with random data, falling back to the default
			// SecureRandom when the named algorithm is missing.
			if (sameKeyEncrypt) {
				try {
	
					SecureRandom random = SecureRandom.getInstance(Utils.decodeString(""));
		
					byte[] rand = new byte[16 - 2];
					random.nextBytes(rand);
					System.arraycopy(rand, 0, enc, 2, rand.length);
		
				} catch (NoSuchAlgorithmException e) {
        			SecureRandom random = new SecureRandom();
        			byte[] rand = new byte[16-2];
        			random.nextBytes(rand);
        			System.arraycopy(rand, 0, enc, 2, rand.length);

					e.printStackTrace();
				}
			}

			// Space uses a fixed header, so restoreKeyImages reads it as row 5, column 36 whatever
			// keypad produced it.
			if (key.keyCode == -4) {
                enc[0] = 6;
                enc[1] = 37;
			}

			try {

				// The concatenation below sizes the buffer as 16 bytes per block, so each
				// encrypted block must stay 16 bytes long.
				enc = cipher.encryptData(enc, enc.length);
				
				
				// Grows the buffer by one block: with two blocks stored, the old 32 bytes are
				// copied and the new block fills bytes 32 to 47.
				if (settings.blockCount > 0) {
					
					byte[] dest = new byte[16 * (settings.blockCount+1)];
					System.arraycopy(settings.keyBytes, 0, dest, 0, settings.keyBytes.length);
					System.arraycopy(enc, 0, dest, settings.keyBytes.length, enc.length);
					settings.keyBytes = dest;
				} else {
					settings.keyBytes = enc;
				}
					
				settings.blockCount++;
			} catch (Exception e) {
				// An encryption failure delivers a done result carrying the error message, and the
				// key is not counted.
				finishWithResult(e.getMessage());
				if(Global.debug)
					Log.d(StringDecoder.decode(""), e.getStackTrace().toString());
				return false;
			}

			playClickSound(key);
			
			// Appended only after the block is stored, so dummyData length keeps matching
			// blockCount.
			char cc = randomChar(key.keyCode);
			settings.dummyData = settings.dummyData + cc;
			
			if (settings.inputType == 0
					|| settings.inputType == 2
					|| settings.inputType == 3
					|| settings.inputType == 4) {
				appendKeyImage(key);
			} else {
				appendCharView(key);
			}
		}
		
		// shift option: leave the shifted page after one key
		if (settings.useShiftOption && !shiftOn) {
			// Without shift lock, one key on a shifted page returns to its base page; for example,
			// typing on type 6 rebuilds type 5. It also runs for negative codes that store
			// nothing.
			if (keypadView.keypadType == 6) {
				showKeypadType(5);
			} else if (keypadView.keypadType == 8) {
				showKeypadType(7);
			}
		}
		
		return true;
	}
	
	/**
	 * Shows a text view for input types that do not use key images, with the same size reduction
	 * as appendMaskViews, keeping the cursor pair last.
	 */
	private void appendCharView(BalloonKeyView key)
	{
		
		if(settings.showCursor)
			removeSpacer(keyImageLayout);

		TextView v = new TextView(context){
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				
				scrollToEnd();
			}
		};
		v.setText("");
		v.setTextColor(Color.BLACK);
		
		float baseSize = (float) editText.getTextSize();
		if(settings.editCharReduceRate > 0)
		{
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, (baseSize * (100 - settings.editCharReduceRate) / 100F * keypadView.getScaleRate()));
		}
		else
		{
			v.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseSize);
		}

		LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		ll.rightMargin = (int) (3F * density);
		v.setLayoutParams(ll);
		keyImageLayout.addView(v);
		
		
		if(settings.showCursor)
			appendSpacer(keyImageLayout, context);
	
		
		if(!settings.idle)
		{
			handler.removeCallbacks(hideRunnable);
			if(settings.inputType != 4)
				handler.postDelayed(hideRunnable, (hideDelaySeconds * 1000));
		}
		
		
	}
	
	// adds a blinking cursor followed by an invisible image that keeps the line height
	private void appendSpacer(LinearLayout layout, Context context)
	{
		// removeSpacer finds the cursor and deletes it with the child right after it, so the
		// cursor and the invisible image must be added together and last.
		BlinkView cursor = new BlinkView(context);
		LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT);
		cursor.setLayoutParams(slp);
		
		layout.addView(cursor);
		
		int resi = this.context.getResources().getIdentifier(passwordImageName, Utils.decodeString(""), this.context.getPackageName());
		Drawable drawable = this.context.getResources().getDrawable(resi);
		ImageView imageView2 = new ImageView(context);
		imageView2.setImageDrawable(drawable);
		
		if(settings.editCharReduceRate > 0)
		{
			int dWid = (int) (drawable.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
			int dHei = (int) (drawable.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
			
			float eHei = editText.getHeight();
			
			if(dHei > eHei)
			{
				float scale = (float) ((eHei * 0.75)/dHei);
				dWid = (int) (scale*dWid);
				dHei = (int) (scale*dHei);
			}
			imageView2.setLayoutParams(new LinearLayout.LayoutParams(dWid, dHei));
		}
		
		
		// The image stays invisible but still takes space, so the field height does not collapse
		// when the input is empty.
		imageView2.setVisibility(View.INVISIBLE);
		layout.addView(imageView2);
	}
	
	public byte[] getSecureKey()
	{
		// Returns the cipher's current key, which putResultExtras also uses as the HMAC key.
		return cipher.getSecureKey();
	}
	
	public void setSecureKey(byte[] key)
	{
		// Replaces the key used for blocks encrypted from now on; blocks already in keyBytes are
		// not re-encrypted.
		cipher.setSecureKey(key);
	}	
	
	private void showKeypadType(int type)
	{
		// Rebuilds with the width chosen when the popup was shown, so layout switches keep the
		// same size.
		this.createKeypad(type, this.keypadWidth);
	}
	
	/**
	 * Swaps 5 with 6 and 7 with 8. With useShiftOption, a press on 6 first sets shiftOn and
	 * rebuilds 6 as locked; the next press clears it and goes to 5. So the sequence 5, shift,
	 * shift, shift ends on 5 unlocked after passing through 6 and a locked 6.
	 */
	private void toggleShiftPage()
	{
		switch(keypadView.keypadType)
		{
			case 5:
				showKeypadType(6);
				return;
			case 6:
				if(settings.useShiftOption)
				{
					if(!shiftOn)
					{
						shiftOn = true;
						showKeypadType(6);
						return;
					}
					shiftOn = false;
					showKeypadType(5);
					return;
				}
				showKeypadType(5);
				return;
			case 7:
				showKeypadType(8);
				return;
			case 8:
				if(settings.useShiftOption)
				{
					if(!shiftOn)
					{
						shiftOn = true;
						showKeypadType(8);
						return;
					}
					shiftOn = false;
					showKeypadType(7);
					return;
				}
				showKeypadType(7);
				break;
			default:
				break;
		}
	}
	
	// rebuilds the key images from the encrypted input blocks
	private void restoreKeyImages()
	{
		
		// Reusable 16-byte buffer, filled with one encrypted block per pass before decryption.
		byte[] temp = new byte[16];
		
		if(settings.blockCount > 0)
		{
			
			for(int counter = 0; counter < settings.blockCount; counter++)
			{
				
				ImageView imageView = null;
				Drawable drawable = null;
				int resi = 0;
				
				// For input types 2 and 3, every block but the last is drawn as a mask without
				// decryption; the last block, and every block for other types, is decrypted to
				// pick its key image.
				if((settings.inputType == 2 || settings.inputType == 3) && counter != settings.blockCount-1) {
					resi = context.getResources().getIdentifier(passwordImageName, StringDecoder.decode(""), context.getPackageName());
					drawable = context.getResources().getDrawable(resi);
				}
				else {
					System.arraycopy(settings.keyBytes, (counter * 16), temp, 0, 16);
	
					byte[] dec = cipher.decryptData(temp, temp.length);
	
					// Undoes the +1 offsets from handleKeyInput: the first byte becomes the keypad
					// type and the second the key column. Types outside 4 to 9 leave encCode at 0.
					int row = dec[0] - 1;
					int col = dec[1] - 1;
					int encCode = 0;
	
					switch (row) {
						case 4:
							encCode = KeypadViewPopover.charCodes4[col];
							break;
						case 5:
							encCode = KeypadViewPopover.charCodes5[col];
							break;
						case 6:
							encCode = KeypadViewPopover.charCodes6[col];
							break;
						case 7:
							encCode = KeypadViewPopover.charCodes7[col];
							break;
						case 8:
							encCode = KeypadViewPopover.charCodes8[col];
							break;
						case 9:
							encCode = KeypadViewPopover.charCodes9[col];
							break;
					}
					
					String capStr = "";
					
					char buff = (char) TransKeyCipher.DEC_WORD(encCode);
					// Chooses the image name by character class. Letters use their offset from 'a'
					// or 'A', so 'c' gives 2; digits use the column. For other characters, columns
					// 10 to 20 keep the column, and columns of 21 or more subtract 11, so column
					// 23 gives 12.
					if(Character.isLowerCase(buff)) {
						capStr = labelPrefixes[0] + (buff - 'a'); 
					} else if(Character.isUpperCase(buff)) {
						capStr = labelPrefixes[1] + (buff - 'A'); 
					} else if(Character.isDigit(buff)) {
						capStr = labelPrefixes[2] + col;
					} else if(Character.isSpace(buff)) {
						capStr = Utils.decodeString("");
					} else {
						if(col >= 10 && col < (10+11)) {
							capStr = labelPrefixes[2] + col;
						} else {
							int idx = col;
							if(col >= (10+11)) {
								idx = col - 11;
							}
							capStr = labelPrefixes[3] + idx;
						}
					}
					
					resi = context.getResources().getIdentifier(capStr, StringDecoder.decode(""), this.context.getPackageName());
					drawable = this.context.getResources().getDrawable(resi);	
				}
				
				imageView = new ImageView(this.context){
					@Override
					protected void onSizeChanged(int w, int h, int oldw, int oldh) {
						super.onSizeChanged(w, h, oldw, oldh);
						
						scrollToEnd();
					}
				};
				if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.CUPCAKE)
				{
					LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
					vlp.topMargin = 7;
					imageView.setLayoutParams(vlp);
				}
				
				// Unlike appendKeyImage and replaceLastImage, no height cap is applied here, so
				// restored images keep the full reduced size.
				if(settings.editCharReduceRate > 0)
				{
					int dWid = (int) (drawable.getIntrinsicWidth() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
					int dHei = (int) (drawable.getIntrinsicHeight() * (100 - settings.editCharReduceRate) / 100F * keypadView.getEditCharScaleRate());
					
					imageView.setLayoutParams(new LinearLayout.LayoutParams(dWid, dHei));
				}
				
				imageView.setImageDrawable(drawable);
				keyImageLayout.addView(imageView);
			}
		}
	}
	
	/**
	 * Removes the last displayed child and, if input exists, the last encrypted block and dummy
	 * character. The cursor pair is taken off first so the removed child is a key, then put back.
	 * On an empty field only the cursor is re-added.
	 */
	private void deleteLastChar()
	{

		if(settings.inputType == 0 
				|| settings.inputType == 2 
				|| settings.inputType == 3
				|| settings.inputType == 4) {
			handler.removeCallbacks(hideRunnable);
			
			if(settings.showCursor)
				removeSpacer(keyImageLayout);
			int cnt = keyImageLayout.getChildCount();

			if(cnt > 0)
			{
				keyImageLayout.removeViewAt(cnt - 1);
				if(settings.showCursor)
					appendSpacer(keyImageLayout, context);
				
				scrollToEnd();
			}
			else if(cnt == 0 && settings.showCursor)
			{
				appendSpacer(keyImageLayout, context);
			}
		}
		else {
			handler.removeCallbacks(hideRunnable);
			
			if(settings.showCursor)
				removeSpacer(keyImageLayout);
			int cnt = keyImageLayout.getChildCount();
			
			if(cnt > 0)
			{
				keyImageLayout.removeViewAt(cnt - 1);
				if(settings.showCursor)
					appendSpacer(keyImageLayout, context);
				
				scrollToEnd();
			}
			else if(cnt == 0 && settings.showCursor)
			{
				appendSpacer(keyImageLayout, context);
			}
		}
		
		if(settings.dummyData.length() > 0)
		{
			try {
				// Truncates to the first blockCount - 1 blocks; with three blocks, the first 32
				// bytes are kept and blockCount becomes 2. A single block resets the buffer to
				// null.
				if(settings.blockCount > 1) {

					byte[] newbuffer = new byte[(settings.blockCount - 1) * 16];
					System.arraycopy(settings.keyBytes, 0, newbuffer, 0, 
										(settings.blockCount - 1) * 16);
					settings.keyBytes = newbuffer;
					settings.blockCount--;
				} 
				else {
					settings.keyBytes = null;
					settings.blockCount = 0;
				}
			} catch (Exception e) {
				finishWithResult(e.getMessage());
				if(Global.debug)
					Log.d(Utils.decodeString(""),e.getStackTrace().toString());
				return;
			}
			
			settings.dummyData = settings.dummyData.substring(0, settings.dummyData.length() - 1);
		}
	}
	
	/**
	 * Fills the result Intent. With input, it writes the hex cipher data, an HMAC-prefixed copy, a
	 * padded copy, the dummy data, the key, the block count and a combined key-and-data string.
	 * With no input, it writes blank values and a count of 0.
	 */
	private void putResultExtras(Intent result)
	{
		if(settings.dummyData.length() > 0)
		{
			String cipherData = TransKeyCipher.asHexString(settings.keyBytes);
			result.putExtra("mTK_cipherData", cipherData);
			
			byte[] secureKey = this.cipher.getSecureKey();
			
			// HMAC is taken over the lowercase hex text with the current secure key, and its hex
			// is prefixed to the cipher data.
			byte[] hmacBytes = CryptoUtils.hmac(cipherData.toLowerCase(), secureKey, 16);
			String mac = TransKeyCipher.asHexString(hmacBytes);

			result.putExtra("mTK_cipherDataEx", mac + cipherData);

			// pad the cipher data with random blocks up to the maximum length
			byte[] randBlock = null;
			
			// Pads up to maxLength with random blocks whose header bytes are 0, unlike stored
			// blocks, whose first byte is the keypad type plus one. With maxLength 16 and 3
			// blocks, 13 blocks are added, each 32 hex characters when encrypted to 16 bytes.
			if(settings.blockCount > 0 && settings.blockCount < settings.maxLength)
			{
				int size = settings.maxLength - settings.blockCount;
				
				for(int counter = 0 ; counter < size ; counter++)
				{
					byte[] enc = new byte[16];
					
					enc[0] = 0x00;
					enc[1] = 0x00;

					try {
				
						SecureRandom random = SecureRandom.getInstance(StringDecoder.decode(""));
						
						byte[] rand = new byte[16 - 2];
						random.nextBytes(rand);
						System.arraycopy(rand, 0, enc, 2, rand.length);
						
					} catch (NoSuchAlgorithmException e) {
	        			SecureRandom random = new SecureRandom();
	        			byte[] rand = new byte[16-2];
	        			random.nextBytes(rand);
	        			System.arraycopy(rand, 0, enc, 2, rand.length);
						
						e.printStackTrace();
					}
					
					randBlock = cipher.encryptData(enc, 16);
					cipherData += Utils.byteArrayToHex(randBlock);
				}
			}
			
			// A second HMAC covers the padded text. When blockCount equals maxLength no padding is
			// added, and this extra equals the unpadded one.
			byte[] paddedHmacBytes = CryptoUtils.hmac(cipherData.toLowerCase(), secureKey, 16);
			mac = TransKeyCipher.asHexString(paddedHmacBytes);
			
			result.putExtra("mTK_cipherDataExPadding", mac + cipherData);
			
			result.putExtra("mTK_dummyData", settings.dummyData);
			result.putExtra("mTK_secureKey", cipher.getSecureKey());
			result.putExtra("mTK_dataLength", settings.blockCount);

			StringBuffer sb = new StringBuffer(Utils.decodeString(""));
			
			sb.append(TransKeyCipher.asHexString(cipher.getSecureKey()));
			sb.append(TransKeyCipher.asHexString(settings.keyBytes));
			result.putExtra("mTK_secureData", sb.toString());
			
			// When enabled, the device identifier is sent both alone and with an HMAC prefix
			// computed with the same key.
			if(settings.uniqueIdOption == 1)
			{
				String commonVal = getCommonValue();
				String md = TransKeyCipher.asHexString(CryptoUtils.hmac(commonVal.toLowerCase(), secureKey, 16));
				String commonData = md + commonVal;

				result.putExtra("", commonVal);
    			result.putExtra("", commonData);
			}	
		}
		else
		{
			result.putExtra("mTK_cipherData", "");
			result.putExtra("mTK_secureKey", cipher.getSecureKey());
			result.putExtra("mTK_dummyData", "");
			result.putExtra("mTK_dataLength", 0);
			result.putExtra("mTK_secureData", placeholder);
			result.putExtra("mTK_cipherDataEx", placeholder);
			
			if(settings.uniqueIdOption == 1)
			{
				byte[] secureKey = cipher.getSecureKey();
				String commonVal = getCommonValue();
				String md = TransKeyCipher.asHexString(CryptoUtils.hmac(commonVal.toLowerCase(), secureKey, 16));
				String commonData = md + commonVal;

				result.putExtra("", commonVal);
    			result.putExtra("", commonData);
			}
		}
	}
	
	/**
	 * Re-shows the keypad after a layout change using the stored keypadType and animStyle, without
	 * clearing input. A missing key is regenerated first. A width of 0 means 90% of the screen
	 * width in dp, capped at 700 dp, or 200 dp for type 4.
	 */
	public void changeOrientation(View pView, int x, int width)
	{
		
		WindowManager wm = (WindowManager) context.getSystemService(StringDecoder.decode(""));
		
        int dw = wm.getDefaultDisplay().getWidth();
        int dh = wm.getDefaultDisplay().getHeight();
        if(Global.debug)
        	Log.d(Utils.decodeString(""), StringDecoder.decode("") + dw + Utils.decodeString("") + dh);
    	
    	
		byte[] secureKey = cipher.getSecureKey();
		if (secureKey == null || secureKey.length == 0) {
			cipher.generateSecureKey();
		} 


		if(keypadView != null)
			keypadView.setVisibility(View.VISIBLE);
		
		
		Display display = ((WindowManager)context.getSystemService(StringDecoder.decode(""))).getDefaultDisplay();
		this.keypadWidth = width;
		int maxWidth = keypadMaxWidth;
		if(keypadType == 4)
			maxWidth = keypadMaxHeight;
		
		if(this.keypadWidth == 0)
		{
			// 90% of the screen width in dp, capped at the maximum
			float targetWidth = (int)(Utils.convertPixelsToDp(display.getWidth(), context) * 0.9F);
			
	    	if(targetWidth > maxWidth)
				targetWidth = maxWidth;
			
			this.keypadWidth = (int)Utils.convertDpToPixel(targetWidth, context);
		}
		

		createKeypad(keypadType, keypadWidth);
		resumeCursor();
		updateHint();
		if(animStyle >= 1 && animStyle <= 5)
			quickAction.setAnimStyle(animStyle);
		
		// An unsupported keypad clears the input and returns before the popup is shown, so
		// finished keeps its earlier value.
		if(keypadView.isSupported() == false)
		{
			ClearAllData();
			return;
		}
		int resi = resources.getIdentifier(Utils.decodeString(""), StringDecoder.decode(""), context.getPackageName());
    	TextView txtTitle = (TextView) quickAction.getRootView().findViewById(resi);
    	txtTitle.setText(settings.nameText);
    	
		quickAction.show(pView, x, keypadWidth);
		
		// Reset only after showing, so a later dismissal from outside is reported as a cancel.
		finished = false;
	}
	
	/**
	 * Alerts that input is below minLength. A non-empty minLengthMessage replaces the default text
	 * built from minLength, and a non-empty alertTitle becomes the title; otherwise the text
	 * itself is the title.
	 */
	private void showMaxLengthAlert()
	{
		String temp = settings.minLength + Utils.decodeString("");
		
		if(settings.minLengthMessage != null)
		{
			if(settings.minLengthMessage.length() > 0)
				temp = settings.minLengthMessage;
		}
		
		if(alertTitle!=null){
			if(alertTitle.length()>0){
				new AlertDialog.Builder(context)
		        .setTitle(alertTitle)
		        .setMessage(temp)
		        .setPositiveButton(StringDecoder.decode(""),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        })
		        .show();				
			}
			else{
				new AlertDialog.Builder(context)
		        .setTitle(temp)
		        .setPositiveButton(Utils.decodeString(""),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        })
		        .show();				

			}	
			            
		}
		else{
				new AlertDialog.Builder(context)
		        .setTitle(temp)
		        .setPositiveButton(Utils.decodeString(""),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		            }
		        })
		        .show();				

		}	

	}
	
	/**
	 * Shows the hint and hides the clear button (INVISIBLE keeps its space) on empty input, and
	 * shows the button otherwise. The space-key update is skipped only when blockCount exceeds
	 * maxLength.
	 */
	private void updateHint()
	{
		if(settings.blockCount == 0){
			if(editText!=null)
			editText.setHint(settings.hint);
			
			
			if(clearButton != null && clearButtonVisible)
				clearButton.setVisibility(View.INVISIBLE);
			}
		else{
			if(editText!=null)
				editText.setHint(placeholder);
			
			if(clearButton != null && clearButtonVisible)
				clearButton.setVisibility(View.VISIBLE);
		}

		if(settings.maxLength < settings.blockCount)
			return;
		
		updateSpaceKey();
	}
	
	/**
	 * Shows the popup under pView at offset x. It ensures a key exists, optionally clears input,
	 * stores the type and animation, and picks a width. A width of 0 means 90% of the screen width
	 * in dp, capped at twice the pane dimension resource for the layout.
	 */
	public void showKeypad(int keypadDimension, int width, View pView, int x, int animStyle, boolean clear)
	{
		byte[] secureKey = cipher.getSecureKey();
		if (secureKey == null || secureKey.length == 0) {
			cipher.generateSecureKey();
		} 
		
		if(keypadView != null)
			keypadView.setVisibility(View.VISIBLE);
		
		if(clear)
			ClearAllData();
		
		this.keypadType = keypadDimension;
		this.animStyle = animStyle;
		
		Display display = ((WindowManager)context.getSystemService(StringDecoder.decode(""))).getDefaultDisplay();
		this.keypadWidth = width;
		int maxWidth = (int) context.getResources().getDimension(R.dimen.ks_keypad_pane_5_width) * 2;
		if(keypadDimension == 4)
			maxWidth = (int) context.getResources().getDimension(R.dimen.ks_keypad_pane_4_width) * 2;
		
		if(this.keypadWidth == 0)
		{
			// 90% of the screen width in dp, capped at the maximum
			float targetWidth = (int)(Utils.convertPixelsToDp(display.getWidth(), context) * 0.9F);
			
			if(targetWidth > maxWidth)
				targetWidth = maxWidth;
			
			this.keypadWidth = (int)Utils.convertDpToPixel(targetWidth, context);
			
		}
		

		createKeypad(keypadDimension, keypadWidth);
		resumeCursor();
		updateHint();
		if(animStyle >= 1 && animStyle <= 5)
			quickAction.setAnimStyle(animStyle);
		
		// An unsupported keypad clears the input and returns before the title is set or the popup
		// is shown.
		if(keypadView.isSupported() == false)
		{
			ClearAllData();
			return;
		}
		
		int resi = resources.getIdentifier(Utils.decodeString(""), StringDecoder.decode(""), context.getPackageName());
    	TextView txtTitle = (TextView) quickAction.getRootView().findViewById(resi);
    	
    	// With hideInputLabel the title still gets its text but is set to GONE; a missing title
    	// view is skipped.
    	if(hideInputLabel)
    	{
    		if(txtTitle != null)
    		{
	    		txtTitle.setText(settings.nameText);
	    		txtTitle.setVisibility(View.GONE);
    		}
    	}
    	else
    	{
    		if(txtTitle != null)
    			txtTitle.setText(settings.nameText);
    	}
    	
		quickAction.show(pView, x, keypadWidth);
		
		finished = false;
	}
	
	// disables the space key once the maximum length is reached
	private void updateSpaceKey()
	{
		// Example: with maxLength 8, the eighth key makes space unclickable, and a delete back to
		// 7 makes it clickable again because onKey calls updateHint after every delete. The type 4
		// keypad keeps space clickable.
		if(keypadView != null && settings != null)
		{
			if((keypadView.keypadType != 4 && settings.maxLength == settings.blockCount))
			{
				BalloonKeyView hKey = keypadView.getSpaceKey();
				if(hKey != null)
				{
					hKey.setClickable(false);
				}
			} else {
				BalloonKeyView hKey = keypadView.getSpaceKey();
				if(hKey != null)
				{
					hKey.setClickable(true);
				}
			}
			
		}
	}
	
	/**
	 * Parses two hex digits per byte, high nibble first; "0aff" gives 0x0a and 0xff.
	 */
	public byte[] toByteArray(String hex)  {
    		final int len = hex.length();
    		final byte[] buf = new byte[len/2];
    		for (int i=0 ;  i<len; ) {
    			buf[i/2]=(byte)((Character.digit(hex.charAt(i++),16)<<4)
    					+Character.digit(hex.charAt(i++),16));
    			}
    		return buf;
	}
	
	/**
	 * The context must be an Activity, since views are looked up by id in it. The views are bound
	 * before applySettings, which needs them. With preventCapture on API 14 and later, FLAG_SECURE
	 * blocks screenshots of the window.
	 */
	public void init(final Intent intent, int editTextId, int viewId, int layoutId, int clearBtnId, int closeLabelId)
	{
		editText = (EditText) ((Activity) context).findViewById(editTextId);

		keyImageLayout = (LinearLayout) ((Activity) context).findViewById(layoutId);
		
		scrollView = (HorizontalScrollView) ((Activity) context).findViewById(viewId);
		clearButton =  (ImageButton) ((Activity) context).findViewById(clearBtnId);
		
		applySettings(intent);
		if(preventCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
		{
			Window window = ((Activity) context).getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	/**
	 * Same as the id-based init, but takes the views directly; the Activity cast happens only when
	 * preventCapture applies.
	 */
	public void init(final Intent intent, EditText editText, HorizontalScrollView scrollView, LinearLayout keyImageLayout, ImageButton clearButton)
	{
		this.editText = editText;
		this.keyImageLayout = keyImageLayout;
		
		this.scrollView = scrollView;
		this.clearButton = clearButton;
		
		
		applySettings(intent);

		if (preventCapture && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Window window = ((Activity) context).getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}
	
	/**
	 * Hides the old keypad, builds a new KeypadViewPopover for the type, and makes it the only
	 * item in the QuickAction. Types 4 and 5 also publish their keypadBuffer in
	 * settings.buffers[0]. Only non-4 types update visibility and currentKeypadType here.
	 */
	private void createKeypad(int keypadDimension, int width)
	{
		Utils.setReArrangeKeypad(context, reArrangeKeypad);
		
		if(keypadView != null) {
			keypadView.setVisibility(View.INVISIBLE);
		}

		if(keypadDimension == 4)
		{
			keypadView = new KeypadViewPopover(this.context, 4, 2, settings.blockCount, settings.sequentialKey, width, settings.playResButtonSound, settings.buttonEventListenerType, settings.keypadTopMargin,
		    		settings.keypadHighestTopMargin,
		    		settings.useTalkBack,  settings.supportSpeakPassword, settings.language);
			keypadView.setKeypadActionListener(this);
			settings.buffers[0] = keypadView.keypadBuffer;
		}
		else
		{
		    if(keypadDimension == 5)
		    {   	
				keypadView = new KeypadViewPopover(this.context, 5, 5,
						settings.blockCount, settings.sequentialKey, keypadMargin,
						settings.keypadTopMargin, settings.keypadHighestTopMargin, settings.disableSymbol,
						width, settings.playResButtonSound, settings.buttonEventListenerType,
						settings.useTalkBack, settings.supportSpeakPassword, 
						shiftOn, settings.language);
				keypadView.setKeypadActionListener(this);
				settings.buffers[0] = keypadView.keypadBuffer;
		    }
		    else if(keypadDimension == 6)
			{
				keypadView = new KeypadViewPopover(this.context, 6, 5, 
						settings.blockCount, settings.sequentialKey, keypadMargin,
						settings.keypadTopMargin, settings.keypadHighestTopMargin, settings.disableSymbol, 
						width, settings.playResButtonSound, settings.buttonEventListenerType, 
						settings.useTalkBack, settings.supportSpeakPassword, 
						shiftOn, settings.language);
				keypadView.setKeypadActionListener(this);
			}
			else if(keypadDimension == 7)
			{
				keypadView = new KeypadViewPopover(this.context, 7, 5,
						settings.blockCount, settings.sequentialKey, keypadMargin,
						settings.keypadTopMargin, settings.keypadHighestTopMargin, settings.disableSymbol,
						width, settings.playResButtonSound, settings.buttonEventListenerType,
						settings.useTalkBack, settings.supportSpeakPassword, 
						shiftOn, settings.language);
				keypadView.setKeypadActionListener(this);
			}
			else if(keypadDimension == 8)
			{
				keypadView = new KeypadViewPopover(this.context, 8, 5, 
						settings.blockCount, settings.sequentialKey, keypadMargin,
						settings.keypadTopMargin, settings.keypadHighestTopMargin, settings.disableSymbol, 
						width, settings.playResButtonSound, settings.buttonEventListenerType, 
						settings.useTalkBack, settings.supportSpeakPassword, 
						shiftOn, settings.language);
				keypadView.setKeypadActionListener(this);
			}
			else if(keypadDimension == 9)
			{
				keypadView = new KeypadViewPopover(this.context, 9, 5,
						settings.blockCount, settings.sequentialKey, keypadMargin,
						settings.keypadTopMargin, settings.keypadHighestTopMargin, settings.disableSymbol,
						width, settings.playResButtonSound, settings.buttonEventListenerType,
						settings.useTalkBack, settings.supportSpeakPassword, 
						shiftOn, settings.language);
				keypadView.setKeypadActionListener(this);
			}
			
			keypadView.setVisibility(View.VISIBLE);
	        settings.currentKeypadType = keypadView.keypadType;         
		}
		
		quickAction.removeAllActionItem();
		quickAction.addActionItem(keypadView);
	}
	
	public void pauseCursor()
	{
		// Counterpart of resumeCursor; removes the cursor pair if one is present.
		if(settings.showCursor)
			removeSpacer(keyImageLayout);
	}
	// removes the blinking cursor and the view after it; returns whether one was found
	private boolean removeSpacer(LinearLayout layout)
	{
		boolean re = false;
		
		int cnt = layout.getChildCount();
		
		// Stops at the first cursor found, so later indices are not read after the removals shift
		// them; getChildAt returns null past the last child, so a trailing cursor is removed
		// alone.
		for(int counter = 0; counter < cnt; counter++)
		{
			View view = layout.getChildAt(counter);
			View view2 = layout.getChildAt(counter + 1);
			if( view instanceof BlinkView)
			{
				layout.removeView(view);
				if(view2 != null)
					layout.removeView(view2);
				re = true;
				break;
			}
		}
		
		return re;
	}
	/**
	 * Masks the last image before reporting so the field does not keep a plain key after done. The
	 * done result carries error extras only for a non-empty message, as on the encryption-failure
	 * path.
	 */
	private void finishWithResult(String messageString)
	{
		if(settings.showCursor)
			removeSpacer(keyImageLayout);
		
		replaceLastImage();
		handler.removeCallbacks(hideRunnable);
		if(actionListener != null)
		{
			
			Intent result = new Intent();
			
			if(messageString != null && messageString.length() > 0)
			{
				result.putExtra("mTK_error", 0);
				result.putExtra("mTK_errorMessage", messageString);
			}
			
			putResultExtras(result);
			actionListener.done(result);
		}
	}
	
}
