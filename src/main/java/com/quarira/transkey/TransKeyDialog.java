/*
 * Shows an on-screen keypad inside a dialog and keeps what is typed only as encrypted 16-byte
 * blocks in InputState.data, plus one random character per entry in dummyData. The input row shows
 * per-key images, masking images or blank views, depending on inputType. init reads the Intent
 * into InputState and the cipher, then showKeypad stores the layout type and size and calls
 * show(). onCreate then binds the views, and onStart builds the KeypadViewDialog into the keypad
 * container. Each press reaches onKey, which switches layout, deletes, completes, cancels or
 * appends a block through handleKeyInput. finishInput packs the ciphertext, its HMAC-prefixed
 * forms and the key into an Intent for ITransKeyActionListener.done, and init must come before
 * show because onCreate and onStart read inputState and cipher.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.keys.PbkdfHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class TransKeyDialog extends Dialog
implements View.OnClickListener, IKeypadActionListener {
    private static final String TAG = "TransKeyCtrl";
    /**
     * Settings from the Intent and the typed data live here; readIntentExtras creates it, so every
     * method that touches it depends on init having run.
     */
    private InputState inputState;
    /**
     * Drawable-name prefixes chosen by character class in showDummyImages: index 0 for lower case,
     * 1 for upper case, 2 for digits and symbol codes 10 to 20, and 3 for the remaining symbols.
     */
    static String keyNamePrefixes[] = {
            StringCrypt.decrypt(""),
            Utils.decrypt(""),
            StringCrypt.decrypt(""),
            Utils.decrypt(""),
            StringCrypt.decrypt("")};
    /**
     * Built in readIntentExtras from the requested algorithm name; it encrypts each key block,
     * decrypts blocks for redisplay, and its key is returned with the result.
     */
    private TransKeyCipher cipher;

    /**
     * Replaced by a new instance on each showKeypadView call for types 4 to 9; the old instance is
     * hidden and then removed from keypadContainer.
     */
    private KeypadViewDialog keypadView;
    /**
     * Created by initSound only when resource sounds are requested; it is released and recreated
     * if initSound runs again.
     */
    private SoundPool soundPool;
    /**
     * Stays 0 when the sound resource is not found, and playKeySound treats 0 as nothing to play.
     */
    private int soundId;
    /**
     * Created with no looper argument, so it posts hideCursorTask to the thread that constructed
     * the dialog.
     */
    private Handler handler = new Handler();

    /**
     * Row of one view per entry; when showCursor is on it also holds the cursor pair, a BlinkView
     * immediately followed by an invisible masking image.
     */
    private LinearLayout charContainer;
    private HorizontalScrollView scrollView;
    /**
     * Drawable name used for masked characters and for the invisible spacer that follows the
     * cursor.
     */
    static String inputDrawableName = "transkey_input_password";
    int state;
    int keypadType;
    boolean useClearButton;
    /**
     * Kept so repeated max-length warnings reuse one toast and change its text instead of queuing
     * new ones.
     */
    Toast toast;
    private int keypadHeight;
    private final String emptyString = "";
    /**
     * Passed to Utils.setReArrangeKeypad before every keypad build and by setReArrangeKeapad.
     */
    boolean reArrangeKeypad;
    boolean preventCapture;
    int margin;
    /**
     * Shift lock for layouts 6 and 8: while it is false, handleKeyInput returns to layout 5 or 7
     * after one key; while it is true, the upper layout stays.
     */
    boolean shiftState;
    String lastText;
    /**
     * The value is in seconds and is multiplied by 1000 for postDelayed, so the default 2 masks
     * the newest character after 2000 ms.
     */
    int hideTimerDelay;    //second


    Resources resources;
    private Context context;
    private FrameLayout keypadContainer;
    private EditText inputField;
    private float density;

    /**
     * Receives done or cancel with the result Intent; the clear button does nothing unless this is
     * set.
     */
    ITransKeyActionListener actionListener;
    /**
     * Told what changed through input codes: 0 after a character is stored, 1 after a delete key,
     * and 2 after the clear button.
     */
    ITransKeyActionListenerEx actionListenerEx;
    /**
     * Its onViewCreated runs at the end of onCreate, so it has to be registered before the first
     * show.
     */
    DialogListener dialogListener;
    String tag;
    String label;

    private boolean cancelButtonEnabled;
    private View cancelButton;
    private boolean completeButtonEnabled;
    private View completeButton;
    private final int defaultKeypadWidth = 600;
    private final int smallKeypadWidth = 300;
    /**
     * Requested keypad width from the Intent; showKeypad(int, int) clamps it to 200..400 for type
     * 4 and 500..1000 for the other types.
     */
    private int keypadWidth = 0;
    /**
     * When true, bytes 2 to 15 of each plaintext block are random, so two presses of the same key
     * yield different blocks; when false, those bytes stay zero.
     */
    boolean sameKeyEncrypt;
    /**
     * Optional password bytes from the Intent; with cryptType 1, readIntentExtras tries to derive
     * the cipher key from them through generateKey.
     */
    byte[] extraKey;

    /**
     * Posted after a key when immediateUpdate is off; when it runs it swaps the newest character
     * view for the masking image.
     */
    private Runnable hideCursorTask = new Runnable() {
        @Override
        public void run() {
            updateLastCharImage();
        }
    };

    /**
     * Callback from the keypad when a balloon pop-up is drawn; it only writes a debug log when
     * Global.debug is set.
     */
    @Override
    public void onDrawPopup(BalloonKeyView key){
        if (Global.debug)
            Log.d(TAG, StringCrypt.decrypt(""));
    }

    /**
     * Sets defaults only; inputState and cipher stay null until init reads the Intent.
     */
    public TransKeyDialog(final Context context) {
        super(context);
        inputState = null;
        state = 0;
        margin = 0;
        toast = null;
        clearButton = null;
        dismissing = false;
        keypadHeight = 0;
        shiftState = false;
        useClearButton = true;
        preventCapture = false;
        hideTimerDelay = 2;
        reArrangeKeypad = true;
        cancelButton = null;
        cancelButtonEnabled = false;
        completeButton = null;
        completeButtonEnabled = false;
        sameKeyEncrypt = false;
        extraKey = null;
        this.context = context;
        resources = this.context.getResources();
        // scaledDensity includes the user's font scale, so the 3-unit gaps and the margins
        // converted in readIntentExtras grow with that setting.
        density = this.context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Must be set before the first show, because onCreate calls onViewCreated once on it.
     */
    public void setTransKeyDialogListener(DialogListener dialogListener){
        this.dialogListener = dialogListener;
    }

    /**
     * Set just before each dismiss on the complete, cancel and back paths; cancelInput wipes the
     * data only while it is true, and showKeypad clears it.
     */
    private boolean dismissing;
    ImageButton clearButton;

    /**
     * Builds a new keypad view for the requested layout and makes it the only child of
     * keypadContainer. Type 4 uses a constructor without margin, symbol or shift arguments. Types
     * 5 to 9 also pass the margin, disableSymbol and the current shiftState. For any other value
     * the existing view is kept and shown again.
     */
    private void showKeypadView(int keypadType, int height){
        Utils.setReArrangeKeypad(context, this.reArrangeKeypad);

        // Hides the view being replaced so it is not visible while the container is rebuilt.
        if (keypadView != null){
            keypadView.setVisibility(View.INVISIBLE);
        }
        // The type-4 path records its root view in keypadViews[0] but does not update
        // inputState.currentKeypad, because it skips the code at the end of the else branch.
        if (keypadType == 4){
            this.keypadView = new KeypadViewDialog(this.context, 4, 2,
                    inputState.entryCount, inputState.sequentialKey, height,
                    inputState.playResButtonSound, inputState.buttonEventListenerType,
                    inputState.keypadTopMargin, inputState.keypadHighestTopMargin,
                    inputState.useTalkBack, inputState.supportSpeakPassword, inputState.language);
            this.keypadView.setKeypadActionListener(this);
            inputState.keypadViews[0] = keypadView.rootView;
        }
        else {
            // Types 5 and 6 to 9 differ only in the type passed; only type 5 also records its root
            // view in keypadViews[0].
            if (keypadType == 5){
                this.keypadView = new KeypadViewDialog(this.context, 5, 5,
                        inputState.entryCount, inputState.sequentialKey, this.margin,
                        inputState.keypadTopMargin, inputState.keypadHighestTopMargin, inputState.disableSymbol, height,
                        inputState.playResButtonSound, inputState.buttonEventListenerType,
                        inputState.useTalkBack, inputState.supportSpeakPassword, this.shiftState, inputState.language);
                this.keypadView.setKeypadActionListener(this);
                inputState.keypadViews[0] = keypadView.rootView;
            }
            else if (keypadType == 6){
                this.keypadView = new KeypadViewDialog(this.context, 6, 5,
                        inputState.entryCount, inputState.sequentialKey, this.margin,
                        inputState.keypadTopMargin, inputState.keypadHighestTopMargin, inputState.disableSymbol, height,
                        inputState.playResButtonSound, inputState.buttonEventListenerType,
                        inputState.useTalkBack, inputState.supportSpeakPassword, this.shiftState, inputState.language);
                this.keypadView.setKeypadActionListener(this);
            }
            else if (keypadType == 7){
                this.keypadView = new KeypadViewDialog(this.context, 7, 5,
                        inputState.entryCount, inputState.sequentialKey, this.margin,
                        inputState.keypadTopMargin, inputState.keypadHighestTopMargin, inputState.disableSymbol, height,
                        inputState.playResButtonSound, inputState.buttonEventListenerType,
                        inputState.useTalkBack, inputState.supportSpeakPassword, this.shiftState, inputState.language);
                this.keypadView.setKeypadActionListener(this);
            }
            else if (keypadType == 8){
                this.keypadView = new KeypadViewDialog(this.context, 8, 5,
                        inputState.entryCount, inputState.sequentialKey, this.margin,
                        inputState.keypadTopMargin, inputState.keypadHighestTopMargin, inputState.disableSymbol, height,
                        inputState.playResButtonSound, inputState.buttonEventListenerType,
                        inputState.useTalkBack, inputState.supportSpeakPassword, this.shiftState, inputState.language);
                this.keypadView.setKeypadActionListener(this);
            }
            else if (keypadType == 9){
                this.keypadView = new KeypadViewDialog(this.context, 9, 5,
                        inputState.entryCount, inputState.sequentialKey, this.margin,
                        inputState.keypadTopMargin, inputState.keypadHighestTopMargin, inputState.disableSymbol, height,
                        inputState.playResButtonSound, inputState.buttonEventListenerType,
                        inputState.useTalkBack, inputState.supportSpeakPassword, this.shiftState, inputState.language);
                this.keypadView.setKeypadActionListener(this);
            }
            // Reached for every type except 4, so currentKeypad follows layout switches among 5 to
            // 9.
            this.keypadView.setVisibility(View.VISIBLE);
            inputState.currentKeypad = keypadView.keypadType;
        }
        // keypadContainer is bound in onCreate; before that the view is built but not attached to
        // anything.
        if (this.keypadContainer != null){
            this.keypadContainer.removeAllViews();
            this.keypadContainer.addView(keypadView);
        }
    }

    /**
     * Recreates one blank TextView per character in dummyData, sized like those from addKeyView,
     * and then appends the cursor. restoreState and readIntentExtras call this for inputType 1,
     * and showDummyImages handles the other types.
     */
    private void addDummyViews(){
        if (inputState.dummyData.length() > 0){
            for (int i = 0; i < inputState.dummyData.length(); i++){
                TextView tv = new TextView(context){
                    @Override
                    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                        super.onSizeChanged(w, h, oldw, oldh);
                        scrollToEnd();
                    }
                };
                tv.setText(emptyString);
                tv.setTextColor(Color.BLACK);
                float textSize = this.inputField.getTextSize();
                // With a 30 px field and editCharReduceRate 40, the size becomes 30 * 60 / 100 =
                // 18 px, which is then multiplied by the keypad's getScaleRate.
                if (inputState.editCharReduceRate > 0){
                    textSize = textSize * (100 - inputState.editCharReduceRate) / 100;
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * keypadView.getScaleRate());
                }
                else{
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
                LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                // Three scaled units between character views, for example 6 px at a scaled density
                // of 2.
                tvParam.rightMargin = (int) (3 * this.density);
                tv.setLayoutParams(tvParam);
                this.charContainer.addView(tv);
            }
            if (this.inputState.showCursor)
                addCursor(this.charContainer, this.context);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, or Android throws when the window
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int keypadviewId = 0;
        if (keypadType == 4)
            keypadviewId = resources.getIdentifier(StringCrypt.decrypt(""),
                    Utils.decrypt(""),
                    context.getPackageName());
        else
            keypadviewId = resources.getIdentifier(StringCrypt.decrypt(""),
                    Utils.decrypt(""),
                    context.getPackageName());
        setContentView(keypadviewId);

        // Views and drawables are looked up by name at runtime through getIdentifier, so a name
        // missing from the host app yields id 0.
        int resId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        int parentResId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        View rootView = findViewById(parentResId);
        rootView.setBackgroundResource(resId);

        // bindViews must come before restoreState, because restoreState clears and refills
        // charContainer and inputField.
        bindViews();
        restoreState();
        // Generates a key only when none is held, so a key taken from the Intent or from
        // setSecureKey is kept.
        byte[] key = this.cipher.getSecureKey();
        if (key == null || key.length == 0)
            this.cipher.generateSecureKey();

        int cancelBtnId = resources.getIdentifier(StringCrypt.decrypt(""),
                Utils.decrypt(""), context.getPackageName());
        this.cancelButton = findViewById(cancelBtnId);
        // INVISIBLE keeps the button's space in the layout; the click listener is attached either
        // way, but a disabled button does not fire it.
        if (this.cancelButton != null) {
            this.cancelButton.setEnabled(this.cancelButtonEnabled);
            if (!this.cancelButtonEnabled){
                this.cancelButton.setVisibility(View.INVISIBLE);
            }
            else
                this.cancelButton.setVisibility(View.VISIBLE);
            this.cancelButton.setOnClickListener(this.cancelClickListener);
        }
        int completeBtnId = resources.getIdentifier(StringCrypt.decrypt(""),
                Utils.decrypt(""), context.getPackageName());
        this.completeButton = findViewById(completeBtnId);
        if (this.completeButton != null) {
            this.completeButton.setEnabled(this.completeButtonEnabled);
            if (!this.completeButtonEnabled){
                this.completeButton.setVisibility(View.INVISIBLE);
            }
            else
                this.completeButton.setVisibility(View.VISIBLE);
            this.completeButton.setOnClickListener(this.completeClickListener);
        }
        // With both buttons off, the whole area that holds them is removed from the layout with
        // GONE.
        if (!this.completeButtonEnabled && !this.cancelButtonEnabled){
            int serviceAreaId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
            RelativeLayout serviceArea = (RelativeLayout)findViewById(serviceAreaId);
            if (serviceArea != null)
                serviceArea.setVisibility(View.GONE);
        }

        // button backgrounds per keypad language
        switch (inputState.language){
        // Values 1 to 7 each pick their own pair of backgrounds; any other language, including the
        // default 0, keeps the backgrounds set in the layout.
        case 1:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        case 2:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        case 3:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        case 4:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        case 5:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        case 6:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        case 7:
            if (this.completeButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.completeButton.setBackgroundResource(resId);
            }
            if (this.cancelButton != null){
                resId = resources.getIdentifier(StringCrypt.decrypt(""),
                        Utils.decrypt(""), context.getPackageName());
                this.cancelButton.setBackgroundResource(resId);
            }
            break;
        }

        // Hands the looked-up view to the dialog listener once the layout and buttons are ready.
        resId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        if (this.dialogListener != null)
            this.dialogListener.onViewCreated(this, findViewById(resId));
    }

    /**
     * Returns the cipher's current key; this is the same key that putResultExtras writes to
     * mTK_secureKey.
     */
    public byte[] getSecureKey() {
        return this.cipher.getSecureKey();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Stops cursor and timer work and hides the clear button, then tells the action listener the
     * input was cancelled.
     */
    private void cancelInput(String message){
        if (this.inputState.showCursor)
            removeCursor(this.charContainer);
        this.handler.removeCallbacks(this.hideCursorTask);
        if (this.clearButton != null && useClearButton)
            this.clearButton.setVisibility(View.INVISIBLE);
        if (this.actionListener != null) {
            Intent intent = new Intent();
            // mTK_error and mTK_errorMessage are added only for a non-empty message; a plain
            // cancel sends an Intent without extras.
            if (message != null && message.length() > 0){
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", message);
            }
            this.actionListener.cancel(intent);
        }
        // Only a cancel that comes with a dismissal wipes the blocks, the count and the dummy
        // characters.
        if (dismissing)
            ClearAllData();
    }

    /**
     * Counts stored blocks; this equals dummyData's length because both grow and shrink together.
     */
    public int getInputLength(){
        return this.inputState.entryCount;
    }

    /**
     * For inputType 2, 3 and 4, replaces the last character view with the masking image. It lifts
     * the cursor first so that the last child is a character and not the cursor pair. It runs from
     * the hide timer, before each new key image, and on finish. Types 0 and 1 return at once, so
     * their views are never swapped here.
     */
    private void updateLastCharImage() {
        ImageView imgView;
        Drawable image = null;
        int count;
        boolean cursorRemoved = false;

        if (this.inputState.inputType != 2 &&
                this.inputState.inputType != 3 &&
                this.inputState.inputType != 4)
            return;

        // Remembers whether a cursor was taken out so it is put back only in that case.
        if (this.inputState.showCursor){
            cursorRemoved = removeCursor(this.charContainer);
        }

        // On an empty row nothing is swapped, and the cursor removed above is not restored by this
        // method.
        count = this.charContainer.getChildCount();
        if (count > 0) {
            if (this.inputState.inputType == 4){
                if (count >= 1) {
                    this.charContainer.removeViewAt(count - 1);
                }
            }
            else{
                this.charContainer.removeViewAt(count - 1);
            }

            int resId = this.context.getResources().getIdentifier(
                    this.inputDrawableName,
                    Utils.decrypt(""),
                    context.getPackageName());
            image = this.context.getResources().getDrawable(resId);
            imgView = new ImageView(this.context){
                @Override
                protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                    super.onSizeChanged(w, h, oldw, oldh);
                    scrollToEnd();
                }
            };
            if (inputState.editCharReduceRate > 0){
                int converted_width;
                int converted_height;

                // Example: a 40 x 40 image with rate 40 and an edit-character scale rate of 1.0
                // gives 40 * 60 / 100 = 24 px on each side.
                converted_width = (int)((float)image.getIntrinsicWidth() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
                converted_height = (int)((float)image.getIntrinsicHeight() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
                float h = (float)this.inputField.getHeight();
                // If 24 px exceeds a 20 px field, scaleRate = 20 * 0.75 / 24 = 0.625, and the int
                // compound assignments truncate 24 * 0.625 to 15 px on each side.
                if (converted_height > h){
                    float scaleRate = (float)(h * 0.75 / converted_height);
                    converted_width *= scaleRate;
                    converted_height *= scaleRate;
                }
                imgView.setLayoutParams(new LinearLayout.LayoutParams(
                        converted_width,
                        converted_height));
            }
            // On platform levels 3 and below, these wrap-content params with a 7 px top margin
            // replace any size set just above.
            if (Build.VERSION.SDK_INT <= 3){
                LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                ivLayout.topMargin = 7;
                imgView.setLayoutParams(ivLayout);
            }
            imgView.setImageDrawable(image);
            // Type 4 re-inserts the image at the index it removed, so later children keep their
            // order.
            if (this.inputState.inputType == 4){
                if (count >= 1)
                    this.charContainer.addView(imgView, count - 1);
            }
            else{
                this.charContainer.addView(imgView);
            }
            // The cursor goes back at the end of the row, after the new masked image.
            if (this.inputState.showCursor && cursorRemoved){
                addCursor(this.charContainer, this.context);
            }
        }
    }

    /**
     * Appends a blank TextView for inputType 1 and keeps the cursor at the end of the row. It also
     * reschedules the hide timer unless immediateUpdate is set or the type is 4.
     */
    private void addKeyView(BalloonKeyView key){
        if (inputState.showCursor)
            removeCursor(this.charContainer);
        TextView tv = new TextView(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                scrollToEnd();
            }

        };
        tv.setText(emptyString);
        tv.setTextColor(Color.BLACK);
        float textSize = inputField.getTextSize();
        // Same sizing rule as addDummyViews, so restored and freshly typed views match.
        if (inputState.editCharReduceRate > 0){
            textSize = textSize * (100 - inputState.editCharReduceRate) / 100;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * keypadView.getScaleRate());
        }
        else{
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        LinearLayout.LayoutParams tvParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        tvParam.rightMargin = (int)(3 * this.density);
        tv.setLayoutParams(tvParam);
        this.charContainer.addView(tv);
        if (inputState.showCursor)
            addCursor(charContainer, this.context);
        // Removing the pending task first restarts the countdown on every key, so only the last
        // character waits the full delay.
        if (!inputState.immediateUpdate){
            handler.removeCallbacks(hideCursorTask);
            if (inputState.inputType != 4)
                handler.postDelayed(hideCursorTask, hideTimerDelay * 1000);
        }
    }

    /**
     * Handles only the clear button, and only when an action listener is registered; clicks on any
     * other view are ignored.
     */
    public void onClick(View v) {
        if (actionListener != null && clearButton != null &&
                v.getId() == clearButton.getId()){
            if (toast != null)
                toast.cancel();
            // The pending hide task is removed because its target view is about to be removed.
            handler.removeCallbacks(hideCursorTask);
            ClearAllData();
            resumeCursor();
            updateButtons();
            // Code 2 tells the extended listener that the whole entry was cleared, not that one
            // character was deleted.
            if (this.actionListenerEx != null)
                this.actionListenerEx.input(2);
            return;
        }

    }

    /**
     * Resets the session when the dialog is created: it wipes data, applies the hint text size,
     * hides any old keypad view and prepares sounds.
     */
    private void restoreState(){
        // ClearAllData empties dummyData, and the redisplay branch below depends on dummyData's
        // length.
        ClearAllData();
        if (inputState.hintTextSize > 0){
            this.inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, inputState.hintTextSize);
        }
        if (inputState.dummyData.length() > 0){
            if (inputState.inputType == 0 ||
                    inputState.inputType == 2 ||
                    inputState.inputType == 3 ||
                    inputState.inputType == 4){
                showDummyImages();
            }
            else
                addDummyViews();
        }
        if (keypadView != null)
            keypadView.setVisibility(View.INVISIBLE);
        // Sounds are loaded only when resource sounds are enabled; otherwise playClickSound uses
        // the system click instead.
        if (inputState.playResButtonSound)
            initSound(context);
    }

    /**
     * Appends the cursor pair: a 2 px BlinkView that fills the row's height, then an invisible
     * masking image. removeCursor takes out the BlinkView and the child right after it, so the two
     * must stay adjacent.
     */
    private void addCursor(LinearLayout container, Context context){
        BlinkView cursor = new BlinkView(context);
        LinearLayout.LayoutParams cursorParam = new LinearLayout.LayoutParams(
                2,
                LinearLayout.LayoutParams.MATCH_PARENT);
        cursor.setLayoutParams(cursorParam);
        container.addView(cursor);

        int resId = this.context.getResources().getIdentifier(
                this.inputDrawableName,
                Utils.decrypt(""),
                this.context.getPackageName());
        // The invisible image reserves the space of one masked character, so the row keeps that
        // height even when no characters are in it.
        final Drawable image = this.context.getResources().getDrawable(resId);
        ImageView imgView = new ImageView(context);
        imgView.setImageDrawable(image);
        if (inputState.editCharReduceRate > 0){
            int converted_width = (int)((float)image.getIntrinsicWidth() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
            int converted_height = (int)((float)image.getIntrinsicHeight() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
            float h = (float)this.inputField.getHeight();
            if (converted_height > h){
                float scaleRate = (float)(h * 0.75 / converted_height);
                converted_width *= scaleRate;
                converted_height *= scaleRate;
            }
            imgView.setLayoutParams(new LinearLayout.LayoutParams(converted_width, converted_height));
        }
        // INVISIBLE, unlike GONE, keeps the image's size in the layout.
        imgView.setVisibility(View.INVISIBLE);
        container.addView(imgView);
    }

    /**
     * Shows a newly stored key in the input row. It first masks the previous character, then adds
     * this key's image and keeps the cursor at the end. It then either masks at once or schedules
     * the hide task.
     */
    private void showKeyImage(BalloonKeyView key){
        // Masking the previous character first means at most one unmasked character is visible at
        // any time for types 2 and 4.
        updateLastCharImage();

        int code = key.keyCode;
        String fileName = ITranskeyCommon.getKeyImageName(keypadView.keypadType, code);
        int resId = this.context.getResources().getIdentifier(
                fileName,
                StringCrypt.decrypt(""),
                this.context.getPackageName());

        Drawable image = this.context.getResources().getDrawable(resId);
        // inputType 3 never shows the pressed key's image; the masking image is used from the
        // start.
        if (inputState.inputType == 3){
            resId = this.context.getResources().getIdentifier(
                    this.inputDrawableName,
                    Utils.decrypt(""),
                    this.context.getPackageName());
            image = this.context.getResources().getDrawable(resId);
        }

        if (inputState.showCursor)
            removeCursor(this.charContainer);

        ImageView imgView = new ImageView(context) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                scrollToEnd();
            }
        };

        if (Build.VERSION.SDK_INT <= 3){
            LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            ivLayout.topMargin = 7;
            imgView.setLayoutParams(ivLayout);
        }
        // Uses the same scaling and height cap as updateLastCharImage, but here it runs after the
        // old-platform params, so on levels 3 and below this size wins.
        if (inputState.editCharReduceRate > 0){
            int converted_width = (int)((float)image.getIntrinsicWidth() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
            int converted_height = (int)((float)image.getIntrinsicHeight() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
            float h = (float)this.inputField.getHeight();
            if (converted_height > h){
                float scaleRate = (float)(h * 0.75 / converted_height);
                converted_width *= scaleRate;
                converted_height *= scaleRate;
            }
            imgView.setLayoutParams(new LinearLayout.LayoutParams(converted_width, converted_height));
        }
        imgView.setImageDrawable(image);
        this.charContainer.addView(imgView);

        // With immediateUpdate, the image just added is masked at once, before the cursor is
        // re-added.
        if (inputState.immediateUpdate)
            updateLastCharImage();
        else{
            handler.removeCallbacks(hideCursorTask);
            // Type 4 gets no hide timer, so its newest image stays until the next key or
            // finishInput masks it.
            if (inputState.inputType != 4)
                handler.postDelayed(hideCursorTask, hideTimerDelay * 1000);
        }
        if (inputState.showCursor)
            addCursor(this.charContainer, this.context);
    }

    /**
     * Before onCreate, the flag decides whether the button is shown at all; after onCreate, only
     * the enabled state changes and visibility stays as it was.
     */
    public void setCancelNaviBtnEnable(boolean enable){
        this.cancelButtonEnabled = enable;
        if (this.cancelButton != null)
            this.cancelButton.setEnabled(enable);
    }

    /**
     * Same rule as setCancelNaviBtnEnable: visibility is decided only in onCreate.
     */
    public void setCompleteNaviBtnEnable(boolean enable){
        this.completeButtonEnabled = enable;
        if (this.completeButton != null)
            this.completeButton.setEnabled(enable);
    }

    /**
     * The system click plays only when resource sounds are off, so a character key makes one kind
     * of sound, not both.
     */
    private void playClickSound(BalloonKeyView key){
        if (!inputState.playResButtonSound)
            key.playSoundEffect(SoundEffectConstants.CLICK);
    }

    /**
     * Removes the first BlinkView found and the child right after it, then returns true. It
     * returns false when the row holds no cursor.
     */
    private boolean removeCursor(LinearLayout container){
        boolean cursorRemoved = false;
        int totalViews = container.getChildCount();
        for (int i = 0; i < totalViews; i++){
            View subLayoutView = container.getChildAt(i);
            // getChildAt returns null past the last index, so a BlinkView in the last position is
            // removed on its own.
            View imgView = container.getChildAt(i + 1);
            if (subLayoutView instanceof BlinkView){
                container.removeView(subLayoutView);
                if (imgView != null)
                    container.removeView(imgView);
                cursorRemoved = true;
                break;
            }
        }
        return cursorRemoved;
    }

    /**
     * Rebuilds the keypad at the height chosen in showKeypad, so layout switches keep the same
     * size.
     */
    private void switchKeypad(int keypadType){
        int height = this.keypadHeight;
        showKeypadView(keypadType, height);
    }

    /**
     * Stores the layout type and size, then shows the dialog. keypadWidth is clamped, and a
     * requested height of 0 is worked out from the screen. Must follow init, because the key check
     * uses the cipher.
     */
    @SuppressLint("NewApi")
    public void showKeypad(int keypadType, int height){
        byte[] key = this.cipher.getSecureKey();
        if (key == null || key.length == 0)
            this.cipher.generateSecureKey();

        WindowManager wm = (WindowManager) this.context.getSystemService(StringCrypt.decrypt(""));
        Display display = wm.getDefaultDisplay();
        this.keypadType = keypadType;
        this.keypadHeight = height;

        int titlePadding = (int) this.context.getResources().getDimension(2131296285) * 2;
        if (this.keypadType == 4){
            int titleHorizontalPadding = (int) this.context.getResources().getDimension(2131296284) * 2;
        }

        // The clamped width becomes the cap for the height; for example, a requested width of 1200
        // is cut to 1000.
        if (this.keypadType == 4){
            if (keypadWidth >= 400)
                keypadWidth = 400;
            else if (keypadWidth <= 200)
                keypadWidth = 200;
            height = keypadWidth;
        }
        else{
            if (keypadWidth >= 1000)
                keypadWidth = 1000;
            else if (keypadWidth <= 500)
                keypadWidth = 500;
            height = keypadWidth;
        }

        // Runs only when the caller passed 0, because keypadHeight was just set to the argument.
        if (this.keypadHeight == 0){
            int mOrientation = ((WindowManager)context.getSystemService(Utils.decrypt(""))).getDefaultDisplay().getRotation();

            float screenWidth = Utils.convertPixelsToDp(display.getWidth(), context);
            float maxWidth = screenWidth * 0.90f;							// screen width percentage
            DisplayMetrics displayMetrics = this.resources.getDisplayMetrics();

            if (this.keypadType == 4){
                // In landscape, type 4 uses the screen's aspect ratio: with 1080 x 2340 pixels and
                // maxWidth 600, the cap is 1080 / 2340 * 0.64 * 600, about 177 dp.
                if (mOrientation == Surface.ROTATION_90 || mOrientation == Surface.ROTATION_270){
                    height = (int)(((float)displayMetrics.heightPixels / displayMetrics.widthPixels) * 0.64 * maxWidth);
                }
            }

            // Example: a 360 dp wide screen gives maxWidth 324, which is below a clamped 600, so
            // keypadHeight becomes 324 dp, or 972 px at density 3.
            if (maxWidth > height)
                maxWidth = height;

            this.keypadHeight = (int) Utils.convertDpToPixel(maxWidth, this.context);
        }
        // show() calls onCreate the first time and onStart every time, and both read the type and
        // height stored above.
        show();
        // Cleared after show so the flag left by the previous dismissal does not carry into the
        // new session.
        this.dismissing = false;
    }

    public boolean isShowKeypad(){
        return this.isShowing();
    }

    /**
     * Ends input successfully: it lifts the cursor, masks the last character, stops the timer and
     * hides the clear button. It then sends done with the result extras. The blocks stay in memory
     * until the next ClearAllData, which onStart runs on the next show.
     */
    private void finishInput(String message){
        if (inputState.showCursor)
            removeCursor(this.charContainer);
        // Masks the last character before reporting, so nothing stays unmasked on screen for types
        // 2 to 4.
        updateLastCharImage();
        handler.removeCallbacks(hideCursorTask);

        if (clearButton != null && useClearButton)
            clearButton.setVisibility(View.INVISIBLE);
        if (actionListener != null){
            Intent intent = new Intent();
            if (message != null && message.length() > 0){
                intent.putExtra("mTK_error", 0);
                intent.putExtra("mTK_errorMessage", message);
            }
            // Extras are added after any error fields, so an error finish still carries whatever
            // ciphertext was stored.
            putResultExtras(intent);
            actionListener.done(intent);
        }
    }

    /**
     * Adds a cursor pair without checking for one already present, so calls should be paired with
     * pauseCursor.
     */
    public void resumeCursor(){
        if (inputState.showCursor)
            addCursor(charContainer, this.context);
    }

    /**
     * Takes out the cursor pair, if there is one, while showCursor is on.
     */
    public void pauseCursor(){
        if (inputState.showCursor)
            removeCursor(charContainer);
    }

    /**
     * Stores the flag and pushes it to Utils at once; showKeypadView pushes it again before each
     * keypad build.
     */
    public void setReArrangeKeapad(boolean isArrrangeKeypad){
        reArrangeKeypad = isArrrangeKeypad;
        Utils.setReArrangeKeypad(this.context, reArrangeKeypad);
    }

    /**
     * Plays the loaded resource sound at full volume, with no loop and normal rate; soundId 0
     * means nothing was loaded.
     */
    private void playKeySound(BalloonKeyView key){
        if (inputState.playResButtonSound &&
                soundId != 0)
            soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    /**
     * Variant whose type argument sets the unit: 1 means height is in dp, 0 means it is already in
     * pixels. Any other value computes a default only when no height has been stored yet.
     */
    public void showKeypad(int keypadType, float height, int type){
        byte[] key = this.cipher.getSecureKey();
        if (key == null || key.length == 0)
            this.cipher.generateSecureKey();

        WindowManager wm = (WindowManager) this.context.getSystemService(StringCrypt.decrypt(""));
        Display display = wm.getDefaultDisplay();
        this.keypadType = keypadType;
        // Example: height 250 with type 1 at density 3 stores 750 px; with type 0 it stores 250 px
        // unchanged.
        if (type == 1){
            this.keypadHeight = (int)Utils.convertDpToPixel(height, this.context);
        }
        else if (type == 0){
            this.keypadHeight = (int)height;
        }
        else {
            int refScreenWidth;
            if (this.keypadType == 4)
                refScreenWidth = 300;
            else
                refScreenWidth = 600;

            // Default width is 90% of the screen width in dp, capped at 300 dp for type 4 and 600
            // dp otherwise; on a 360 dp screen that is 324 dp, which is then converted to pixels.
            if (this.keypadHeight == 0){
                float screenWidth = Utils.convertPixelsToDp(display.getWidth(), this.context);
                float w = screenWidth;
                float maxWidth = w * 0.90f;
                if (maxWidth > refScreenWidth)
                    w = refScreenWidth;
                else
                    w = maxWidth;

                this.keypadHeight = (int) Utils.convertDpToPixel(w, this.context);
            }
        }

        show();
        this.dismissing = false;
    }

    /**
     * Tells whether the keypad view is on screen; before any keypad is built it returns false.
     */
    public boolean isShown(){
        if (keypadView != null){
            return keypadView.isShown();
        }
        return false;
    }

    /**
     * Returns true without adding any text, so accessibility events dispatched for this dialog
     * carry none of its content.
     */
    public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
        return true;
    }

    /**
     * Writes the result extras. When entries exist, it writes the hex ciphertext, an HMAC-prefixed
     * copy, a padded and HMAC-prefixed copy, the dummy string, the key, the count and a combined
     * key-plus-data string. With no entries, it writes empty values and a zero length.
     */
    private void putResultExtras(Intent intent){
        if (inputState.dummyData.length() > 0){
            // Hex of all blocks in entry order; with 16-byte blocks, each entry adds 32 hex
            // characters.
            String enc = TransKeyCipher.asHexString(inputState.data);
            intent.putExtra("mTK_cipherData", enc);

            byte[] xorEncryptedData = cipher.getSecureKey();
            // CryptoUtils.hmac runs over the lower-cased hex with the secure key, and its hex form
            // is put in front of the ciphertext.
            String xorStr = TransKeyCipher.asHexString(CryptoUtils.hmac(enc.toLowerCase(), xorEncryptedData, 16));
            intent.putExtra("mTK_cipherDataEx", xorStr + enc);

            // Padding applies only between 1 and maxLength - 1 entries; for example, maxLength 16
            // with 10 entries appends 6 blocks, and the hex grows from 320 to 512 characters.
            if (inputState.entryCount > 0 && inputState.entryCount < inputState.maxLength){
                // pad up to maxLength with encrypted blocks that carry no key
                int numEncrypt = inputState.maxLength - inputState.entryCount;
                for (int i = 0; i < numEncrypt; i++) {
                    byte[] tmp = new byte[16];
                    // Real blocks start with keypad type + 1, so a zero first byte cannot match a
                    // stored key; showDummyImages would map it to the default case.
                    tmp[0] = 0x00;
                    tmp[1] = 0x00;
                    SecureRandom sr;
                    try {
                        sr = SecureRandom.getInstance(Utils.decrypt(""));
                        byte[] randombytes = new byte[14];
                        sr.nextBytes(randombytes);
                        System.arraycopy(randombytes,0,tmp,2,randombytes.length);
                    } catch (NoSuchAlgorithmException e) {
                        Random r = new SecureRandom();
                        byte[] randombytes = new byte[14];
                        r.nextBytes(randombytes);
                        System.arraycopy(randombytes,0,tmp,2,randombytes.length);
                        e.printStackTrace();
                    }
                    byte[] encrypted = cipher.encryptData(tmp, 16);
                    String encryptedStr = Utils.byteArrayToHex(encrypted);
                    enc += encryptedStr;
                }
            }
            // When no padding was added, this equals mTK_cipherDataEx, because the same hex is
            // hashed with the same key.
            String xorStrPadding = TransKeyCipher.asHexString(CryptoUtils.hmac(enc.toLowerCase(), xorEncryptedData, 16));
            intent.putExtra("mTK_cipherDataExPadding", xorStrPadding + enc);

            intent.putExtra("mTK_dummyData", inputState.dummyData);
            // The key is sent alongside the ciphertext so the receiver can decrypt or check the
            // HMAC.
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dataLength", inputState.entryCount);

            // A fixed prefix, then the key hex, then the block hex, all concatenated with no
            // separators.
            StringBuilder secureData = new StringBuilder();
            secureData.append(StringCrypt.decrypt(""));
            secureData.append(TransKeyCipher.asHexString(cipher.getSecureKey()));
            secureData.append(TransKeyCipher.asHexString(inputState.data));
            intent.putExtra("mTK_secureData", secureData.toString());

            // With uniqueIdOption 1, the device id from getCommonString is added both on its own
            // and with its HMAC in front.
            if (inputState.uniqueIdOption == 1){
                String dataWithoutPadding = getCommonString();
                String xored = TransKeyCipher.asHexString(CryptoUtils.hmac(dataWithoutPadding.toLowerCase(), xorEncryptedData, 16));
                String dataWithPadding = xored + dataWithoutPadding;
                intent.putExtra("", dataWithoutPadding);
                intent.putExtra("", dataWithPadding);
            }
        }
        else{
            // mTK_cipherDataExPadding is not written in this branch, so a receiver that reads it
            // gets null for an empty entry.
            intent.putExtra("mTK_cipherData", emptyString);
            intent.putExtra("mTK_secureKey", cipher.getSecureKey());
            intent.putExtra("mTK_dummyData", emptyString);

            intent.putExtra("mTK_dataLength", 0);
            intent.putExtra("mTK_secureData", emptyString);
            intent.putExtra("mTK_cipherDataEx", emptyString);

            if (inputState.uniqueIdOption == 1){
                byte[] key = cipher.getSecureKey();
                String extraDataAbbr = getCommonString();
                String extraEx = TransKeyCipher.asHexString(CryptoUtils.hmac(extraDataAbbr.toLowerCase(), key, 16));
                extraEx += extraDataAbbr;

                intent.putExtra("", extraDataAbbr);
                intent.putExtra("", extraEx);
            }
        }
    }

    /**
     * Turns pairs of hex digits into bytes, so "0aff" becomes {0x0A, (byte)0xFF}. An odd-length
     * string throws StringIndexOutOfBoundsException on the last charAt, and a non-hex character
     * gives digit -1 and a wrong byte.
     */
    public byte[] toByteArray(String hexString) {

        int len = hexString.length();
        byte[] buffer = new byte[len / 2];

        // The high digit is shifted 4 bits and added to the low digit, for example 'f' and 'f'
        // give 15 * 16 + 15 = 255.
        for (int i = 0; i < len; i += 2) {

            // two characters form the hex value.
            buffer[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) +
                    Character.digit(hexString.charAt(i+1), 16));
        }

        return buffer;
    }

    /**
     * Dispatches every keypad press by keyCode: -8 delete, -6 layout mode, -5 complete, -10
     * cancel, -1 rebuild or switch families, -2 symbols, -3 back from symbols. Any other code is
     * treated as a character key. Complete and cancel return early and skip the trailing sound and
     * button update.
     */
    @Override
    public void onKey(BalloonKeyView key) {

        // Code 1 goes to the extended listener even when the row was already empty.
        if (key.keyCode == -8) {
            deleteLastChar();
            if (this.actionListenerEx != null)
                this.actionListenerEx.input(1);
        } else if (key.keyCode == -6) {
            switchKeypadMode();
        } else if (key.keyCode == -5) {
            // A short entry only shows the dialog and stays open; for example, minLength 4 with 3
            // entries does not finish.
            if (this.inputState.minLength > 0 && this.inputState.entryCount < this.inputState.minLength){
                showMinLengthDialog();
                return;
            }
            if (inputState.showCursor)
                removeCursor(this.charContainer);
            // The flag is set before dismiss, so the finish runs with the dialog already closing.
            this.dismissing = true;
            dismiss();
            finishInput(null);
            playKeySound(key);
            return;
        } else if (key.keyCode == -10) {
            if (inputState.showCursor)
                removeCursor(this.charContainer);
            this.dismissing = true;
            dismiss();
            cancelInput(null);
            return;
        } else if (key.keyCode == -1){
            // Without sequentialKey the current layout is just rebuilt; with it, 5 or 6 switch to
            // 7 and 7 or 8 switch to 5, and other types do nothing.
            if (!inputState.sequentialKey)
                switchKeypad(this.keypadView.keypadType);
            else{
                if (keypadView.keypadType == 5 || keypadView.keypadType == 6)
                    switchKeypad(7);
                else if (keypadView.keypadType == 7 || keypadView.keypadType == 8)
                    switchKeypad(5);
            }
        }
        else if (key.keyCode == -2) {
            // When symbols are off, an alert shows either the custom message or the default text,
            // and no layout change happens.
            if (this.inputState.disableSymbol){
                String message = StringCrypt.decrypt("");
                if (this.inputState.disableSymbolMessage != null && this.inputState.disableSymbolMessage.length() > 0)
                    message = this.inputState.disableSymbolMessage;
                new AlertDialog.Builder(context)
                .setTitle(message)
                .setPositiveButton(Utils.decrypt(""), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
            else{
                // The layout in use is saved before moving to 9, so -3 can return to it; pressing
                // -2 while already on 9 changes nothing.
                if (keypadView.keypadType != 9){
                    inputState.previousKeypad = keypadView.keypadType;
                    switchKeypad(9);
                }
            }
        }
        else if(key.keyCode == -3){
            // If nothing was saved, the return from symbols goes to layout 5.
            if (inputState.previousKeypad == 0)
                inputState.previousKeypad = 5;
            switchKeypad(inputState.previousKeypad);
        } else{
            // With disableSpace, a space press is dropped before storage and before the sound and
            // button update.
            if (inputState.disableSpace && key.keyCode == -4)
                return;
            boolean success = handleKeyInput(key);
            if (success){
                if (this.actionListenerEx != null)
                    this.actionListenerEx.input(0);
            }
        }

        playKeySound(key);
        updateButtons();
    }

    /**
     * Releases any earlier pool, then creates a 5-stream pool on the music stream and queues the
     * click sound to load if its resource exists.
     */
    private void initSound(Context context){
        if (this.soundPool != null)
            this.soundPool.release();
        // The pool is rebuilt on every call, so restoreState and readIntentExtras running in turn
        // do not leave two pools alive.
        this.soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        int resId = this.context.getResources().getIdentifier(
                StringCrypt.decrypt(""),
                Utils.decrypt(""),
                context.getPackageName());
        // soundId keeps its old value if the resource is missing.
        if (resId != 0)
            this.soundId = this.soundPool.load(context, resId, 1);
    }

    /**
     * Moves between lower and upper layouts: 5 goes to 6 and 7 goes to 8. From 6 or 8, what
     * happens depends on useShiftOption. Other types do nothing.
     */
    private void switchKeypadMode() {
        switch (this.keypadView.keypadType){
        case 5:
            switchKeypad(6);
            break;
        case 6:
            // With the shift option, the first press on 5 shows 6 with shiftState false, a second
            // press locks 6 with shiftState true, and a third clears the lock and returns to 5; a
            // character typed while unlocked returns to 5 on its own.
            if (inputState.useShiftOption){
            	if (!this.shiftState){
            		this.shiftState = true;
            		switchKeypad(6);
            	}else{
            		this.shiftState = false;
                	switchKeypad(5);
            	}
            } else
                switchKeypad(5);
            break;
        case 7:
        	switchKeypad(8);
        	break;
        case 8:
            if (inputState.useShiftOption){
            	if (!this.shiftState){
            		this.shiftState = true;
            		switchKeypad(8);
            	}else{
            		this.shiftState = false;
            		switchKeypad(7);
            	}
            } else
                switchKeypad(7);
            break;
        }
    }

    /**
     * Must run before the first show: it creates inputState and the cipher that onCreate and
     * onStart use.
     */
    public void init(Intent intent){
        readIntentExtras(intent);
        // FLAG_SECURE blocks screenshots and non-secure displays of this window; it is applied
        // here only on API 14 and above.
        if (this.preventCapture && Build.VERSION.SDK_INT >= 14){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Used by the complete and cancel buttons: it updates the buttons, dismisses the dialog, then
     * reports done or cancel.
     */
    public void finishTransKey(boolean finished){
        updateButtons();
        this.dismissing = true;
        dismiss();
        if (finished)
            finishInput(null);
        else
            cancelInput(null);
    }

    /**
     * Replaces the cipher key; blocks already stored in data stay as they were encrypted before
     * the change.
     */
    public void setSecureKey(byte[] seedKey) {
        this.cipher.setSecureKey(seedKey);
    }

    /**
     * super cancels the dialog when it is cancelable; dismissing is set and dismiss called here so
     * cancelInput wipes the data in either case.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        if (inputState.showCursor)
            removeCursor(charContainer);
        this.dismissing = true;
        this.dismiss();
        cancelInput(null);
    }

    /**
     * Rebuilds the row's images from the stored blocks. For inputType 2 and 3, every entry except
     * the last gets the masking image without decryption. The last entry, and every entry for
     * types 0 and 4, is decrypted to choose its key image. Decryption uses the current key, so
     * blocks stored under an earlier key are decoded with the wrong key.
     */
    private void showDummyImages(){
        byte[] decrypted;
        byte[] temp = new byte[16];

        if (inputState.entryCount > 0){
            for (int i = 0; i < inputState.entryCount; i++){
                // Example: with 3 entries and type 2, entries 0 and 1 are masked and only entry 2
                // is decrypted.
                if ((inputState.inputType == 2 || inputState.inputType == 3) &&
                        (i != inputState.entryCount - 1)){
                    int resId = context.getResources().getIdentifier(
                            inputDrawableName,
                            StringCrypt.decrypt(""),
                            context.getPackageName());
                    Drawable image = this.context.getResources().getDrawable(resId);

                    ImageView imgView = new ImageView(context) {
                        @Override
                        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                            super.onSizeChanged(w, h, oldw, oldh);
                            scrollToEnd();
                        }
                    };

                    if (Build.VERSION.SDK_INT <= 3){
                        LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        ivLayout.topMargin = 7;
                        imgView.setLayoutParams(ivLayout);
                    }

                    if (inputState.editCharReduceRate > 0){
                        int converted_width = (int)((float)image.getIntrinsicWidth() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
                        int converted_height = (int)((float)image.getIntrinsicHeight() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());

                        LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(
                                converted_width,
                                converted_height);
                        imgView.setLayoutParams(ivLayout);
                    }
                    imgView.setImageDrawable(image);
                    this.charContainer.addView(imgView);

                    continue;
                }

                // Entry i sits at byte offset i * 16, for example bytes 32 to 47 for i = 2.
                System.arraycopy(inputState.data, i*16, temp, 0, 16);
                decrypted = this.cipher.decryptData(temp, 16);
                // Undoes the +1 written in handleKeyInput: stored bytes 6 and 13 decode to keypad
                // 5 and key code 12.
                int keypad	  = decrypted[0] - 1;
                int code      = decrypted[1] - 1;

                int keyValue;
                // Each layout has its own character table; a keypad value outside 4 to 9, such as
                // the 0 first byte of a padding block, gives keyValue 0.
                switch (keypad){
                case 4:
                    keyValue = KeypadViewDialog.typeFourChars[code];
                    break;
                case 5:
                    keyValue = KeypadViewDialog.typeTwoChars[code];
                    break;
                case 6:
                    keyValue = KeypadViewDialog.typeSixChars[code];
                    break;
                case 7:
                    keyValue = KeypadViewDialog.typeSevenChars[code];
                    break;
                case 8:
                    keyValue = KeypadViewDialog.typeEightChars[code];
                    break;
                case 9:
                    keyValue = KeypadViewDialog.typeNineChars[code];
                    break;
                default:
                    keyValue = 0;
                    break;
                }
                // TransKeyCipher.DEC_WORD maps the table value to the character whose class picks
                // the image set below.
                char str = (char)TransKeyCipher.DEC_WORD(keyValue);

                int resId;
                // Letters are indexed by alphabet position: 'c' - 97 = 2 and 'B' - 65 = 1.
                if (Character.isLowerCase(str)){
                	resId = this.context.getResources().getIdentifier(keyNamePrefixes[0] + (str - 97),
                        StringCrypt.decrypt(""),
                        this.context.getPackageName());
                }
                else if (Character.isUpperCase(str)){
                	resId = this.context.getResources().getIdentifier(keyNamePrefixes[1] + (str - 65),
                        StringCrypt.decrypt(""),
                        this.context.getPackageName());
                }
                else if (Character.isDigit(str)){
                	// Digits use the key code rather than the character to build the image name.
                	resId = this.context.getResources().getIdentifier(keyNamePrefixes[2] + code,
                        StringCrypt.decrypt(""),
                        this.context.getPackageName());
                }
                else if (Character.isSpace(str)){
                	resId = this.context.getResources().getIdentifier(Utils.decrypt(""), StringCrypt.decrypt(""), this.context.getPackageName());
                }
                else{
                	// Symbol codes 10 to 20 share the digit prefix; higher codes are shifted down
                	// by 11, so code 25 uses the fourth prefix with 14.
                	if (code >= 10 && code < 21){
                		resId = this.context.getResources().getIdentifier(keyNamePrefixes[2] + code,
                        	StringCrypt.decrypt(""),
                        	this.context.getPackageName());
                	}
                	else{
                		// Codes below 10 that are not letters, digits or space keep their value
                		// under the fourth prefix.
                		if (code >= 21)
                			code -= 11;
                		resId = this.context.getResources().getIdentifier(keyNamePrefixes[3] + code,
                		StringCrypt.decrypt(""),
                		this.context.getPackageName());
                	}
                }
                Drawable image = this.context.getResources().getDrawable(resId);

                ImageView imgView = new ImageView(context) {
                    @Override
                    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                        super.onSizeChanged(w, h, oldw, oldh);
                        scrollToEnd();
                    }
                };

                if (Build.VERSION.SDK_INT <= 3){
                    LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    ivLayout.topMargin = 7;
                    imgView.setLayoutParams(ivLayout);
                }

                if (inputState.editCharReduceRate > 0){
                    int converted_width = (int)((float)image.getIntrinsicWidth() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());
                    int converted_height = (int)((float)image.getIntrinsicHeight() * (100 - inputState.editCharReduceRate) / 100 * keypadView.getEditCharScaleRate());

                    LinearLayout.LayoutParams ivLayout = new LinearLayout.LayoutParams(
                            converted_width,
                            converted_height);
                    imgView.setLayoutParams(ivLayout);
                }
                imgView.setImageDrawable(image);
                this.charContainer.addView(imgView);
            }
        }
    }

    /**
     * Picks a random printable character for dummyData; the key code argument does not influence
     * it.
     */
    private char randomChar(int code){
        try {
            SecureRandom sr;
            sr = SecureRandom.getInstance(Utils.decrypt(""));
            // nextInt(93) gives 0 to 92, so the result lies between '!' (33) and '}' (125).
            char ch = (char)(33 + sr.nextInt(94 - 1));
            return ch;
        } catch (NoSuchAlgorithmException e) {
            if (Global.debug){
                Log.d(StringCrypt.decrypt(""), e.getStackTrace().toString());
            }
        }
        // If the algorithm is unavailable, the NUL character is returned and still appended, so
        // dummyData's length keeps matching entryCount.
        return 0;
    }

    /**
     * Undoes the last entry. It removes the last character view, with the cursor lifted and put
     * back around the removal. It then drops the last 16-byte block and the last dummy character.
     * The pending hide task is cancelled first because its target may be the view being removed.
     */
    private void deleteLastChar(){
        int count;
        int type = this.inputState.inputType;

        if (type == 0 ||
                type == 2 ||
                type == 3 ||
                type == 4){
            // On an empty row with showCursor on, the cursor is removed and re-added, so it stays
            // in place.
            handler.removeCallbacks(hideCursorTask);
            if (inputState.showCursor)
                removeCursor(this.charContainer);

            count = this.charContainer.getChildCount();
            if (count > 0) {
                this.charContainer.removeViewAt(count - 1);
                if (inputState.showCursor)
                    addCursor(this.charContainer, this.context);
                scrollToEnd();
            }
            else if (count == 0 && inputState.showCursor){
                addCursor(this.charContainer, this.context);
            }
        }
        else{
            handler.removeCallbacks(hideCursorTask);
            if (inputState.showCursor)
                removeCursor(this.charContainer);

            count = this.charContainer.getChildCount();
            if (count > 0) {
                this.charContainer.removeViewAt(count - 1);
                if (inputState.showCursor)
                    addCursor(this.charContainer, this.context);
                scrollToEnd();
            }
            else if (count == 0 && inputState.showCursor){
                addCursor(this.charContainer, this.context);
            }
        }

        // Only the stored data depends on dummyData; when it is empty, only the row view changes.
        if (this.inputState.dummyData.length() > 0){
            try{
                // Example: 3 entries become 2 by copying the first 32 bytes into a new array.
                if (inputState.entryCount > 1){
                    byte[] temp = new byte[16 * (inputState.entryCount - 1)];
                    System.arraycopy(inputState.data, 0, temp, 0, 16 * (inputState.entryCount - 1));
                    inputState.data = temp;
                    inputState.entryCount--;
                }
                else{
                    inputState.data = null;
                    inputState.entryCount = 0;
                }
            }
            catch (Exception e){
                // A failure here finishes input with the error message, and that path is reported
                // as done, not cancel.
                finishInput(e.getMessage());
                if (Global.debug){
                    Log.d(Utils.decrypt(""), e.getStackTrace().toString());
                }
                return;
            }
            // Drops one dummy character to match the removed block.
            inputState.dummyData = this.inputState.dummyData.substring(0, this.inputState.dummyData.length() - 1);
        }
    }

    /**
     * Supplies the device identifier used for the uniqueIdOption extras.
     */
    private String getCommonString(){
        return ITranskeyCommon.getUniqueId(context);
    }

    /**
     * Stores a character or space key and returns true; at maximum length or on an encryption
     * failure it returns false. Other codes store nothing but still run the shift check and return
     * true.
     */
    private boolean handleKeyInput(BalloonKeyView key) {
        // Codes of 0 and above are character keys, and -4 is space; no other code adds an entry.
        if (key.keyCode >= 0 || key.keyCode == -4) {
            // Once entryCount reaches maxLength, further keys are refused; the toast shows only
            // when a non-empty message is configured.
            if (this.inputState.maxLength <= this.inputState.entryCount) {
                if (this.inputState.maxLengthMessage == null)
                    return false;
                if (this.inputState.maxLengthMessage.length() == 0)
                    return false;
                if (toast != null)
                    toast.setText(this.inputState.maxLengthMessage);
                else
                    toast = Toast.makeText(this.context,
                            this.inputState.maxLengthMessage,
                            Toast.LENGTH_LONG);

                // Moves the toast up by a tenth of the keypad screen height, for example 192 px
                // for a height of 1920.
                int offsetY = -(this.keypadView.screenMan.height / 10);
                toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, offsetY);
                toast.show();

                return false;
            }

            byte[] tmp = new byte[16];	//최초 2 bytes만 정상
            // The +1 keeps byte 0 nonzero for real keys, so padding blocks with zero first bytes
            // can be told apart.
            tmp[0] = (byte)(this.keypadView.keypadType + 1);
            tmp[1] = (byte)(key.keyCode + 1);

            // With the option off, blocks for the same key on the same layout have identical
            // plaintext.
            if (this.sameKeyEncrypt){
                SecureRandom sr;
                try {
                    sr = SecureRandom.getInstance(Utils.decrypt(""));
                    byte[] randombytes = new byte[14];
                    sr.nextBytes(randombytes);
                    System.arraycopy(randombytes,0,tmp,2,randombytes.length);
                } catch (NoSuchAlgorithmException e) {
                    Random r = new SecureRandom();
                    byte[] randombytes = new byte[14];
                    r.nextBytes(randombytes);
                    System.arraycopy(randombytes,0,tmp,2,randombytes.length);
                    e.printStackTrace();
                }
            }

            // the space key is stored as a fixed keypad/key pair
            if (key.keyCode == -4){
                tmp[0] = 6;
                tmp[1] = 0x25;
            }
            try {
                // An encryption failure finishes input with its message and returns false; no
                // entry is added.
                byte[] encryptedData = this.cipher.encryptData(tmp, 16);

                byte[] temp;
                // Grows data by one 16-byte block: the 4th entry creates a 64-byte array holding
                // the old 48 bytes and the new block.
                if (this.inputState.entryCount > 0) {
                    temp = new byte[(this.inputState.entryCount + 1) * 16];
                    System.arraycopy(this.inputState.data, 0, temp, 0, this.inputState.data.length);
                    System.arraycopy(encryptedData, 0, temp, this.inputState.data.length, encryptedData.length);
                    this.inputState.data = temp;
                } else {
                    this.inputState.data = encryptedData;
                }
                this.inputState.entryCount++;
            } catch (Exception e) {
                finishInput(e.getMessage());
                if (Global.debug){
                    Log.d(StringCrypt.decrypt(""), e.getStackTrace().toString());
                }
                return false;
            }
            playClickSound(key);

            // One dummy character is added per stored block; deleteLastChar and ClearAllData keep
            // the two counts equal.
            char ch = randomChar(key.keyCode);
            this.inputState.dummyData += ch;
            // inputType 1 gets a blank text view; all other types get an image.
            if (this.inputState.inputType == 0 ||
                    this.inputState.inputType == 2 ||
                    this.inputState.inputType == 3 ||
                    this.inputState.inputType == 4){
                showKeyImage(key);
            }
            else
                addKeyView(key);
        }

        // One-shot shift: unless shift is locked, the upper layout 6 or 8 returns to 5 or 7 after
        // this key.
        if (this.inputState.useShiftOption && !this.shiftState){
        	if (this.keypadView.keypadType == 6)
        		switchKeypad(5);
        	else if (this.keypadView.keypadType == 8)
        		switchKeypad(7);
        }

        return true;
    }

    /**
     * Builds a new InputState and cipher from the Intent, fixes out-of-range values, and then
     * resets the row and buttons. The dialog's own keypadType is not set here; showKeypad sets it,
     * and that value decides the layout built in onStart.
     */
    private void readIntentExtras(Intent intent){
        inputState = new InputState();
        int keypadType, inputType, maxLength, minLength;
        boolean disableSymbol, disableSpace;

        String label;
        boolean sequentialKey;
        boolean showCursor;
        // Only 0 and 1 are accepted; any other value falls back to 0, which generates a new random
        // key.
        int cryptType = intent.getIntExtra("mTK_cryptType", 0);
        if (cryptType != 0 && cryptType != 1)
            cryptType = 0;
        String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm");
        if (cryptAlgorithm == null)
            cryptAlgorithm = "SEED";
        // Without an algorithm extra, the cipher is created for "SEED".
        this.cipher = new TransKeyCipher(cryptAlgorithm);
        this.extraKey = intent.getByteArrayExtra("");
        // cryptType 1 takes the key from outside: it is derived from extraKey when present, and
        // otherwise mTK_secureKey is used.
        if (cryptType == 0){
            this.cipher.generateSecureKey();
        }
        else{
            // Without password bytes, the supplied key is used as given, even when the extra is
            // absent.
            if (extraKey == null){
                byte[] seedKey = intent.getByteArrayExtra("mTK_secureKey");
                this.cipher.setSecureKey(seedKey);
            }
            else{
                byte[] secureKey = null;
                try{
                    secureKey = generateKey(extraKey);
                }catch(Exception e){
                    if (Global.debug)
                        Log.d(StringCrypt.decrypt(""), e.getStackTrace().toString());
                }
                // If derivation throws or returns null, the key falls back to mTK_secureKey.
                if (secureKey != null)
                    this.cipher.setSecureKey(secureKey);
                else{
                    byte[] seedKey = intent.getByteArrayExtra("mTK_secureKey");
                    this.cipher.setSecureKey(seedKey);
                }
            }
        }
        // Defaults: layout 5, inputType 0, at most 16 and at least 0 entries.
        keypadType = intent.getIntExtra("mTK_keypadType", 5);
        inputType = intent.getIntExtra("mTK_inputType", 0);
        maxLength = intent.getIntExtra("mTK_maxLength", 16);
        minLength = intent.getIntExtra("mTK_minLength", 0);
        label = intent.getStringExtra("mTK_label");
        disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
        String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
        disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
        sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
        showCursor = intent.getBooleanExtra("mTK_showCursor", false);

        // A maxLength of 0 or below becomes 16, a negative minLength becomes 0, and an inputType
        // outside 0 to 4 becomes 0.
        if (maxLength <= 0)
            maxLength = 16;
        if (minLength < 0)
            minLength = 0;
        if (inputType != 0 &&
                inputType != 1 &&
                inputType != 2 &&
                inputType != 3 &&
                inputType != 4)
            inputType = 0;
        if (label == null)
            label = Utils.decrypt("");
        int uniqueIdOption = intent.getIntExtra("", 0);
        if (uniqueIdOption != 1)
            uniqueIdOption = 0;
        String hint = intent.getStringExtra("mTK_setHint");
        int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
        String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
        String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");
        if (hint == null)
            hint = StringCrypt.decrypt("");
        int keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
        int keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
        int keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);

        // Margins arrive in scaled units and are turned into pixels, for example 10 at scaled
        // density 2 becomes 20 px.
        keypadMargin = (int)(keypadMargin * this.density);
        keypadTopMargin = (int)(keypadTopMargin * this.density);
        keypadHighestTopMargin = (int)(keypadHighestTopMargin * this.density);

        int editCharReduceRate = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
        // The default is 40; values below 30 or above 100 fall back to 30, so the rate is always
        // between 30 and 100.
        if (editCharReduceRate < 30 || editCharReduceRate > 100){
            editCharReduceRate = 30;
        }

        boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
        int buttonEventListenerType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
        boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
        boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
        boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
        int language = intent.getIntExtra("mTK_Language", 0);
        boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);

        this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
        this.hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);

        // Default width is 300 for type 4 and 600 for the other layouts; showKeypad(int, int)
        // clamps it later.
        if (keypadType == 4)
            this.keypadWidth = intent.getIntExtra("mTK_Dialog_Keypad_Width", 300);
        else
            this.keypadWidth = intent.getIntExtra("mTK_Dialog_Keypad_Width", 600);

        // Random filler in each block is on unless the Intent turns it off.
        this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);

        // Copied into inputState so later methods read one object instead of the Intent.
        inputState.keypadType = keypadType;
        inputState.inputType = inputType;
        inputState.label = label;
        inputState.currentKeypad = keypadType;
        inputState.maxLength = maxLength;
        inputState.minLength = minLength;
        inputState.uniqueIdOption = uniqueIdOption;
        inputState.disableSymbol = disableSymbol;
        inputState.disableSpace = disableSpace;
        inputState.sequentialKey = sequentialKey;
        inputState.hint = hint;
        inputState.hintTextSize = hintTextSize;
        inputState.maxLengthMessage = maxLengthMessage;
        inputState.minLengthMessage = minLengthMessage;
        inputState.keypadMargin = keypadMargin;
        inputState.keypadTopMargin = keypadTopMargin;
        inputState.keypadHighestTopMargin = keypadHighestTopMargin;
        inputState.editCharReduceRate = editCharReduceRate;
        inputState.showCursor = showCursor;
        inputState.disableSymbolMessage = disableSymbolMessage;
        inputState.playResButtonSound = playResButtonSound;
        inputState.buttonEventListenerType = buttonEventListenerType;
        inputState.useTalkBack = useTalkBack;
        inputState.supportSpeakPassword = supportSpeakPassword;
        inputState.useShiftOption = useShiftOption;
        inputState.language = language;

        inputState.useClearButton = useClearButton;

        this.margin = inputState.keypadMargin;

        this.useClearButton = inputState.useClearButton;

        // Needs inputState to exist; it also leaves dummyData empty, so the redisplay branch below
        // does not run on a fresh state.
        ClearAllData();

        if (inputState.hintTextSize > 0 && this.inputField != null){
        	this.inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP, inputState.hintTextSize);
        }
        if (inputState.dummyData.length() > 0){
            if (inputState.inputType == 0 ||
                    inputState.inputType == 2 ||
                    inputState.inputType == 3 ||
                    inputState.inputType == 4){
                showDummyImages();
            }
            else
                addDummyViews();
        }

        // When init runs after onCreate, this reapplies the clear-button choice to the bound view;
        // before onCreate, clearButton is still null.
        if (this.clearButton != null && this.useClearButton)
            this.clearButton.setOnClickListener(this);
        if (!this.useClearButton && this.clearButton != null){
            this.clearButton.setVisibility(View.GONE);
        }
        if (keypadView != null)
            this.keypadView.setVisibility(View.INVISIBLE);

        if (inputState.playResButtonSound){
        	initSound(context);
        }
    }

    public void setTransKeyListener(ITransKeyActionListener listener) {
        this.actionListener = listener;
    }

    public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
        this.actionListenerEx = listener;
    }

    /**
     * Empties the row, including any cursor, and resets data, count and dummyData together;
     * updateButtons then shows the hint. Needs inputState.
     */
    public void ClearAllData(){
        if (this.charContainer != null){
            if (this.charContainer.getChildCount() > 0){
                charContainer.removeAllViews();
            }
        }
        // Setting data to null rather than zero-filling it leaves any earlier array to the garbage
        // collector.
        inputState.data = null;
        inputState.entryCount = 0;
        inputState.dummyData = emptyString;
        updateButtons();
    }

    /**
     * Runs on every show: it makes the keypad visible, wipes any previous entry and rebuilds the
     * keypad. It then sizes the container, sets the title and restores the cursor.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (this.keypadView != null)
            this.keypadView.setVisibility(View.VISIBLE);

        // Each show starts empty, so data from an earlier session is not carried over.
        ClearAllData();
        showKeypadView(keypadType, keypadHeight);

        int w = (int) keypadView.getKeypadWidth();
        // The container width is the keypad width plus two aligner margins, for example 900 + 2 *
        // 12 = 924 px.
        if (w > 0){
            int identifier = this.resources.getIdentifier(StringCrypt.decrypt(""),
                    Utils.decrypt(""),
                    context.getPackageName());
            int alignerWidth = (int) this.resources.getDimension(identifier);
            identifier = this.resources.getIdentifier(StringCrypt.decrypt(""),
                    Utils.decrypt(""),
                    context.getPackageName());
            findViewById(identifier).setLayoutParams(new FrameLayout.LayoutParams(w + alignerWidth * 2, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        else{
            // If the keypad reports no width yet, keypadHeight is used as the container width.
            findViewById(resources.getIdentifier(StringCrypt.decrypt(""),
                    Utils.decrypt(""),
                    context.getPackageName())).setLayoutParams(new FrameLayout.LayoutParams(keypadHeight, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        // The title shows the label from the Intent.
        TextView title = (TextView)findViewById(resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName()));
        if (title != null){
            title.setText(this.inputState.label);
        }
        resumeCursor();
        updateButtons();

        // A keypad that reports isSupported false leaves the session with no entries.
        if (!this.keypadView.isSupported()){
            ClearAllData();
            return;
        }
    }

    /**
     * Binds charContainer, inputField, scrollView, clearButton and keypadContainer by resource
     * name. The clear button is wired or hidden according to useClearButton, which
     * readIntentExtras has already set.
     */
    private void bindViews() {
        int viewId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        this.charContainer = (LinearLayout) findViewById(viewId);
        viewId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        this.inputField = (EditText) findViewById(viewId);
        viewId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        this.scrollView = (HorizontalScrollView) findViewById(viewId);
        viewId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        this.clearButton = (ImageButton)findViewById(viewId);
        // The clear-button settings apply only when its resource name resolves to an id.
        if (viewId != 0){
            if (this.clearButton != null && useClearButton){
                this.clearButton.setOnClickListener(this);
            }
            if (!useClearButton){
                if (this.clearButton != null)
                    this.clearButton.setVisibility(View.GONE);
                // Without the clear button, the scroll view gets 8 dp margins on both sides (unit
                // 1 is TypedValue.COMPLEX_UNIT_DIP), for example 16 px at density 2.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
                int left = (int) TypedValue.applyDimension(1, 8, context.getResources().getDisplayMetrics());
                int right = (int) TypedValue.applyDimension(1, 8, context.getResources().getDisplayMetrics());
                layoutParams.setMargins(left, 0, right, 0);

            }
        }

        // keypadContainer receives each keypad view built by showKeypadView.
        viewId = resources.getIdentifier(StringCrypt.decrypt(""), Utils.decrypt(""), context.getPackageName());
        this.keypadContainer = (FrameLayout) findViewById(viewId);
    }

    /**
     * Called from each new view's onSizeChanged, so the newest character stays in view once it has
     * been laid out.
     */
    private void scrollToEnd(){
        this.scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
    }

    /**
     * Shows the hint and hides the clear button when nothing is entered, clears the hint and shows
     * the button otherwise, and then refreshes the space key.
     */
    private void updateButtons() {
        if (this.inputState.entryCount == 0) {
            if (this.inputField != null)
                this.inputField.setHint(inputState.hint);
            if (this.clearButton != null && useClearButton)
                this.clearButton.setVisibility(View.INVISIBLE);
        } else {
            if (this.inputField != null)
                this.inputField.setHint(emptyString);
            if (this.clearButton != null && useClearButton)
                this.clearButton.setVisibility(View.VISIBLE);
        }

        // The space-key refresh is skipped only when entryCount has gone past maxLength.
        if (this.inputState.maxLength < inputState.entryCount)
            return;
        updateSpaceKey();
    }

    /**
     * Disables the space key exactly when the entry is full, except on type 4 where it stays
     * clickable. Returns at once before a keypad or state exists.
     */
    private void updateSpaceKey() {
        if (this.keypadView == null || this.inputState == null)
            return;
        BalloonKeyView spaceKey;
        // Example: with maxLength 8, the 8th entry disables space and deleting one entry enables
        // it again.
        if (this.keypadView.keypadType == 4 || inputState.maxLength != inputState.entryCount){
            spaceKey = this.keypadView.getSpaceKey();
            if (spaceKey != null)
                spaceKey.setClickable(true);
        }
        else{
            spaceKey = this.keypadView.getSpaceKey();
            if (spaceKey != null)
                spaceKey.setClickable(false);
        }
    }

    /**
     * Derives a 16-byte key from the password bytes with PbkdfHelper; exceptions propagate to
     * readIntentExtras, which then falls back to mTK_secureKey.
     */
    public byte[] generateKey(byte[] password) throws Exception{
        String hashAlgorithm = Utils.decrypt("");
        byte[] salt = new byte[20];	// placeholder salt, set the real 20 bytes here

        // 1024 iterations and a 16-byte output are the values passed to PbkdfHelper.deriveKey.
        int iteration = 1024;
        int keyLength = 16;

        return PbkdfHelper.deriveKey(hashAlgorithm, password, salt, iteration, keyLength);
    }

    /**
     * Shows the required minimum, as the number followed by fixed text, unless a non-empty custom
     * message is set; the dialog stays open afterwards.
     */
    private void showMinLengthDialog(){
    	String message = String.valueOf(inputState.minLength) + StringCrypt.decrypt("");
        if (this.inputState.minLengthMessage != null && this.inputState.minLengthMessage.length() > 0)
            message = this.inputState.minLengthMessage;
        new AlertDialog.Builder(context)
        .setTitle(message)
        .setPositiveButton(Utils.decrypt(""), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            })
            .show();
    }

    /**
     * Cancel button: dismisses the dialog and reports cancel.
     */
    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishTransKey(false);
        }
    };

    /**
     * Complete button: dismisses the dialog and reports done with the result extras, without the
     * minimum-length check that key -5 applies.
     */
    private View.OnClickListener completeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finishTransKey(true);
        }
    };
}
