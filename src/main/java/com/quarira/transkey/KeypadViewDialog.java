/*
 * Builds a scrambled on-screen keypad as a RelativeLayout. init copies the characters of the
 * selected type's code table into keyText and adds spaces, either at random or at the positions
 * found in held data. It then inflates a layout resource and calls createKeyboardLayOut. That
 * method first runs DetectResolution to get scaleRate, which fits one row into maxWidth, and then
 * adds BalloonKeyView children row by row: each space becomes a dummy key, and each character
 * key's rectangle is stored in keyInfoMap through KeyInfoAddList. In ONTOUCH_BASED mode
 * onInterceptTouchEvent hit-tests those rectangles, swaps pressed backgrounds and reports the key
 * to the IKeypadActionListener on release; in STATE_BASED mode state-list backgrounds and onClick
 * do that work. The bottom-row control keys come from layoutNormal, layoutSpecialChar or
 * layoutNumpad.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.quarira.transkey.keys.PbkdfHelper;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements both listener interfaces so the view can register itself directly on every key it
 * creates, instead of using one listener object per key.
 */
public class KeypadViewDialog extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    public static final String EMPTY_TAG_1 = "";
    public static final String EMPTY_TAG_2 = "";
    public static final String EMPTY_TAG_3 = "";
    public static final String EMPTY_TAG_5 = "";
    public static final String EMPTY_TAG_6 = "";
    public static final String EMPTY_TAG_8 = "";
    public static final String EMPTY_TAG_7 = "";
    public static final String EMPTY_TAG_9 = "";
    public static final String EMPTY_TAG_10 = "";
    public static final String EMPTY_TAG_11 = "";
    public static final String EMPTY_TAG_12 = "";
    public static final String EMPTY_TAG_13 = "";
    public static final String EMPTY_TAG_15 = "";
    public static final String EMPTY_TAG_14 = "";
    public static final String EMPTY_TAG_16 = "";
    public static final String EMPTY_TAG_19 = "";
    public static final String EMPTY_TAG_18 = "";
    public static final String EMPTY_TAG_17 = "";
    private static final String EMPTY_TAG_20 = "";
    private static final String EMPTY_TAG_21 = "";

    public static final int KEYPAD_TYPE_NONE = 0;
    public static final int TYPE_THREE = 3;
    public static final int TYPE_ONE_ALT = 1;
    public static final int ROW_INDEX_LAST = 3;

    public static final int KEYPAD_TYPE_ONE = 1;
    public static final int KEY_MODE_ONE = 1;
    public static final int KEYPAD_TYPE_ONE_B = 1;

    public static final int KEYPAD_TYPE_TWO = 2;

    public static final int KEYPAD_TYPE_TWO_ALT = 2;

    public static final int KEY_ROWS_FOUR = 4;

    public static final int KEY_ROWS_FOUR_ALT = 4;

    /**
     * keypadType values tested in init, createKeyboardLayOut, DetectResolution and padKeyText;
     * several constants above share a number, so comparisons depend only on the value, and
     * TYPE_NUMPAD selects the narrow layout of four slots per row and three character rows.
     */
    public static final int TYPE_QWERTY = 5;
    public static final int TYPE_QWERTY_ANOTHER = 7;
    public static final int TYPE_QWERTY_ANOTHER_SHIFT = 8;
    public static final int TYPE_SPECIAL_CHAR = 9;
    public static final int TYPE_QWERTY_SHIFT = 6;
    public static final int TYPE_NUMPAD = 4;

    public static final int KEYPAD_TYPE_ZERO_B = 0;

    /**
     * Negative codes mark control keys; setKeyBackground and applyStateBackground act only on
     * keyCode >= 0, so control keys keep the state list built for them in setKeyImage.
     */
    public static final int CODE_SHIFT = -6;
    public static final int CODE_BACKSPACE = -8;
    public static final int CODE_SYMBOL = -2;
    public static final int CODE_DUMMY = -9;
    public static final int CODE_SYMBOL_RETURN = -3;
    public static final int CODE_CANCEL = -10;
    public static final int CODE_SPACE = -4;
    public static final int CODE_DELETE = -7;
    public static final int CODE_DONE = -5;
    public static final int CODE_LETTER_SWITCH = -1;
    /**
     * Scaled width of the shift key added at the start of row 3, set in createKeyboardLayOut;
     * KeyInfoAddList reads it to push row-3 character keys one or two columns to the right.
     */
    int spaceWidth = 0;
    int touchX = 0;
    int touchY = 0;
    /**
     * keyIndex of the key under the finger during a touch drag; 0 stands for no key, and each
     * change between events triggers a background swap.
     */
    int lastPressedCode = 0;
    int pressedCode = 0;
    private boolean supported = true;

    /**
     * Key currently drawn as pressed in ONTOUCH_BASED mode, kept so its background can be reset
     * when the finger moves to another key, leaves all keys or is lifted.
     */
    private BalloonKeyView currentKey = null;

    float scale = 1.0F;

    public static final int KEYPAD_TYPE_ZERO = 0;
    public static final int KEYPAD_TYPE_ZERO_C = 0;

    int screenWidth = 0;
    int screenHeight = 0;

    /**
     * One character per key slot in layout order; a space in it becomes a dummy key in
     * createKeyboardLayOut.
     */
    StringBuffer keyText;
    public int keypadType;

    /**
     * Lengths of five of the code tables, filled in the static block below.
     */
    static int[] keyCodeCounts;

    float density = 0;
    /**
     * Factor applied to the intrinsic sizes of the key images, computed in DetectResolution; every
     * key width, height and gap is scaled by it.
     */
    float scaleRate = 0;
    private float editCharScale = 0;
    private float keypadWidth = 0;
    int topOffset = 0;

    /**
     * keyMargin, keyGap, rowOffset and rowLeftMargin all receive the same scaled padding in
     * DetectResolution; leftMargin stays at the unscaled default.
     */
    int keyMargin = 0;
    int leftMargin = 0;
    int keyGap = 0;
    int rowOffset = 0;
    int rowLeftMargin = 0;

    int keyFlags = 0;

    /**
     * Maps column numbers 1..totalKeys to the scaled x of that column's right edge; snapToKeyX
     * rounds key widths onto these values.
     */
    Map<Integer, Integer> xPositions;
    /**
     * Bottom margin for row 3, clamped to at most 50 in setKeyMargins.
     */
    int extraBottomMargin = 0;

    /**
     * innerGap is added to every row's top margin and to the y computed in KeyInfoAddList; spacing
     * is added only to the first row.
     */
    private int innerGap = 0;

    private int spacing = 0;

    private boolean useTalkBack = false;
    private boolean supportSpeakPassword = false;

    boolean silentKeys;

    boolean disableSymbol = false;

    boolean showLabels = false;

    int language = 0;

    int maxWidth = 0;
    /**
     * Number of dummy keys padKeyText adds in its non-QWERTY branches.
     */
    int dummyCount = 4;

    Context context;

    LayoutInflater inflater;

    /**
     * Decodes the image, copies it into a new bitmap with corners of radius 12 px, and wraps the
     * copy; the source can be recycled because roundBitmap has already drawn it into a separate
     * bitmap.
     */
    public static Drawable loadRoundedDrawable(Resources resources, int drawableId) {

        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);

        Bitmap rounded = roundBitmap(bitmap, 12.0F);

        Drawable drawable = new BitmapDrawable(resources, rounded);

        bitmap.recycle();

        return drawable;

    }

    public int getKeypadType() {
        return this.keypadType;
    }

    /**
     * Returns false so the touch is not consumed here; in ONTOUCH_BASED mode the hit test and key
     * reporting happen in onInterceptTouchEvent.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onClick(View v) {
        // Clicks come from character keys in STATE_BASED mode and from control keys in both modes;
        // views of other types and clicks made while no listener is set are ignored.
        if (keyListener != null && v instanceof BalloonKeyView) {
            BalloonKeyView view = (BalloonKeyView) v;
            keyListener.onKey(view);
        }
    }

    //
    // key code tables for each keypad type.
    //
    public static int[] typeFourChars = {

            };

    public static int[] typeTwoChars = {

            };

    public static int[] typeSixChars = {

            };

    public static int[] typeSevenChars = {

            };

    public static int[] typeEightChars = {

            };

    public static int[] typeNineChars = {

            };

    /**
     * Image names for dummy keys: spaceLabel on the numeric pad, spaceLabelAlt on every other
     * type.
     */
    static String spaceLabel = "";
    static String spaceLabelAlt = "";

    /**
     * Indexes into keyLabels, whose entries are prefixes of drawable names: lower for lowercase
     * letters, upper for uppercase, two for digits and symbols at offsets 10 to 20, three for
     * other symbols, four for numpad digits, five for control keys of the letter pads and six for
     * numpad control keys.
     */
    static int labelIndexLower = 0;
    static int labelIndexUpper = 1;
    static int labelIndexThree = 3;
    static int labelIndexFour = 4;
    static int labelIndexFive = 5;
    static int labelIndexTwo = 2;
    static int labelIndexSix = 6;

    /**
     * Built once at class initialisation; every image name used for a key begins with one of these
     * entries.
     */
    static String[] keyLabels = {
                            DeviceProperty.decode(""),
                            PbkdfHelper.xorString(""),
                            DeviceProperty.decode(""),
                            PbkdfHelper.xorString(""),
                            DeviceProperty.decode(""),
                            PbkdfHelper.xorString(""),
                            DeviceProperty.decode("")
    };

    static {
        // The static block runs after the array initialisers above, so the table lengths are
        // already known; typeFourChars is not part of this list.
        keyCodeCounts = new int[] {
                typeTwoChars.length,
                typeSixChars.length,
                typeSevenChars.length,
                typeEightChars.length,
                typeNineChars.length
        };
    }

    String packageName;
    Resources resources;

    private int symbolBackgroundId;
    private int digitBackgroundId;
    private int punctBackgroundId;
    private int keyBackgroundId;

    private int altBackgroundId;

    /**
     * Looks up five background resource ids by name in the application package; getIdentifier
     * gives 0 for a name that is not found. Must run before setKeyBackground or
     * applyStateBackground, and createKeyboardLayOut calls it before it creates the first key.
     */
    private void loadBackgroundIds() {
        symbolBackgroundId = resources.getIdentifier(
                PbkdfHelper.xorString(""),
                DeviceProperty.decode(""),
                packageName);
        digitBackgroundId = resources.getIdentifier(PbkdfHelper.xorString(""),
                DeviceProperty.decode(""),
                packageName);
        punctBackgroundId = resources.getIdentifier(PbkdfHelper.xorString(""),
                DeviceProperty.decode(""),
                packageName);
        keyBackgroundId = resources.getIdentifier(
                PbkdfHelper.xorString(""),
                DeviceProperty.decode(""),
                packageName);
        altBackgroundId = resources.getIdentifier(
                PbkdfHelper.xorString(""),
                DeviceProperty.decode(""),
                packageName);
    }

    /**
     * Swaps the background of a character key by hand for ONTOUCH_BASED mode. Pressed keys get
     * altBackgroundId on the numeric pad and punctBackgroundId elsewhere. Released keys get
     * keyBackgroundId on the numeric pad; otherwise codes below 10 get symbolBackgroundId unless
     * the type is TYPE_SPECIAL_CHAR, and all other codes get digitBackgroundId. For example, code
     * 4 on TYPE_QWERTY released gives symbolBackgroundId and code 12 gives digitBackgroundId.
     */
    private void setKeyBackground(BalloonKeyView key, boolean isDown) {

        if (key == null) return;

        if (key.keyCode >= 0) {
            if (isDown) {
                if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
                    key.setBackgroundResource(altBackgroundId);
                } else {
                    key.setBackgroundResource(punctBackgroundId);
                }
            } else {
                if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
                    key.setBackgroundResource(keyBackgroundId);
                } else if (keypadType != KeypadViewDialog.TYPE_SPECIAL_CHAR && key.keyCode < 10) {
                    key.setBackgroundResource(symbolBackgroundId);
                } else {
                    key.setBackgroundResource(digitBackgroundId);
                }
            }
        }

    }

    /**
     * Sets a pressed/unpressed state list background on a character key.
     * @param key
     */
    private void applyStateBackground(BalloonKeyView key) {
        // Key codes of character keys are their positions, so the first ten keys use a different
        // background from the rest.
        if (key == null) return;
        if (key.keyCode >= 0) {
            // The numeric pad uses one pair of backgrounds for every key; the early return skips
            // the per-code choice below.
            if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
                Drawable off = resources.getDrawable(keyBackgroundId);
                Drawable on = resources.getDrawable(altBackgroundId);
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(new int[] { -android.R.attr.state_pressed}, off);
                drawable.addState(new int[] { android.R.attr.state_pressed}, on);
                key.setBackgroundDrawable(drawable);
                return;
            }
            // Same choice of released background as in setKeyBackground, so switching between the
            // two interaction modes does not change how keys look.
            int offBackgroundId;
            if (keypadType != KeypadViewDialog.TYPE_SPECIAL_CHAR && key.keyCode < 10) {
                offBackgroundId = symbolBackgroundId;
            } else {
                offBackgroundId = digitBackgroundId;
            }
            Drawable off = resources.getDrawable(offBackgroundId);
            Drawable on = resources.getDrawable(punctBackgroundId);
            StateListDrawable drawable = new StateListDrawable();
            // StateListDrawable uses the first entry that matches; the not-pressed entry cannot
            // match a pressed key, so the order of the two addState calls does not matter.
            drawable.addState(new int[] { -android.R.attr.state_pressed}, off);
            drawable.addState(new int[] { android.R.attr.state_pressed}, on);

            key.setBackgroundDrawable(drawable);
        }
    }

    /**
     * maxWidth must be stored before init, because init reaches DetectResolution, which reads it.
     */
    public KeypadViewDialog(Context context, int keypadType, int dummyCount, StringBuffer data, int keyFlags, boolean sequentialKey, int maxWidth, boolean silent, int interactionMode) {
        super(context);
        this.maxWidth = maxWidth;
        init(keypadType, dummyCount, data, keyFlags, sequentialKey, silent, interactionMode);
    }

    /**
     * Returns the intrinsic size of the named drawable, or null if it is not found.
     * @param drawableName
     * @return
     */
    public Rect getImageSize(String drawableName) {
        // Returns null when the name has no resource or the drawable is null; otherwise left and
        // top are 0, so right and bottom hold the intrinsic width and height.
        int id = resources.getIdentifier(drawableName, DeviceProperty.decode(""),
                getContext().getPackageName());
            if (id == 0) {
                return null;
            }
            Drawable drawable = resources.getDrawable(id);
            if (drawable == null) {
                return null;
            }

            Rect size = new Rect();

            size.left = 0;
            size.right = drawable.getIntrinsicWidth();
            size.top = 0;
            size.bottom = drawable.getIntrinsicHeight();

            return size;
    }

    // Copies the space positions of rawText into insertText.
    private void insertSpaces(StringBuffer rawText, StringBuffer insertText) {
        // Walks rawText from the left and inserts a space into insertText at each index where
        // rawText has one, so earlier insertions shift the rest just as in rawText. For example,
        // rawText "a b" and insertText "ab" give "a b" after the insert at index 1.
        int length = rawText.length();

        for (int ii = 0; ii < length; ii++) {
            if (rawText.charAt(ii) == ' ') {
                insertText.insert(ii, ' ');
            }
        }

    }

    /**
     * Size of one key, taken from the first key's image, scaled once and then reused for every
     * later call.
     */
    int keyWidth = 0, keyHeight = 0;
    /**
     * Computes a character key's rectangle in keypad coordinates and stores the view in keyInfoMap
     * under id; a second key with the same id replaces the first.
     */
    public void KeyInfoAddList(BalloonKeyView view, int id, String backgroundImageName, int row, int col) {

        if (keyWidth == 0 || keyHeight == 0) {
            Rect size = getImageSize(backgroundImageName);

            keyWidth = size.right - size.left;
            keyHeight = size.bottom - size.top;

            keyWidth = Math.round(keyWidth * this.scaleRate);
            keyHeight = Math.round(keyHeight * this.scaleRate);

        }

        // the bottom row starts after the shift key, which may span two columns.
        if (row == 3) {
            float width = spaceWidth;
            col++;
            if (width > (keyWidth * 1.5f)) {
                col++;
            }
        }

        int xPos = 0;
        int yPos = 0;
        // The numeric pad uses rowOffset between columns and the other pads use keyGap;
        // DetectResolution gives both the same value. Example: leftMargin 4, keyWidth 100, gap 5
        // and col 2 give x = 4 + 200 + 10 = 214.
        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
            xPos = leftMargin + (col * keyWidth) +  (col * this.rowOffset);
        } else {
            xPos = leftMargin + (col * keyWidth) +  (col * this.keyGap);
        }
        // Each row adds one key height, one keyMargin and one innerGap; with topOffset 0,
        // keyMargin 5, keyHeight 80, innerGap 0 and row 1, y = 0 + 5 + 80 + 5 + 0 = 90.
        yPos =  topOffset + keyMargin + (row * keyHeight) + (row * keyMargin) + (innerGap * (row + 1));

        if (row > 3) yPos += extraBottomMargin;

        // spacing shifts every stored y down by the extra top margin that setKeyMargins gives the
        // first row.
        view.setInfo(id, xPos, yPos + spacing, keyWidth, keyHeight, row, col);

        keyInfoMap.put(Integer.valueOf(id), view);
    }

    /**
     * HashMap, so iteration order in GetCurrentKeyInfo is not defined; if two rectangles
     * overlapped, the key that wins would depend on that order.
     */
    Map<Integer, Object> keyInfoMap = new HashMap<Integer, Object>();

    /**
     * Paints an opaque rounded rectangle of corner radius r pixels, then draws the source with
     * SRC_IN, which keeps source pixels only where that rectangle has alpha, so the corners come
     * out transparent. The paint colour only supplies an opaque alpha and does not show in the
     * result.
     */
    public static Bitmap roundBitmap(Bitmap bitmap, float r) {

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();

        Canvas mCanvas;
        Paint paint = null;

        Bitmap bitmapRound = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(bitmapRound);
        paint = new Paint();

        final Rect outerBox = new Rect(0, 0, width, height);
        final RectF outerRect = new RectF(outerBox);

        paint.setAntiAlias(true);

        final int Color = 0xFF424242;

        // Clears the new bitmap to fully transparent before the mask is drawn.
        mCanvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color);
        mCanvas.drawRoundRect(outerRect, r, r, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        mCanvas.drawBitmap(bitmap, outerBox, outerBox, paint);

        return bitmapRound;
    }

    /**
     * Margin and flag fields are stored before init, because createKeyboardLayOut and
     * setKeyMargins read them while building the keys.
     */
    public KeypadViewDialog(Context context, int keypadType, int dummyCount, StringBuffer data, int keyFlags, boolean sequentialKey, int extraBottom, int innerGap_v, boolean disableSymbol, int maxWidth, boolean silentKeys, int interactionMode) {
        super(context);
        this.extraBottomMargin = extraBottom;
        this.disableSymbol = disableSymbol;
        this.innerGap = innerGap_v;
        this.maxWidth = maxWidth;

        init(keypadType, dummyCount, data, keyFlags, sequentialKey, silentKeys, interactionMode);

    }

    public float getEditCharScaleRate() {
        return this.editCharScale;
    }

    /**
     * Passes null held data, so padKeyText places the dummy keys at random.
     */
    public KeypadViewDialog(Context context, int keypadType, int dummyCount, int keyFlags, boolean sequentialKey, int extraBottom, int innerGap_v, int spacing_v, boolean disableSymbol, int maxWidth, boolean silentKeys, int interactionMode, boolean useTalkBack, boolean supportSpeakPassword, boolean showLabels, int language) {
        super(context);
        this.extraBottomMargin = extraBottom;
        this.disableSymbol = disableSymbol;
        this.innerGap = innerGap_v;
        this.spacing = spacing_v;
        this.useTalkBack = useTalkBack;
        this.supportSpeakPassword = supportSpeakPassword;
        this.language = language;
        this.showLabels = showLabels;
        this.maxWidth = maxWidth;

        init(keypadType, dummyCount, null, keyFlags, sequentialKey, silentKeys, interactionMode);

    }

    /**
     * Same as above without extraBottomMargin, disableSymbol and showLabels, which keep their
     * field defaults.
     */
    public KeypadViewDialog(Context context, int keypadType, int dummyCount, int keyFlags, boolean sequentialKey, int maxWidth, boolean silentKeys, int interactionMode, int innerGap_v, int spacing_v, boolean useTalkBack, boolean supportSpeakPassword, int language) {
        super(context);
        this.maxWidth = maxWidth;
        this.innerGap = innerGap_v;
        this.spacing = spacing_v;
        this.spacing = spacing_v;
        this.useTalkBack = useTalkBack;
        this.supportSpeakPassword = supportSpeakPassword;
        this.language = language;

        init(keypadType, dummyCount, null, keyFlags, sequentialKey, silentKeys, interactionMode);

    }

    public float getKeypadWidth() { return this.keypadWidth; }

    /**
     * Sets margins for one slot: layoutNumber is used by character and dummy keys, layoutLabel by
     * the shift and backspace keys of row 3. Every row gets keyMargin + innerGap on top, and the
     * first row's character keys also get spacing. Column 0 starts at leftMargin, except row-3
     * character keys on letter pads, which follow the shift key and so use keyGap. Other columns
     * use rowOffset on the numeric pad and keyGap elsewhere.
     */
    private void setKeyMargins(LinearLayout.LayoutParams layoutLabel, LinearLayout.LayoutParams layoutNumber, int col, int row) {
        layoutNumber.topMargin = (keyMargin + this.innerGap);
        layoutNumber.bottomMargin = 0;
        layoutLabel.topMargin = (keyMargin + this.innerGap);
        layoutLabel.bottomMargin = 0;

        // first row gets the extra spacing.
        if (row == 0) {
            layoutNumber.topMargin += this.spacing;
        }

        if (col == 0) {
            layoutLabel.leftMargin = leftMargin;
            layoutLabel.rightMargin = 0;
            if (row == 3 && keypadType != TYPE_NUMPAD)
            {
                layoutNumber.leftMargin = keyGap;
                layoutNumber.rightMargin = 0;
            }
            else
            {
                layoutNumber.leftMargin = leftMargin;
                layoutNumber.rightMargin = 0;
            }

        } else {
            if (keypadType == KeypadViewDialog.TYPE_NUMPAD)
            {
                layoutNumber.leftMargin = rowOffset;
                layoutNumber.rightMargin = 0;
                layoutLabel.leftMargin = rowLeftMargin;
                layoutLabel.rightMargin = 0;
            }
            else
            {
                layoutNumber.leftMargin = keyGap;
                layoutNumber.rightMargin = 0;
                layoutLabel.leftMargin = rowLeftMargin;
                layoutLabel.rightMargin = 0;
            }

        }

        // Only row 3 gets a bottom margin, and only once the screen size is known and
        // extraBottomMargin is at least 1.
        if (row == 3) {

            if (Global.debug) {
                Log.d(
                        "",
                        PbkdfHelper.xorString("")
                        + String.valueOf(screenWidth) + DeviceProperty.decode("")
                        + String.valueOf(screenHeight)
                        + PbkdfHelper.xorString("")
                        + extraBottomMargin
                );
            }

            if ((screenHeight == 0) || (screenWidth == 0)) {
                return;
            }

            if (extraBottomMargin < 1) {
                return;
            }
            else if (extraBottomMargin >= 50) {
                extraBottomMargin = 50;
                if (Global.debug) {
                    Log.d("", DeviceProperty.decode("") + String.valueOf(extraBottomMargin));
                }
                layoutNumber.bottomMargin = extraBottomMargin;
                layoutLabel.bottomMargin = extraBottomMargin;
                return;
            }
            if (Global.debug) {
                Log.d("", PbkdfHelper.xorString("") + String.valueOf(extraBottomMargin));
            }
            layoutNumber.bottomMargin = extraBottomMargin;
            layoutLabel.bottomMargin = extraBottomMargin;
        }
    }

    /**
     * Looks up the image by name and returns its intrinsic size, which callers scale into the
     * key's layout size. Resources.getDrawable throws Resources.NotFoundException for an unknown
     * id, so a missing image shows up as an exception here.
     */
    private Rect setKeyImage(BalloonKeyView key, String imageName, String imageDownName) {
        Rect resultSize = null;

        int id = resources.getIdentifier(imageName, DeviceProperty.decode(""), packageName);
        Drawable drawable = resources.getDrawable(id);

        if (drawable == null) {
            return null;
        }

        // Character keys keep the image as foreground and get their background from the
        // interaction mode: a state list in STATE_BASED mode, or a released background that
        // onInterceptTouchEvent swaps by hand.
        if (key.keyCode >= 0) {
            if (interactionMode == STATE_BASED) {
                applyStateBackground(key);
            } else {
                setKeyBackground(key, false);
            }
            key.setImageDrawable(drawable);
        } else {
            // Control keys use their own normal and pressed images as a state-list background.
            StateListDrawable stateDrawable = new StateListDrawable();

            id = resources.getIdentifier(imageDownName, PbkdfHelper.xorString(""), packageName);
            Drawable drawableDown = resources.getDrawable(id);

            if (drawable != null) {
                stateDrawable.addState(new int[] {
                    -android.R.attr.state_pressed
                }, drawable);
            }
            // When disableSymbol is set, the CODE_SYMBOL key gets no pressed image and so does not
            // change when pressed.
            if (!disableSymbol || key.keyCode != CODE_SYMBOL) {
                if (drawableDown != null) {
                    stateDrawable.addState(new int[] {
                        android.R.attr.state_pressed
                    }, drawableDown);
                }
            }

            key.setBackgroundDrawable(stateDrawable);
        }

        resultSize = new Rect(0, 0, drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight());

        return resultSize;
    }

    /**
     * Passes hardware keys through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Must be set before the first key release in ONTOUCH_BASED mode, because
     * onInterceptTouchEvent calls it without checking for null.
     */
    public void setKeypadActionListener(IKeypadActionListener keyListener) {
        this.keyListener = keyListener;
    }

    IKeypadActionListener keyListener;

    /**
     * Linear scan of the recorded key rectangles with inclusive bounds on all four edges; returns
     * the first key containing the point, or null. Dummy keys are never recorded, so touches on
     * them give null.
     */
    public BalloonKeyView GetCurrentKeyInfo(int x, int y) {
        BalloonKeyView view = null;
        Iterator<Map.Entry<Integer, Object>> it = keyInfoMap.entrySet().iterator();
        while (it.hasNext()) {
            view = (BalloonKeyView) it.next().getValue();

            if (x < view.originX) {
                continue;
            }
            if (x > view.right) {
                continue;
            }

            if (y < view.originY) {
                continue;
            }
            if (y > view.bottom) {
                continue;
            }

            if (Global.debug) {
                Log.i("",
                    DeviceProperty.decode("")
                    + view.keyIndex
                    + PbkdfHelper.xorString("")
                    + (char) view.keyIndex
                    + DeviceProperty.decode("")
                    + PbkdfHelper.xorString("")
                    + view.extraOffset
                    + DeviceProperty.decode("")
                    + view.balloonStyle
                );
            }

            if (Global.debug) {
                Log.i("",
                    PbkdfHelper.xorString("")
                    + view.originX
                    + DeviceProperty.decode("")
                    + view.originY
                    + PbkdfHelper.xorString("")
                    + view.right
                    + DeviceProperty.decode("")
                    + view.bottom
                );
            }

            return view;
        }

        return null;
    }

    public float getScaleRate() {
        return scaleRate;
    }

    /**
     * Order matters: keyText is filled first, then the context and resources are taken and dummies
     * are added, then the root layout is inflated and attached before createKeyboardLayOut, which
     * finds its row layouts with findViewById.
     */
    private void init(int key, int dummyCount, StringBuffer holdData, int keyFlags, boolean sequentialKey, boolean silent, int interactionMode) {

        keypadType = key;
        this.dummyCount = dummyCount;
        keyText = new StringBuffer(50);
        this.keyFlags = keyFlags;
        this.sequentialKey = sequentialKey;
        this.silentKeys = silent;
        this.interactionMode = interactionMode;

        switch (key) {

        case KeypadViewDialog.TYPE_NUMPAD:
            // The append sits in the update clause of the for statement; each table entry becomes
            // one char of keyText.
            for (int ii = 0; ii < typeFourChars.length; keyText.append((char) typeFourChars[ii++]));
            break;
        case KeypadViewDialog.TYPE_QWERTY:
            for (int ii = 0; ii < typeTwoChars.length; keyText.append((char) typeTwoChars[ii++]));
            break;

        case KeypadViewDialog.TYPE_QWERTY_SHIFT:
            for (int ii = 0; ii < typeSixChars.length; keyText.append((char) typeSixChars[ii++]));
            break;

        case KeypadViewDialog.TYPE_QWERTY_ANOTHER:
            for (int ii = 0; ii < typeSevenChars.length; keyText.append((char) typeSevenChars[ii++]));
            break;

        case KeypadViewDialog.TYPE_QWERTY_ANOTHER_SHIFT:
            for (int ii = 0; ii < typeEightChars.length; keyText.append((char) typeEightChars[ii++]));
            break;

        case KeypadViewDialog.TYPE_SPECIAL_CHAR:
            for (int ii = 0; ii < typeNineChars.length; keyText.append((char) typeNineChars[ii++]));
            break;

        default:
            break;
        }

        context = getContext();
        resources = getResources();
        packageName = context.getPackageName();

        // Without held data the dummy positions are random; with it they copy the space positions
        // of holdData.
        if (holdData == null) {
            padKeyText();
        } else {
            this.insertSpaces(holdData, keyText);
        }

        this.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        int resid = resources.getIdentifier(PbkdfHelper.xorString(""), DeviceProperty.decode(""), packageName);
        // The inflater is obtained through getSystemService with a service name from
        // PbkdfHelper.xorString and cast to LayoutInflater.
        inflater = (LayoutInflater) context.getSystemService(PbkdfHelper.xorString(""));

        rootView = inflater.inflate(resid, null);
        // Inflated without a parent, then added with wrap-content size as the only child created
        // here.
        addView(rootView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        this.createKeyboardLayOut();

        this.setOnTouchListener(this);
    }

    View rootView;

    // Finds the key with code CODE_SPACE in the bottom row.
    protected BalloonKeyView getSpaceKey() {
        // Scans the bottom-row layout (rowIds[4]) and returns the first child whose code is
        // CODE_SPACE, or null; every child is cast to BalloonKeyView.
        BalloonKeyView view = null;

        int id = resources.getIdentifier(
                rowIds[KEY_ROWS_FOUR],
                DeviceProperty.decode(""),
                packageName);

        LinearLayout linearLayout = (LinearLayout) this.findViewById(id);

        int viewCount = linearLayout.getChildCount();

        for (int ii = 0; ii < viewCount; ii++) {

            view = (BalloonKeyView) linearLayout.getChildAt(ii);
            if ((view.keyCode == KeypadViewDialog.CODE_SPACE)) {
                break;
            }

            view = null;
        }

        return view;
    }

    //
    // Builds the key rows from keyText and then the bottom row of control keys.
    //
    protected void createKeyboardLayOut() {

        // Slots per row: 11 on the letter pads and 4 on the numeric pad. numberKeyOffset counts
        // the character keys made so far and becomes each key's code; charCount is the read
        // position in keyText.
        int maxNumberSize = 11;
        int numberKeyOffset = 0;
        int charCount = 0;

        DetectResolution();

        // Unless the support flag equals 2, shows a toast, marks the keypad unsupported and
        // creates no keys; isSupported reports this to callers.
        if (KeypadView.galaxyTabSupport != 2) {
            Toast.makeText(context, PbkdfHelper.xorString(""), Toast.LENGTH_LONG).show();
            supported = false;
            return;
        }

        int altKeyCode = 1;
        // Control-key table for the bottom row; keyCode counts how many of its entries rows above
        // have already used, so the bottom-row loop starts after them.
        int[][] tableCopy = layoutNormal;
        int keyCode = 0;

        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
            maxNumberSize = 4;
            tableCopy = layoutNumpad;
            resources.getIdentifier(spaceLabel, DeviceProperty.decode(""), packageName);

        } else {
            if (keypadType == KeypadViewDialog.TYPE_SPECIAL_CHAR) {
                tableCopy = layoutSpecialChar;
            }
            resources.getIdentifier(spaceLabelAlt, PbkdfHelper.xorString(""), packageName);
        }

        // Cap on character keys: the length of the code table for this type; any other type leaves
        // 0, and no character keys are made.
        int keyCount = 0;

        switch (keypadType) {
            case KeypadViewDialog.TYPE_NUMPAD:
                keyCount = KeypadViewDialog.typeFourChars.length;
                break;
            case KeypadViewDialog.TYPE_QWERTY:
                keyCount = KeypadViewDialog.typeTwoChars.length;
                break;
            case KeypadViewDialog.TYPE_QWERTY_SHIFT:
                keyCount = KeypadViewDialog.typeSixChars.length;
                break;
            case KeypadViewDialog.TYPE_QWERTY_ANOTHER:
                keyCount = KeypadViewDialog.typeSevenChars.length;
                break;
            case KeypadViewDialog.TYPE_QWERTY_ANOTHER_SHIFT:
                keyCount = KeypadViewDialog.typeEightChars.length;
                break;
            case KeypadViewDialog.TYPE_SPECIAL_CHAR:
                keyCount = KeypadViewDialog.typeNineChars.length;
                break;
            default:
                break;
        }

        String label = null;

        loadBackgroundIds();

        BalloonKeyView view;
        LinearLayout rowLayout;

        int rowCount1 = 0;
        // Four character rows on letter pads and three on the numeric pad, so the row-3 control
        // keys below appear only on letter pads.
        int maxNo = 4;

        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
            maxNo = 3;
        }

        while (rowCount1 < maxNo) {

            int rowId = resources.getIdentifier(rowIds[rowCount1], DeviceProperty.decode(""), packageName);
            rowLayout = (LinearLayout) this.findViewById(rowId);

            for (int ii = 0; ii < maxNumberSize; ii++) {

                LinearLayout.LayoutParams layoutLabel = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams layoutNumber = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                setKeyMargins(layoutLabel, layoutNumber, ii, rowCount1);

                // Row 3 of a letter pad holds the shift key (before slot 0), character slots 0 to
                // 7, and the backspace key, added at slot 8, which ends the row. Both come from
                // layoutNormal, entries 0 and 1, whatever table was chosen.
                if (rowCount1 == KeypadViewDialog.KEY_ROWS_FOUR - 1) {
                    if (ii == 0) {

                        // The shift image differs between the plain and the shifted letter types,
                        // and on shifted types also with showLabels.
                        if (keypadType != KeypadViewDialog.TYPE_QWERTY_SHIFT && keypadType != KeypadViewDialog.TYPE_QWERTY_ANOTHER_SHIFT) {
                            label = keyLabels[labelIndexFive] + DeviceProperty.decode("");
                        } else if (showLabels) {
                            label = keyLabels[labelIndexFive] + PbkdfHelper.xorString("");
                        } else {
                            label = keyLabels[labelIndexFive] + "";
                        }

                        view = new BalloonKeyView(context, layoutNormal[0][1]);

                        Rect fontSize = setKeyImage(view, label, label + PbkdfHelper.xorString(""));

                        view.setOnClickListener(this);

                        layoutLabel.width  = snapToKeyX(Math.round(fontSize.right * scaleRate));
                        layoutLabel.height = Math.round(fontSize.bottom * scaleRate);

                        view.setLayoutParams(layoutLabel);

                        view.setFocusable(false);

                        if (keypadType != KeypadViewDialog.TYPE_QWERTY_SHIFT && keypadType != KeypadViewDialog.TYPE_QWERTY_ANOTHER_SHIFT) {
                            view.setContentDescription(PbkdfHelper.xorString(""));
                        } else {
                            view.setContentDescription(DeviceProperty.decode(""));
                        }

                        rowLayout.addView(view);

                        if (silentKeys) {
                            view.setSoundEffectsEnabled(false);
                        }

                        keyCode++;

                        // Unsnapped scaled width of the shift image, read later by KeyInfoAddList
                        // for the row-3 column shift.
                        spaceWidth = Math.round((fontSize.right - fontSize.left) * scaleRate);
                    }

                    // The break leaves the slot loop, so no character is read for slot 8; the next
                    // row starts with the next character of keyText.
                    if (ii == 8) {
                        label = keyLabels[labelIndexFive] + layoutNormal[1][0];
                        view = new BalloonKeyView(context, layoutNormal[1][1]);

                        Rect fontSize = setKeyImage(view, label, label + DeviceProperty.decode(""));

                        view.setOnClickListener(this);

                        layoutLabel.width = snapToKeyX(Math.round(fontSize.right * scaleRate));
                        layoutLabel.height = Math.round(fontSize.bottom * scaleRate);

                        view.setLayoutParams(layoutLabel);
                        view.setFocusable(false);

                        if (useTalkBack) {
                            view.setContentDescription(PbkdfHelper.xorString(""));
                        } else {
                            view.setContentDescription(DeviceProperty.decode(""));
                        }

                        rowLayout.addView(view);

                        if (silentKeys) {
                            view.setSoundEffectsEnabled(false);
                        }

                        keyCode++;

                        break;
                    }

                }

                // The row ends early when keyText runs out.
                if (charCount >= keyText.length()) {
                    break;
                }

                char desiredChar = keyText.charAt(charCount++);

                // A space makes a dummy key: code CODE_DUMMY, the shared dummy image, a touch
                // listener that does not consume events, and no entry in keyInfoMap, so pressing
                // it reports nothing.
                if (desiredChar == ' ') {
                    view = new BalloonKeyView(context, CODE_DUMMY);

                    label = (keypadType == KeypadViewDialog.TYPE_NUMPAD)
                                    ? KeypadViewDialog.spaceLabel
                                    : KeypadViewDialog.spaceLabelAlt;

                    Rect fontSize = setKeyImage(view, label, label);

                    view.setOnTouchListener(this);

                    layoutNumber.width = snapToKeyX(Math.round(fontSize.right * scaleRate));
                    layoutNumber.height = Math.round(fontSize.bottom * scaleRate);

                    view.setLayoutParams(layoutNumber);
                    if (useTalkBack) {
                        view.setContentDescription("");
                    } else {
                        view.setContentDescription("");
                    }

                    rowLayout.addView(view);
                } else {
                    // Stops the row once as many character keys exist as the code table has
                    // entries.
                    if (keyCount <= numberKeyOffset) {
                        break;
                    }

                    // The result of TransKeyCipher.DEC_WORD picks the image name below and is the
                    // id under which the key is stored in keyInfoMap.
                    char decryptChar = (char) TransKeyCipher.DEC_WORD(desiredChar);

                    // Letters map to their alphabet position, for example 'c' to prefix + 2;
                    // digits map to the key's position, not to the digit.
                    if (Character.isLowerCase(decryptChar)) {
                        label = keyLabels[labelIndexLower] + (decryptChar - 'a');
                    } else if (Character.isUpperCase(decryptChar)) {
                        label = keyLabels[labelIndexUpper] + (decryptChar - 'A');
                    } else if (Character.isDigit(decryptChar)) {
                        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
                            label = keyLabels[labelIndexFour] + numberKeyOffset;
                        } else {
                            label = keyLabels[labelIndexTwo] + numberKeyOffset;
                        }
                    } else if (!Character.isSpace(decryptChar)) {
                        int temp = 0;
                        // Symbols at positions 10 to 20 share the digit prefix; positions from 21
                        // use the symbol prefix with 11 subtracted, for example 23 becomes 12, and
                        // positions below 10 use it unchanged. A whitespace character leaves label
                        // as it was.
                        if (numberKeyOffset >= 10 && numberKeyOffset < 21) {
                            label = keyLabels[labelIndexTwo] + numberKeyOffset;
                        } else {
                            if (numberKeyOffset >= 21) {
                                temp = numberKeyOffset - 11;
                            } else {
                                temp = numberKeyOffset;
                            }
                            label = keyLabels[labelIndexThree] + temp;
                        }
                    }

                    // The key code is the key's position among character keys, which is what
                    // setKeyBackground compares with 10.
                    view = new BalloonKeyView(context, numberKeyOffset);
                    view.setClickable(true);

                    if (this.useTalkBack && altKeyCode != 0) {
                        view.setContentDescription(mapLabelName(String.valueOf(decryptChar)));
                    } else {
                        view.setContentDescription(PbkdfHelper.xorString(""));
                    }

                    Rect fontSize = setKeyImage(view, label, label + DeviceProperty.decode(""));
                    // In ONTOUCH_BASED mode the key gets the non-consuming touch listener and
                    // reporting happens in onInterceptTouchEvent; otherwise a click reports it
                    // through onClick.
                    if (interactionMode == ONTOUCH_BASED) {
                        view.setOnTouchListener(this);
                    } else {
                        view.setOnClickListener(this);
                    }

                    // Character keys take the exact scaled size, while control and dummy keys are
                    // snapped to column edges.
                    layoutNumber.width = Math.round(fontSize.right * scaleRate);
                    layoutNumber.height = Math.round(fontSize.bottom * scaleRate);

                    view.setLayoutParams(layoutNumber);
                    view.setFocusable(false);
                    rowLayout.addView(view);

                    numberKeyOffset++;

                    // Records the key's rectangle; label is used for the size lookup only on the
                    // first call, when keyWidth is still 0.
                    this.KeyInfoAddList(view, decryptChar, label, rowCount1, ii);

                }

            }
            rowCount1++;

        }

        //
        // Bottom row of control keys.
        //
        int rowId = resources.getIdentifier(rowIds[KEY_ROWS_FOUR],
                PbkdfHelper.xorString(""),
                packageName);
        rowLayout = (LinearLayout) this.findViewById(rowId);

        int ii = 0;

        // Adds the remaining control-key entries to the bottom row, starting after those used in
        // row 3 (index 2 on letter pads, 0 on the numeric pad).
        for (; keyCode < tableCopy.length; keyCode++) {

            // An entry with CODE_CANCEL is passed over by moving to the next entry, so no cancel
            // key is added.
            if (tableCopy[keyCode][1] == CODE_CANCEL) {
                keyCode++;
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            layoutParams.topMargin = keyMargin;
            layoutParams.bottomMargin = keyMargin;

            // The first bottom-row key starts at leftMargin; the others sit one gap after the
            // previous key.
            if (ii == 0) {
                ii++;
                layoutParams.leftMargin = leftMargin;
                layoutParams.rightMargin = 0;
            } else {
                if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
                    layoutParams.leftMargin = rowOffset;
                    layoutParams.rightMargin = 0;
                } else {
                    layoutParams.leftMargin = rowLeftMargin;
                    layoutParams.rightMargin = 0;
                }
                ii++;
            }

            String imageName2;

            if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
                // Image name is the control-key prefix plus the table's image number, for example
                // prefix + 4 for the space entry.
                imageName2 = keyLabels[labelIndexSix] + tableCopy[keyCode][0];
            } else {
                imageName2 = keyLabels[labelIndexFive] + tableCopy[keyCode][0];
            }

            view = new BalloonKeyView(context, tableCopy[keyCode][1]);

            // Only the image names listed here get a suffix chosen by language; values outside 1
            // to 7 keep the plain name.
            if (imageName2.equals(DeviceProperty.decode(""))
                    || imageName2.equals(PbkdfHelper.xorString(""))
                    || imageName2.equals(DeviceProperty.decode(""))
                    || imageName2.equals(PbkdfHelper.xorString(""))
                    || imageName2.equals(DeviceProperty.decode(""))
                    || imageName2.equals(PbkdfHelper.xorString(""))
                    || imageName2.equals(DeviceProperty.decode(""))
                    || imageName2.equals(PbkdfHelper.xorString(""))
                    || imageName2.equals(DeviceProperty.decode(""))
                    || imageName2.equals(PbkdfHelper.xorString("")))
            {
                // colour variant postfix of the key image.
                switch (language) {
                case 1:
                    imageName2 += DeviceProperty.decode("");
                    break;
                case 2:
                    imageName2 += PbkdfHelper.xorString("");
                    break;
                case 3:
                    imageName2 += DeviceProperty.decode("");
                    break;
                case 4:
                    imageName2 += DeviceProperty.decode("");
                    break;
                case 5:
                    imageName2 += DeviceProperty.decode("");
                    break;
                case 6:
                    imageName2 += PbkdfHelper.xorString("");
                    break;
                case 7:
                    imageName2 += PbkdfHelper.xorString("");
                    break;
                default:
                    break;
                }
            }

            Rect fontSize = setKeyImage(view, imageName2, imageName2 + PbkdfHelper.xorString(""));

            view.setOnClickListener(this);

            // The last key gets leftMargin on its right, so the bottom row has equal outer
            // margins.
            if (keyCode == tableCopy.length - 1) {
                layoutParams.rightMargin = leftMargin;
            }

            layoutParams.width = snapToKeyX(Math.round(fontSize.right * scaleRate));
            layoutParams.height = Math.round(fontSize.bottom * scaleRate);

            view.setLayoutParams(layoutParams);

            view.setFocusable(false);

            // Control codes listed here get fixed descriptions; space depends on useTalkBack, and
            // without it every other key, including space and shift, gets the generic description
            // below.
            if (view.keyCode == CODE_LETTER_SWITCH) {
                view.setContentDescription(DeviceProperty.decode(""));
            } else if (view.keyCode == CODE_SYMBOL) {
                view.setContentDescription(PbkdfHelper.xorString(""));
            } else if (view.keyCode == CODE_SYMBOL_RETURN) {
                view.setContentDescription(DeviceProperty.decode(""));
            } else if (view.keyCode == CODE_DONE) {
                view.setContentDescription(PbkdfHelper.xorString(""));
            } else if (view.keyCode == CODE_CANCEL) {
                view.setContentDescription(DeviceProperty.decode(""));
            } else if (view.keyCode == CODE_BACKSPACE) {
                view.setContentDescription(PbkdfHelper.xorString(""));
            }
            if (useTalkBack) {
                if (view.keyCode == CODE_SPACE) {
                    if (altKeyCode != 0) {
                        view.setContentDescription(DeviceProperty.decode(""));
                    } else {
                        view.setContentDescription(PbkdfHelper.xorString(""));
                    }
                }
            } else if (view.keyCode != CODE_LETTER_SWITCH && view.keyCode != CODE_SYMBOL &&
                    view.keyCode != CODE_SYMBOL_RETURN  && view.keyCode != CODE_DONE &&
                    view.keyCode != CODE_CANCEL && view.keyCode != CODE_BACKSPACE) {
                view.setContentDescription(DeviceProperty.decode(""));
            }

            rowLayout.addView(view);

            // Only the backspace key is long-clickable.
            if (tableCopy[keyCode][1] == CODE_BACKSPACE) {
                view.setLongClickable(true);
            }

            if (silentKeys) {
                view.setSoundEffectsEnabled(false);
            }
        }
    }

    /**
     * Layout id names of the four character rows (indexes 0 to 3) and the bottom control row
     * (index 4, KEY_ROWS_FOUR).
     */
    static final String[] rowIds = {
            PbkdfHelper.xorString(""),
            DeviceProperty.decode(""),
            PbkdfHelper.xorString(""),
            DeviceProperty.decode(""), PbkdfHelper.xorString("")
    };

    private final int DEFAULT_ROWS = 4;
    private final int DEFAULT_PADDING = 4;
    private final int DEFAULT_MAX_WIDTH = 10;
    /**
     * Reference screen sizes for editCharScale: 480 for width in portrait, 800 in landscape.
     */
    private final float referenceWidth = 480.0F;
    private final float referenceHeight = 800.0F;

    DeviceProperty screenMan;

    /**
     * Reads the screen size and densities, then derives every key dimension from one reference key
     * image. For example, maxWidth 1080, scale 3.0, leftMargin 4, keySize 90, 11 keys and gap 4
     * give scaleRate = (1080 - 60 - 8) / (990 + 40), about 0.98; keyGap becomes 4, scaled key
     * width 88, and keypadWidth = 968 + 40 + 8 = 1016. Returns screenWidth.
     */
    protected int DetectResolution() {

        screenMan = new DeviceProperty();

        screenMan.init(context);
        screenMan.getResolutionName();

        screenHeight = screenMan.getHeight();
        screenWidth = screenMan.getWidth();

        density = screenMan.getDensityDpi();
        scale = screenMan.getScaledDensity();

        float standardResolution = 0f;
        if (screenMan.isPortrait()) {
            standardResolution = referenceWidth;
            // Screen width over the reference size; a 1080-wide portrait screen gives 1080 / 480 =
            // 2.25.
            editCharScale = screenWidth / standardResolution;
        } else {
            standardResolution = referenceHeight;
            editCharScale = screenWidth / standardResolution;
        }

        int resolutionCode = screenMan.resolutionCode;

        int totalKeys = 11;
        int padding = DEFAULT_PADDING;

        // Eleven keys per row fix the scale on letter pads and four on the numeric pad.
        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
            totalKeys = 4;
        }

        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
            keyGap = (int) (DEFAULT_PADDING * scale / 1.5F);
            leftMargin =  DEFAULT_PADDING;
        } else {
            keyGap = (int) (DEFAULT_PADDING * scale / 1.5F);
            leftMargin =  DEFAULT_PADDING;
        }

        // A maxWidth of 0 or one wider than the screen falls back to the full screen width.
        maxWidth = maxWidth != 0 && maxWidth <= screenWidth ? maxWidth : screenWidth;

        int keySize = 0;
        // The unscaled padding is used in the scale formula; it is replaced by its scaled value
        // after scaleRate is known.
        keyGap = padding;

        int id = 0;
        if (keypadType == KeypadViewDialog.TYPE_NUMPAD) {
            id = resources.getIdentifier(keyLabels[labelIndexFour] + PbkdfHelper.xorString(""), DeviceProperty.decode(""), packageName);
        }
        else {
            id = resources.getIdentifier(keyLabels[labelIndexTwo] + PbkdfHelper.xorString(""), DeviceProperty.decode(""), packageName);
        }

        // The reference image is a digit key of this pad type; its intrinsic width is the unscaled
        // key size.
        Drawable drawable = resources.getDrawable(id);

        keySize = drawable.getIntrinsicWidth();

        // scale the keys so that the whole row fits into maxWidth.
        this.scaleRate = (maxWidth - (DEFAULT_MAX_WIDTH * scale * 2) - (leftMargin * 2)) / ((keySize * totalKeys) + (keyGap * (totalKeys - 1)));
        // All gaps and margins between keys take the same scaled padding.
        keyGap = Math.round(padding * scaleRate);
        keyMargin = keyGap;
        rowLeftMargin = keyGap;
        rowOffset = keyGap;

        int keyScaleWidth = Math.round(keySize * scaleRate);

        xPositions = new HashMap<Integer, Integer>();

        // Column ii + 1 ends at (ii + 1) key widths plus ii gaps; with key width 88 and gap 4 the
        // first three edges are 88, 180 and 272.
        for (int ii = 0; ii < totalKeys; ii++) {
            xPositions.put(Integer.valueOf(ii + 1), Math.round((float) ((keyScaleWidth * (ii + 1)) + keyGap * ii)));
        }

        keypadWidth = (keyScaleWidth * totalKeys) + (keyGap * (totalKeys - 1)) + (leftMargin * 2);

        return screenWidth;
    }

    public boolean isSupported() {
        return this.supported;
    }

    /**
     * ONTOUCH_BASED routes character keys through onInterceptTouchEvent; STATE_BASED uses
     * state-list backgrounds and click listeners.
     */
    public final static int ONTOUCH_BASED = 0;
    public final static int STATE_BASED = 1;

    int interactionMode = 0;

    /**
     * In ONTOUCH_BASED mode, tracks the finger over the recorded key rectangles on every event
     * that reaches this layout. It always returns the superclass result, so events still reach the
     * child views.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        BalloonKeyView view = null;
        if (Global.debug) {
            Log.i("", PbkdfHelper.xorString("") + event);
        }

        if (interactionMode == STATE_BASED) {
            return super.onInterceptTouchEvent(event);
        }

        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE: {
            // save current touch position.
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // Down and move events highlight the key under the finger; backgrounds change only
            // when the key differs from the last one, so moving inside one key does no redraw
            // work.
            view = GetCurrentKeyInfo(touchX, touchY);
            if (view != null) {
                pressedCode = view.keyIndex;
                if (lastPressedCode != pressedCode) {
                    lastPressedCode = pressedCode;

                    // reset the previously dragged key.
                    setKeyBackground(currentKey, false);

                    setKeyBackground(view, true);
                    currentKey = view;
                }
            } else {
                // Leaving all keys clears the tracked code and unhighlights the last key;
                // setKeyBackground ignores a null key.
                lastPressedCode = 0;
                pressedCode = 0;

                setKeyBackground(currentKey, false);
                currentKey = null;
            }

            break;
        }

        case MotionEvent.ACTION_UP: {
            touchX = (int) event.getX();
            touchY = (int) event.getY();

            // Release reports the key under the finger, even if the press began on another key,
            // and resets all tracking state.
            view = GetCurrentKeyInfo(touchX, touchY);

            if (view != null) {
                keyListener.onKey(view);
                setKeyBackground(view, false);
                currentKey = null;
            } else {
                setKeyBackground(currentKey, false);
                currentKey = null;
            }

            lastPressedCode = 0;
            pressedCode = 0;

            break;
        }

        default:
            break;
        }
        return super.onInterceptTouchEvent(event);

    }

    /**
     * Rounds x to the nearer of the two column edges around it. With edges 88 and 180, x = 170
     * gives 180 (10 < 82) and x = 100 gives 88; ties go to the lower edge. Values up to the first
     * edge give the first edge, values beyond the last edge, or a null map, return x unchanged.
     */
    private int snapToKeyX(int x) {
        if (xPositions == null) {
            return x;
        }

        for (int ii = 1; ii <= xPositions.size(); ii++) {
            if (xPositions.get(ii) != null && xPositions.get(ii).intValue() >= x) {
                // special case for first.
                if (ii == 1) {
                    return xPositions.get(ii).intValue();
                }
                // if the upper position is closer, select upper.
                if (xPositions.get(ii).intValue() - x < x - xPositions.get(ii - 1).intValue()) {
                    return xPositions.get(ii).intValue();
                }
                // otherwise return lower.
                return xPositions.get(ii - 1).intValue();
            }
        }

        return x;
    }

    boolean sequentialKey = false;

    // Inserts spaces at random positions of keyText.
    private void padKeyText()
    {
        int length = this.keyText.length();
        int padrange = length + this.dummyCount;
        boolean done = false;

        try {
            SecureRandom secureRand = SecureRandom.getInstance(DeviceProperty.decode(""));

            // SCRAMBLE !!!
            switch (keypadType) {
            case TYPE_QWERTY:
            case TYPE_QWERTY_SHIFT: {
                // The loop body runs once, since done is set at its end. It inserts five spaces
                // into fixed windows of the growing text: 0 to 10, 11 to 21, 22 to 31, 22 to 32
                // and 33 to 40.
                while (!done) {
                    int start = 0;
                    int rand = secureRand.nextInt(11);

                    keyText.insert(start + rand, ' ');

                    start = 11;

                    rand = secureRand.nextInt(11);

                    keyText.insert(start + rand, ' ');

                    start = 22;

                    rand = secureRand.nextInt(10);

                    keyText.insert(start + rand, ' ');

                    rand = secureRand.nextInt(11);

                    keyText.insert(start + rand, ' ');

                    start = 33;

                    rand = secureRand.nextInt(8);

                    keyText.insert(start + rand, ' ');
                    done = true;
                }
                break;
            }
            // One space goes into the first 11 positions, then dummyCount more at 11 plus an
            // offset below the original length minus 11. For length 30 and dummyCount 4, five
            // spaces are added and the later ones land at 11 to 29. The text must be longer than
            // 11, because nextInt needs a positive bound.
            case TYPE_QWERTY_ANOTHER:
            case TYPE_QWERTY_ANOTHER_SHIFT: {
                int start = 0;
                int finish  = 11 - start;
                int rand = secureRand.nextInt(finish);

                keyText.insert(start + rand, ' ');

                // length is not updated after the first insert, so the loop below still adds
                // exactly dummyCount spaces.
                finish = length - 11;

                // randomly insert spaces after the first row.
                while (length < padrange) {

                    rand = secureRand.nextInt(finish);

                    keyText.insert(11 + rand, ' ');

                    int newLength = keyText.length();
                    if (length < newLength) {
                        length = newLength;
                    }
                }
                break;
            }
            default:
                // randomly insert space.
                while (length < padrange) {
                    // Each space goes at an index below the current length, so it is never
                    // appended at the end; length grows by one each time, giving dummyCount
                    // inserts. An empty keyText with dummyCount above 0 makes nextInt throw
                    // IllegalArgumentException.
                    int rand = secureRand.nextInt(length);
                    keyText.insert(rand, ' ');
                    int newLength = keyText.length();
                    if (length < newLength) {
                        length = newLength;
                    }
                }
                break;
            }

        } catch (NoSuchAlgorithmException e) {
            if (Global.debug) {
                Log.d(PbkdfHelper.xorString(""), e.getStackTrace().toString());
            }
        }

        // The special-character pad gets a fixed tail after the random spaces, so that tail never
        // contains dummies.
        if (keypadType == KeypadViewDialog.TYPE_SPECIAL_CHAR) {
            keyText.append(DeviceProperty.decode(""));
        }

    }

    // Maps a key character to the text used as its content description.
    private String mapLabelName(String name) {
        if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        } else if (name.equals(DeviceProperty.decode(""))) {
            name = PbkdfHelper.xorString("");
        }

        return name;
    }

    private final int KEYS_ROWS_ELEVEN = 11;
    private final int KEY_PAD = 4;

    // control keys of the bottom row: {image number, key code}.
    static final int[][] layoutNormal = {
        {1, CODE_SHIFT},
        {0, CODE_BACKSPACE},
        {3, CODE_LETTER_SWITCH},
        {2, CODE_SYMBOL},
        {4, CODE_SPACE},
        {9, CODE_CANCEL},
        {5, CODE_DONE},
    };

    // control keys for TYPE_SPECIAL_CHAR.
    static final int[][] layoutSpecialChar = {
        {1, CODE_SHIFT},
        {0, CODE_BACKSPACE},
        {3, CODE_LETTER_SWITCH},
        {7, CODE_SYMBOL_RETURN},
        {4, CODE_SPACE},
        {9, CODE_CANCEL},
        {5, CODE_DONE},
    };

    // control keys for the numeric pad (TYPE_NUMPAD).
    static final int[][] layoutNumpad = {
        {0, CODE_BACKSPACE},
        {9, CODE_CANCEL},
        {5, CODE_DONE},
    };

}
