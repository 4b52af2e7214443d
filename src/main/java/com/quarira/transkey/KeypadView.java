/*
 * Builds an on-screen keypad inside a RelativeLayout and reports key input to an
 * IKeypadActionListener. initKeypad fills keyText with one character per key slot for the chosen
 * keypad type and marks extra dummy slots with spaces, either at fresh random positions or at
 * stored ones. It then inflates the keypad layout and calls createKeyboardLayOut, which sizes
 * everything from DetectResolution, adds one BalloonKeyView per slot to the row layouts and adds
 * the function keys to a fifth row. Each real key's rectangle goes into keyInfoMap. When clickMode
 * is not MODE_TOUCH, onInterceptTouchEvent hit-tests touches against those rectangles; otherwise
 * onClick forwards ordinary clicks.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for function keys and for click-mode character keys, and as the
 * touch listener for dummy keys, touch-mode character keys and the view itself; its onTouch
 * consumes nothing.
 */
public class KeypadView extends RelativeLayout implements View.OnClickListener, View.OnTouchListener 	
{
    public final static int ROW_COUNT_DEFAULT = 4;
    public final static int PAD_DEFAULT = 4;
    public final static int SPACE_ROW = 3;

    /**
     * Function keys use negative codes, while character keys are built with their non-negative
     * index in the codes array. setKeyDrawable relies on that sign to choose how a key is drawn,
     * so CODE_DUMMY keys, being negative, take the function-key drawing path.
     */
    public final static int CODE_SHIFT = -6;
    public final static int CODE_NONE = 0;
    public final static int CODE_LETTER_SWITCH = -1;
    public final static int CODE_SYMBOL_RETURN = -3;
    public final static int CODE_SYMBOL = -2;
    public final static int CODE_SPACE = -4;
    public final static int CODE_DELETE = -7;
    public final static int CODE_DONE = -5;
    public final static int CODE_CANCEL = -10;
    public final static int CODE_DUMMY = -9;
    public final static int CODE_BACKSPACE = -8;

    public final static String LABEL_UNUSED_1 = "";
    public final static String LABEL_UNUSED_2 = "";
    public final static String LABEL_UNUSED_3 = "";
    public final static String LABEL_UNUSED_4 = "";
    public final static String LABEL_UNUSED_5 = "";
    public final static String LABEL_UNUSED_6 = "";
    public final static String LABEL_UNUSED_7 = "";
    public final static String LABEL_UNUSED_8 = "";
    public final static String LABEL_UNUSED_9 = "";
    public final static String LABEL_UNUSED_10 = "";
    public final static String LABEL_UNUSED_11 = "";
    public final static String LABEL_UNUSED_12 = "";
    private final static String LABEL_UNUSED_13 = "";
    public final static String LABEL_UNUSED_14 = "";
    public final static String LABEL_UNUSED_15 = "";
    public final static String LABEL_UNUSED_16 = "";
    public final static String LABEL_UNUSED_17 = "";
    public final static String LABEL_UNUSED_18 = "";
    public final static String LABEL_UNUSED_19 = "";
    private final static String LABEL_UNUSED_20 = "";

    /**
     * Values for clickMode. With MODE_TOUCH, keys get click listeners and pressed-state
     * backgrounds. With MODE_NONE, the view hit-tests touches itself in onInterceptTouchEvent.
     */
    public final static int MODE_NONE = 0;
    public final static int MODE_TOUCH = 1;

    /**
     * Keypad type values. TYPE_NONE shares 0 with TYPE_DEFAULT and TYPE_ONE_ALT shares 1 with
     * TYPE_ONE, so code comparing keypadType cannot tell those pairs apart.
     */
    public final static int TYPE_DEFAULT = 0;
    public final static int TYPE_SYMBOL = 2;

    public final static int TYPE_ONE = 1;
    public final static int TYPE_THREE = 3;
    public final static int TYPE_NUMPAD = 4;

    /**
     * Dummy placement treats these in pairs: TYPE_QWERTY with TYPE_QWERTY_SHIFT gets fixed per-row
     * offsets, and TYPE_QWERTY_ANOTHER with TYPE_QWERTY_ANOTHER_SHIFT gets one row-0 dummy plus
     * the rest after slot 11. All four share one stored index list.
     */
    public final static int TYPE_QWERTY = 5;
    public final static int TYPE_QWERTY_ANOTHER = 7;
    public final static int TYPE_QWERTY_SHIFT = 6;
    public final static int TYPE_QWERTY_ANOTHER_SHIFT = 8;

    public final static int TYPE_NONE = 0;

    public final static int TYPE_ONE_ALT = 1;
    public final static int TYPE_SPECIAL_CHAR = 9;

    /**
     * Values for galaxyTabSupport. createKeyboardLayOut builds no keys when it is 0 or 1 on a
     * screen whose type is 3, or when it is 0 on a 1024x600, 600x1024, 800x600 or 600x800 screen.
     * The value 1 also changes widths, cancel-key handling and some labels at resolutionCode 8.
     */
    public final static int GALAXY_TAB_OFF = 0;
    public final static int GALAXY_TAB_ON = 1;
    public final static int GALAXY_TAB_DEFAULT = 2;

    public final static int LABEL_STYLE_DEFAULT = 1;

    /**
     * Row layout resource names: indices 0 to 3 name the four key rows filled in
     * createKeyboardLayOut, and index 4 names the function-key row used there and by getSpaceKey.
     */
    static final String[] resourceNames = new String[] { Utils.decode(""), DeviceProperty.decode(""),
            Utils.decode(""), DeviceProperty.decode(""), Utils.decode("") };

    /**
     * Key codes per keypad type; the digits 4 to 9 in the names match TYPE_NUMPAD, TYPE_QWERTY,
     * TYPE_QWERTY_SHIFT, TYPE_QWERTY_ANOTHER, TYPE_QWERTY_ANOTHER_SHIFT and TYPE_SPECIAL_CHAR.
     * initKeypad casts each entry to a char for keyText, and createKeyboardLayOut uses the array
     * length as the cap on real keys.
     */
    public static int[] codesType4 = {};
    public static int[] codesType5 = {};
    public static int[] codesType6 = {};
    public static int[] codesType7 = {};
    public static int[] codesType8 = {};
    public static int[] codesType9 = {};

    /**
     * Drawable names for dummy keys: spaceLabel on the numpad and otherLabel on every other type.
     * setKeyDrawable receives the same name for both the normal and pressed states.
     */
    static String spaceLabel = "";
    static String otherLabel = "";

    /**
     * Indexes into labelPrefixes. A key's drawable name is the prefix at one of these indexes
     * followed by a number, such as a letter's offset from 'a' or a layout entry's image number.
     */
    static int labelIndexLower = 0;
    static int labelIndexUpper = 1;
    static int labelIndexDigit = 2;
    static int labelIndexSymbol = 3;
    static int labelIndexNumpad = 4;
    static int labelIndexSpace = 5;
    static int labelIndexSuffix = 6;

    static String[] labelPrefixes = new String[] {
            DeviceProperty.decode(""), Utils.decode(""),
            DeviceProperty.decode(""), Utils.decode(""),
            DeviceProperty.decode(""), Utils.decode(""),
            DeviceProperty.decode("")
    };

    /**
     * These lengths are captured once, when the class is initialised, in the order of types 5 to
     * 9. Assigning a new array to a codesType field later does not change them.
     */
    static int[] codeLengths = new int[] { codesType5.length, codesType6.length, codesType7.length,
            codesType8.length, codesType9.length };

    /**
     * Function-key layouts as pairs of {image number, key code}; the image number is appended to a
     * label prefix to form the drawable name. Shift and backspace come first because
     * createKeyboardLayOut places them itself in row 3 and then starts the list at the count it
     * placed, which is 2. The Full variants omit cancel and done.
     */
    static final int[][] layoutNormal = { { 1, CODE_SHIFT }, { 0, CODE_BACKSPACE }, { 3, CODE_LETTER_SWITCH },
            { 2, CODE_SYMBOL }, { 4, CODE_SPACE }, { 9, CODE_CANCEL }, { 5, CODE_DONE } };

    static final int[][] layoutSpecialChar = { { 1, CODE_SHIFT }, { 0, CODE_BACKSPACE }, { 3, CODE_LETTER_SWITCH },
            { 7, CODE_SYMBOL_RETURN }, { 4, CODE_SPACE }, { 9, CODE_CANCEL }, { 5, CODE_DONE } };

    /**
     * The numpad has no fourth key row, so nothing from this list is placed early and the function
     * row starts with backspace.
     */
    static final int[][] layoutNumpad = { { 0, CODE_BACKSPACE }, { 9, CODE_CANCEL }, { 5, CODE_DONE } };

    static final int[][] layoutNormalFull = { { 1, CODE_SHIFT }, { 0, CODE_BACKSPACE }, { 3, CODE_LETTER_SWITCH },
            { 2, CODE_SYMBOL }, { 4, CODE_SPACE } };

    static final int[][] layoutSpecialCharFull = { { 1, CODE_SHIFT }, { 0, CODE_BACKSPACE }, { 3, CODE_LETTER_SWITCH },
            { 7, CODE_SYMBOL_RETURN }, { 4, CODE_SPACE } };

    /**
     * Used for a full-layout numpad, where the function-row loop then runs zero times.
     */
    static final int[][] layoutEmpty = new int[0][];

    /**
     * Shared by all instances. With the declared value 2, none of the checks comparing it against
     * 0 or 1 apply.
     */
    protected static int galaxyTabSupport = 2;

    boolean sequentialKey = false;
    private boolean useTalkBack = false;
    private boolean supportSpeakPassword = false;

    private final int COLUMN_COUNT_FIXED = 11;
    private final int rowCount = 4;
    private final int rowGapY = 3;
    private final int keyColumnsFixed = 4;
    private final int columnCount = 7;
    private final int keyStartXFixed = 4;
    private final int columnGapFixed = 4;
    private final int COLUMN_COUNT_WIDE = 12;
    private final int rowGapX = 4;
    private final int MARGIN_SMALL = 3;
    private final int keyGapX = 4;

    /**
     * Maps n, from 1 to the number of keys per row, to the pixel span of n keys plus the n-1 gaps
     * between them. DetectResolution builds it and snapToStep reads it; snapToStep returns widths
     * unchanged while it is null.
     */
    Map<Integer, Integer> stepPositions;

    /**
     * rowOffset is extra top margin per row in landscape, and KeyInfoAddList adds it per row index
     * so the hit rectangles follow the laid-out keys. topOffset is added to row 0 key margins and
     * to every key's y.
     */
    private int rowOffset = 0;
    private int topOffset = 0;

    // default = false
    boolean reArranging = false;
    /**
     * When false, the numpad's cancel entry is stepped over in the function row; the numpad
     * backspace drawable name also depends on it.
     */
    boolean useNumpadCancelButton = false;

    // 자판 깐 위치로 부터 bottomMarginOffset 만큼 내려오거나 올려와서 버튼을 그린다
    private int bottomMarginOffset = 0;

    /**
     * Background drawable ids resolved by loadKeyResourceIds and read by setKeyDrawable for
     * character keys; they must be resolved before the first setKeyDrawable call.
     */
    private int normalDrawableId;
    private int pressedSecondDrawableId;

    private int normalDrawableAltId;
    private int rowDrawableId;
    private int pressedDrawableId;

    /**
     * Selects the codes array, the dummy placement, the number of rows and the drawables. The
     * constructors set it through initKeypad.
     */
    public int keypadType;
    public int getKeypadType() {
        return keypadType;
    }

    int dummyMode = 0;

    LayoutInflater inflater;

    /**
     * Scaled width of the row-3 shift key. It is set in createKeyboardLayOut before row 3's
     * character keys are registered, and KeyInfoAddList compares it with 1.5 key widths to decide
     * whether that key takes one slot or two.
     */
    int keyWidthPx = 0;
    Resources resources;
    Context appContext;
    Context keypadContext;
    /**
     * Last touch position relative to this view, as read in onInterceptTouchEvent.
     */
    int touchX = 0;
    int touchY = 0;

    /**
     * keyIndex of the key the popup was last sent for. A new popup is sent only when the touched
     * key's keyIndex differs, and both values are reset to 0 on release or on a miss.
     */
    int lastKeyCode = 0;

    int currentKeyId = 0;
    String packageName;
    /**
     * Character keys by character value, filled by KeyInfoAddList. Dummy and function keys are
     * never added, so GetCurrentKeyInfo can only return character keys.
     */
    Map<Integer, Object> keyInfoMap = new HashMap<Integer, Object>();
    View keypadRoot;
    /**
     * Number of dummy slots wanted. The TYPE_QWERTY and TYPE_QWERTY_SHIFT placement always adds
     * five, whatever this value is.
     */
    int dummyCount = 4;
    /**
     * One character per key slot in layout order. A space marks a dummy slot; any other character
     * is a real key, passed through TransKeyCipher.DEC_WORD when the keys are built.
     */
    StringBuffer keyText;

    int clickMode = 0;
    boolean soundEnabled = false;
    boolean disableSymbol = false;

    /**
     * Created fresh by each DetectResolution call. createKeyboardLayOut and KeyInfoAddList read
     * its orientation and resolutionCode.
     */
    DeviceProperty screen;
    IKeypadActionListener keyListener;

    int screenWidth = 0;
    int screenHeight = 0;
    float densityScale = 0;
    float scale = 1.0f;

    int topPadding = 0;

    /**
     * Vertical gap used as each key's top margin and in KeyInfoAddList's row step. It equals
     * keySpacing, or twice keySpacing in landscape at resolutionCode 5 and above.
     */
    int keyMarginY = 0;

    /**
     * Horizontal metrics from DetectResolution. keyStartX is the left margin of a row's first key,
     * keySpacing the gap between character keys, gapX the numpad gap and innerGapX the gap before
     * function keys; all three gaps end up equal.
     */
    int keyStartX = 0;
    int keySpacing = 0;
    int gapX = 0;
    int innerGapX = 0;
    int marginTop = 0;

    /**
     * Scaled size of one key, computed lazily by the first KeyInfoAddList call and reused for
     * every key's rectangle, so all character keys are treated as the same size.
     */
    int keyImageWidth = 0, keyImageHeight = 0;

    /**
     * Factor from a drawable's intrinsic size to its on-screen size, set by DetectResolution.
     */
    private float scaleRate = 0.0f;

    boolean hasSuffix = false;
    boolean isFullLayout = false;
    int language = 0;

    /**
     * Takes an exceptKeyText whose spaces are copied into keyText, but no margin or offset
     * arguments. bottomMarginOffset becomes -5, marginTop 2 and rowOffset -2.
     */
    public KeypadView(Context context, int keypadType, int dummyCount, StringBuffer exceptKeyText, int dummyMode,
            boolean sequentialKey_, boolean soundEnabled_, int clickMode, boolean useTalkBack_,
            boolean supportSpeakPassword_, int language_, boolean hasSuffix_, boolean reArranging_,
            boolean isFullLayout_, boolean useNumpadCancelButton_) {
        super(context);
        this.keyText = new StringBuffer(50);
        this.keypadContext = context;
        this.appContext = context;
    	this.isFullLayout = isFullLayout_;
        this.useTalkBack = useTalkBack_;
        // The -5, +2 and -2 adjustments are the base offsets every constructor applies; the
        // constructors that take margins add the caller's values to them.
        bottomMarginOffset -= 5;

        marginTop += 2;
        rowOffset -= 2;
        this.supportSpeakPassword = supportSpeakPassword_;
        this.language = language_;
        this.hasSuffix = hasSuffix_;
        this.reArranging = reArranging_;
        this.useNumpadCancelButton = useNumpadCancelButton_;

        initKeypad(keypadType, dummyCount, exceptKeyText, dummyMode, sequentialKey_, soundEnabled_, clickMode);
    }

    /**
     * Takes no exceptKeyText. offsetY is added to rowOffset and offsetTop sets topOffset, while
     * bottomMarginOffset keeps the base -5 and disableSymbol stays false.
     */
    public KeypadView(Context context, int keypadType, int dummyCount, int dummyMode, boolean sequentialKey_,
            boolean soundEnabled_, int clickMode, int offsetY, int offsetTop, boolean useTalkBack_,
            boolean supportSpeakPassword_, int language_, boolean hasSuffix_, boolean reArranging_,
            boolean isFullLayout_, boolean useNumpadCancelButton_) {
        super(context);
        bottomMarginOffset -= 5;
        marginTop += 2;
        rowOffset = offsetY - 2;
        topOffset = offsetTop;
        this.useTalkBack = useTalkBack_;
        this.supportSpeakPassword = supportSpeakPassword_;
        this.language = language_;
        this.hasSuffix = hasSuffix_;
        this.reArranging = reArranging_;
        this.keypadContext = context;
        this.isFullLayout = isFullLayout_;
        this.useNumpadCancelButton = useNumpadCancelButton_;
        this.appContext = context;

        initKeypad(keypadType, dummyCount, null, dummyMode, sequentialKey_, soundEnabled_, clickMode);
    }

    /**
     * Full form. bottomMargin, offsetY and startMargin shift the base offsets, disableSymbol drops
     * the pressed image from the symbol key, and exceptKeyText spaces are copied. The arguments
     * here run bottomMargin, offsetTop, offsetY.
     */
    public KeypadView(Context context, int keypadType, int dummyCount, StringBuffer exceptKeyText, int dummyMode,
            boolean sequentialKey_, int bottomMargin, int offsetTop, int offsetY, boolean disableSymbol_,
            boolean soundEnabled_, int clickMode, int startMargin, boolean useTalkBack_,
            boolean supportSpeakPassword_, int language_, boolean hasSuffix_, boolean reArranging_,
            boolean isFullLayout_, boolean useNumpadCancelButton_) {
        super(context);
        this.keyText = new StringBuffer(50);
        this.keypadContext = context;
        this.appContext = context;
        this.isFullLayout = isFullLayout_;
        // A bottomMargin of 0 gives -5. Row 3 later clamps the value in landscape: 60 becomes 55
        // here and then 50 there.
        bottomMarginOffset = bottomMargin - 5;
        this.disableSymbol = disableSymbol_;
        rowOffset = offsetY - 2;
        topOffset = offsetTop;
        this.marginTop = startMargin + 2;
        this.useTalkBack = useTalkBack_;
        this.supportSpeakPassword = supportSpeakPassword_;
        this.language = language_;
        this.hasSuffix = hasSuffix_;
        this.reArranging = reArranging_;
        this.useNumpadCancelButton = useNumpadCancelButton_;

        initKeypad(keypadType, dummyCount, exceptKeyText, dummyMode, sequentialKey_, soundEnabled_, clickMode);
    }

    /**
     * Same as the previous form without exceptKeyText. Its arguments run bottomMargin, offsetY,
     * offsetTop, and hasSuffix_ comes before language_, so callers switching between the two forms
     * must reorder them.
     */
    public KeypadView(Context context, int keypadType, int dummyCount, int dummyMode, boolean sequentialKey_,
            int bottomMargin, int offsetY, int offsetTop, boolean disableSymbol_, boolean soundEnabled_,
            int clickMode, int startMargin, boolean useTalkBack_, boolean supportSpeakPassword_, boolean hasSuffix_,
            int language_, boolean reArranging_, boolean isFullLayout_, boolean useNumpadCancelButton_) {
        super(context);
        this.keyText = new StringBuffer(50);
        this.keypadContext = context;
        this.appContext = context;
        this.isFullLayout = isFullLayout_;
        bottomMarginOffset = bottomMargin - 5;
        this.disableSymbol = disableSymbol_;
        rowOffset = offsetY - 2;
        topOffset = offsetTop;
        this.marginTop = startMargin + 2;
        this.useTalkBack = useTalkBack_;
        this.supportSpeakPassword = supportSpeakPassword_;
        this.language = language_;
        this.hasSuffix = hasSuffix_;
        this.reArranging = reArranging_;
        this.useNumpadCancelButton = useNumpadCancelButton_;

        initKeypad(keypadType, dummyCount, null, dummyMode, sequentialKey_, soundEnabled_, clickMode);
    }

    /**
     * Order matters here. keypadType and keyText are set before initReArrange, which reads the
     * field and inserts into the buffer. copySpaces then adds caller-given blanks, and keypadRoot
     * is added before createKeyboardLayOut so findViewById can reach the row layouts.
     */
    private void initKeypad(int keypadType, int dummyCount, StringBuffer exceptKeyText, int dummyMode,
            boolean sequentialKey_, boolean soundEnabled_, int clickMode) {
        this.keypadType = keypadType;
        this.dummyCount = dummyCount;
        // Replaces any buffer a constructor made, so keyText always starts empty here.
        this.keyText = new StringBuffer(50);
        this.dummyMode = dummyMode;
        this.sequentialKey = sequentialKey_;
        this.soundEnabled = soundEnabled_;
        this.clickMode = clickMode;

        // Only the six listed types copy codes into keyText; every other type leaves it as it is
        // before dummies are added.
        switch (keypadType) {
            case TYPE_NUMPAD:
                for (int i = 0; i < codesType4.length; i++) {
                    keyText.append((char) codesType4[i]);
                }
                break;
            case TYPE_QWERTY:
                for (int i = 0; i < codesType5.length; i++) {
                    keyText.append((char) codesType5[i]);
                }
                break;
            case TYPE_QWERTY_SHIFT:
                for (int i = 0; i < codesType6.length; i++) {
                    keyText.append((char) codesType6[i]);
                }
                break;
            case TYPE_QWERTY_ANOTHER:
                for (int i = 0; i < codesType7.length; i++) {
                    keyText.append((char) codesType7[i]);
                }
                break;
            case TYPE_QWERTY_ANOTHER_SHIFT:
                for (int i = 0; i < codesType8.length; i++) {
                    keyText.append((char) codesType8[i]);
                }
                break;
            case TYPE_SPECIAL_CHAR:
                for (int i = 0; i < codesType9.length; i++) {
                    keyText.append((char) codesType9[i]);
                }
                break;
            default:
                break;
        }

        initReArrange(keypadType);

        // copySpaces runs after the dummies are placed, so its positions refer to the final slot
        // order.
        if (exceptKeyText != null && exceptKeyText.length() > 0) {
            copySpaces(exceptKeyText, keyText);
        }

        resources = getResources();
        packageName = keypadContext.getPackageName();
        // The layout, the inflater service and the background are looked up by name at run time in
        // the app's own package, so each name must exist in its resources.
        int layoutId = resources.getIdentifier(Utils.decode(""), DeviceProperty.decode(""), packageName);
        inflater = (LayoutInflater) keypadContext.getSystemService(Utils.decode(""));
        keypadRoot = inflater.inflate(layoutId, null);
        int backgroundId = resources.getIdentifier(DeviceProperty.decode(""), Utils.decode(""), packageName);
        keypadRoot.setBackgroundResource(backgroundId);
        addView(keypadRoot);
        createKeyboardLayOut();
        // onTouch returns false, so this listener consumes nothing; hit-testing happens in
        // onInterceptTouchEvent.
        setOnTouchListener(this);
    }

    public static int getGalaxyTabSupport() {
        return galaxyTabSupport;
    }

    /**
     * Joins fixed text pieces with Global.CMVP_MODULE_SUPPORT_MODE into one version string.
     */
    public static String getVersion() {
        return DeviceProperty.decode("") + Global.CMVP_MODULE_SUPPORT_MODE + Utils.decode("") + ""
                + DeviceProperty.decode("") + "";
    }

    /**
     * Repeats the two screen checks from the start of createKeyboardLayOut and shows the matching
     * toast when one of them applies.
     */
    public void SetCompleteButton(boolean bEnalbed) {
        if (screen.type == 3 && (galaxyTabSupport == 0 || galaxyTabSupport == 1)) {
            Toast.makeText(keypadContext, Utils.decode(""), Toast.LENGTH_LONG).show();
            return;
        }

        if ((screenWidth == 1024 && screenHeight == 600
                || screenWidth == 600 && screenHeight == 1024
                || screenWidth == 800 && screenHeight == 600
                || screenWidth == 600 && screenHeight == 800) && galaxyTabSupport == 0) {
            Toast.makeText(keypadContext, DeviceProperty.decode(""), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Chooses between fresh and replayed dummy positions. A set reArranging flag, or the stored
     * re-arrange setting being on, gives fresh random positions. Otherwise the saved list for the
     * type's group is loaded: an empty list gives fresh positions, which insertDummyChars then
     * saves, and a non-empty one is replayed by applyDummyIndices. It reads the keypadType field,
     * not its parameter.
     */
    public void initReArrange(int keypadType) {
        if (reArranging) {
            insertDummyChars(appContext);
        } else if (!Utils.getReArrangeKeypad(appContext)) {
            ArrayList<Integer> dummyIndexList = new ArrayList<Integer>();
            if (this.keypadType == TYPE_QWERTY_SHIFT || this.keypadType == TYPE_QWERTY || this.keypadType == TYPE_QWERTY_ANOTHER_SHIFT
                    || this.keypadType == TYPE_QWERTY_ANOTHER) {
                dummyIndexList = Utils.loadDummyTextIndexList(appContext);
            } else if (this.keypadType == TYPE_SYMBOL || this.keypadType == TYPE_THREE
                    || this.keypadType == TYPE_SPECIAL_CHAR) {
                dummyIndexList = Utils.loadDummySymbolIndexList(appContext);
            } else {
                dummyIndexList = Utils.loadDummyNumberIndexList(appContext);
            }

            if (dummyIndexList.size() == 0) {
                insertDummyChars(appContext);
            } else {
                applyDummyIndices(appContext, dummyIndexList);
            }
        } else {
            insertDummyChars(appContext);
        }

        // Cleared after one use, so a later call on the same view takes the stored-positions path
        // unless the setting says otherwise.
        reArranging = false;
    }

    /**
     * Returns a same-size ARGB_8888 copy with rounded corners; pixels is the corner radius. An
     * opaque rounded rectangle is drawn on a transparent canvas, then SRC_IN draws the bitmap only
     * where that rectangle has pixels, leaving the corners transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the rectangle's alpha counts under SRC_IN; this colour never shows in the output.
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawRoundRect(rectF, pixels, pixels, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Decodes the resource, rounds it with a 12 pixel radius and recycles the decoded source; the
     * rounded bitmap is a separate copy.
     */
    public static Drawable getRoundedDrawable(Resources resource, int resourceId) {
        Bitmap bitmap = BitmapFactory.decodeResource(resource, resourceId);
        Bitmap rounded = getRoundedCornerBitmap(bitmap, 12.0f);
        Drawable result = new BitmapDrawable(resource, rounded);
        bitmap.recycle();

        return result;
    }

    /**
     * Set by DetectResolution, which every constructor reaches through createKeyboardLayOut.
     */
    public float getScaleRate() {
        return scaleRate;
    }

    /**
     * Turns a key's character, given as a string, into the text used as its spoken description.
     * The first chain of exact matches returns a replacement outright. Otherwise a buffer of p
     * plus a fixed separator is built, and for the inputs listed a fixed word is appended; some
     * pairs of inputs share a word. When nothing matches, p comes back unchanged.
     */
    private String toDisplayLabel(String p) {
        if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else if (p.equals(Utils.decode(""))) {
            return DeviceProperty.decode("");
        } else {
            // Built before the remaining checks and discarded when the final else returns p.
            StringBuffer sb = new StringBuffer(p).append(Utils.decode(""));

            if (p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            }

            else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode("")) || p.equals(DeviceProperty.decode(""))) {
                return sb.append(Utils.decode("")).toString();
            } else if (p.equals(DeviceProperty.decode("")) || p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            }

            else if (p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else if (p.equals(Utils.decode(""))) {
                return sb.append(DeviceProperty.decode("")).toString();
            } else {
                return p;
            }
        }
    }

    /**
     * Inserts spaces into keyText as dummy slots using SecureRandom and records each insertion
     * position in order, so that applyDummyIndices can replay them. For the QWERTY types the
     * positions are offsets within a row block; otherwise they are absolute positions. The list is
     * saved only when the re-arrange setting is off.
     */
    private void insertDummyChars(Context context) {

        int length = keyText.length();
        int targetLength = length + dummyCount;
        int ret;

        ArrayList<Integer> dummyIndexList = new ArrayList<Integer>();
        try {
            SecureRandom secRandom = SecureRandom.getInstance(Utils.decode(""));

            switch (keypadType) {
                case TYPE_QWERTY:
                case TYPE_QWERTY_SHIFT:
                    // one dummy per row block
                    ret = secRandom.nextInt(11);
                    keyText.insert(0 + ret, ' ');
                    dummyIndexList.add(Integer.valueOf(ret));

                    ret = secRandom.nextInt(11);
                    keyText.insert(11 + ret, ' ');
                    dummyIndexList.add(Integer.valueOf(ret));

                    // Rows are 11 slots wide, so offsets 0, 11, 22 and 33 start rows 0 to 3, and
                    // row 3 holds 8 character slots between shift and backspace. Row 2 gets two
                    // dummies and every other row one, so a 36-character keyText leaves 10, 10, 9
                    // and 7 real keys per row.
                    ret = secRandom.nextInt(10);
                    keyText.insert(22 + ret, ' ');
                    dummyIndexList.add(Integer.valueOf(ret));

                    ret = secRandom.nextInt(11);
                    keyText.insert(22 + ret, ' ');
                    dummyIndexList.add(Integer.valueOf(ret));

                    ret = secRandom.nextInt(8);
                    keyText.insert(33 + ret, ' ');
                    dummyIndexList.add(Integer.valueOf(ret));
                    break;

                // Row 0 gets one dummy. The rest go after slot 11, at 11 plus a value below the
                // original length minus 11, so keyText needs more than 11 characters. Because
                // length isn't advanced by the first insert, the loop's first pass jumps it by
                // two: with dummyCount 4 the loop adds three more, four in total.
                case TYPE_QWERTY_ANOTHER:
                case TYPE_QWERTY_ANOTHER_SHIFT: {
                    ret = secRandom.nextInt(11);
                    keyText.insert(0 + ret, ' ');
                    dummyIndexList.add(Integer.valueOf(ret));
                    int bound = length - 11;
                    while (length < targetLength) {
                        ret = secRandom.nextInt(bound);
                        keyText.insert(11 + ret, ' ');
                        dummyIndexList.add(Integer.valueOf(ret));
                        int newLength = keyText.length();
                        if (length < newLength) {
                            length = newLength;
                        }
                    }
                    break;
                }
                default:
                    // Each pass inserts below the current length, so the last character always
                    // stays last. With 10 characters and dummyCount 2, the first dummy goes at 0
                    // to 9 and the second at 0 to 10, giving 12 slots. keyText must not be empty:
                    // SecureRandom.nextInt(0) throws IllegalArgumentException, and only
                    // NoSuchAlgorithmException is caught.
                    while (length < targetLength) {
                        ret = secRandom.nextInt(length);
                        keyText.insert(ret, ' ');
                        dummyIndexList.add(Integer.valueOf(ret));
                        int newLength = keyText.length();
                        if (length < newLength) {
                            length = newLength;
                        }
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            if (Global.debug) {
                Log.d(DeviceProperty.decode(""), e.getStackTrace().toString());
            }
        }

        // Appended after the dummies, so it always sits at the end of keyText and outside the
        // saved positions; applyDummyIndices appends it the same way after replaying.
        if (keypadType == TYPE_SPECIAL_CHAR) {
            keyText.append(Utils.decode(""));
        }

        // Saved per group (letter types, symbol types, and all others) so a later instance of the
        // same group can replay the positions.
        if (!Utils.getReArrangeKeypad(keypadContext)) {
            if (keypadType == TYPE_QWERTY_SHIFT || keypadType == TYPE_QWERTY
                    || keypadType == TYPE_QWERTY_ANOTHER_SHIFT || keypadType == TYPE_QWERTY_ANOTHER) {
                Utils.saveDummyTextIndexList(keypadContext, dummyIndexList);
                return;
            }
            if (keypadType == TYPE_SYMBOL || keypadType == TYPE_THREE || keypadType == TYPE_SPECIAL_CHAR) {
                Utils.saveDummySymbolIndexList(keypadContext, dummyIndexList);
                return;
            }
            Utils.saveDummyNumberIndexList(keypadContext, dummyIndexList);
        }
    }

    /**
     * Replays a saved list by inserting spaces at the same positions in the same order, which
     * recreates the earlier keyText when starting from the same characters. The TYPE_QWERTY and
     * TYPE_QWERTY_SHIFT case reads exactly five entries with row bases 0, 11, 22, 22 and 33, so
     * the list must hold at least five. The other cases read every entry.
     */
    private void applyDummyIndices(Context mContext, ArrayList<Integer> dummyIndexList) {
        int index = 0;
        int ret;

        try {
            SecureRandom.getInstance(DeviceProperty.decode(""));
            switch (keypadType) {
                case TYPE_QWERTY:
                case TYPE_QWERTY_SHIFT:
                    ret = dummyIndexList.get(index++).intValue();
                    keyText.insert(0 + ret, ' ');

                    ret = dummyIndexList.get(index++).intValue();
                    keyText.insert(11 + ret, ' ');

                    ret = dummyIndexList.get(index++).intValue();
                    keyText.insert(22 + ret, ' ');

                    ret = dummyIndexList.get(index++).intValue();
                    keyText.insert(22 + ret, ' ');

                    ret = dummyIndexList.get(index++).intValue();
                    keyText.insert(33 + ret, ' ');
                    break;

                case TYPE_QWERTY_ANOTHER:
                case TYPE_QWERTY_ANOTHER_SHIFT:
                    ret = dummyIndexList.get(index++).intValue();
                    keyText.insert(0 + ret, ' ');

                    // x and index advance together, so this reads every entry after the first, in
                    // order.
                    for (int x = index; x < dummyIndexList.size(); x++) {
                        ret = dummyIndexList.get(index++).intValue();
                        keyText.insert(11 + ret, ' ');
                    }
                    break;

                default:
                    for (int x = index; x < dummyIndexList.size(); x++) {
                        ret = dummyIndexList.get(index++).intValue();
                        keyText.insert(ret, ' ');
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            if (Global.debug) {
                Log.d(Utils.decode(""), e.getStackTrace().toString());
            }
        }

        if (keypadType == TYPE_SPECIAL_CHAR) {
            keyText.append(DeviceProperty.decode(""));
        }
    }

    /**
     * For each space in exceptKeyText at position i, a space is inserted into keyText at i.
     * Working left to right, earlier inserts have already shifted keyText, so the spaces land at
     * the same indices as in exceptKeyText: 'ab c' against 'wxyz' gives 'wx yz'. Each position
     * must not exceed keyText's length when reached, or insert throws
     * StringIndexOutOfBoundsException.
     */
    private void copySpaces(StringBuffer exceptKeyText, StringBuffer keyText) {
        int len = exceptKeyText.length();

        for (int i = 0; i < len; i++) {
            char c = exceptKeyText.charAt(i);
            if (c == ' ') {
                keyText.insert(i, ' ');
            }
        }
    }

    /**
     * Finds the function row by resourceNames[4] and returns its first child whose keyCode is
     * CODE_SPACE, or null if there is none. Every child of that row is cast to BalloonKeyView, so
     * only such views may be added to it.
     */
    protected BalloonKeyView getSpaceKey() {

        int id = resources.getIdentifier(resourceNames[4], DeviceProperty.decode(""), packageName);
        LinearLayout row = (LinearLayout) findViewById(id);

        int c = row.getChildCount();
        for (int i = 0; i < c; i++) {

            BalloonKeyView k = (BalloonKeyView) row.getChildAt(i);

            if (k.keyCode == CODE_SPACE) {

                return k;
            }
        }

        return null;
    }

    /**
     * Resolves the five background drawables by name. A missing name resolves to 0, and
     * setKeyDrawable's getDrawable would then throw Resources.NotFoundException.
     */
    private void loadKeyResourceIds() {
        normalDrawableAltId = resources.getIdentifier(Utils.decode(""), DeviceProperty.decode(""), packageName);
        rowDrawableId = resources.getIdentifier(Utils.decode(""), DeviceProperty.decode(""), packageName);
        pressedSecondDrawableId = resources.getIdentifier(Utils.decode(""), DeviceProperty.decode(""), packageName);
        normalDrawableId = resources.getIdentifier(Utils.decode(""), DeviceProperty.decode(""), packageName);
        pressedDrawableId = resources.getIdentifier(Utils.decode(""), DeviceProperty.decode(""), packageName);
    }

    /**
     * Creates every key view. DetectResolution runs first, since it sets all sizes and margins,
     * and then the method returns early with a toast if one of the two screen checks applies,
     * leaving no keys. Rows 0 to 3 (0 to 2 on the numpad) take characters from keyText in order,
     * fixedCol slots each. Row 3 has a shift key before its first slot and a backspace key in
     * place of slot 8, and the chosen function list then fills the fifth row.
     */
    @SuppressLint("InlinedApi")
	protected void createKeyboardLayOut() {

        // Slots per row: 11, or 4 on the numpad. Since k skips dummies, it is a key's index in its
        // codes array, not its slot.
        int fixedCol = 11;
        // index of the next real key
        int k = 0;
        // read position in keyText
        int textPos = 0;
        // Never changes, so useTalkBack alone decides whether character keys get spoken
        // descriptions.
        boolean speakKeys = true;
        BalloonKeyView plainKey;
        LinearLayout keyRows;
        Rect keyRect;

        DetectResolution();

        if (screen.type == 3 && (galaxyTabSupport == 0 || galaxyTabSupport == 1)) {
            Toast.makeText(keypadContext, Utils.decode(""), Toast.LENGTH_LONG).show();
            return;
        }

        if ((screenWidth == 1024 && screenHeight == 600
                || screenWidth == 600 && screenHeight == 1024
                || screenWidth == 800 && screenHeight == 600
                || screenWidth == 600 && screenHeight == 800) && galaxyTabSupport == 0) {
            Toast.makeText(keypadContext, DeviceProperty.decode(""), Toast.LENGTH_LONG).show();
            return;
        }

        int[][] extendedLayout1;
        if (isFullLayout) {
            extendedLayout1 = layoutNormalFull;
        } else {
            extendedLayout1 = layoutNormal;
        }

        // Counts the shift and backspace keys placed in row 3. The function loop starts at this
        // index so those two layout entries aren't added twice; on the numpad row 3 is skipped,
        // this stays 0, and layoutNumpad is used from its start.
        int keySetupCount = 0;

        if (keypadType == TYPE_NUMPAD) {
            fixedCol = 4;
            if (isFullLayout) {
                extendedLayout1 = layoutEmpty;
            } else {
                extendedLayout1 = layoutNumpad;
            }
            resources.getIdentifier(spaceLabel, Utils.decode(""), packageName);
        } else {
            if (keypadType == TYPE_SPECIAL_CHAR) {
                if (isFullLayout) {
                    extendedLayout1 = layoutSpecialCharFull;
                } else {
                    extendedLayout1 = layoutSpecialChar;
                }
            }
            resources.getIdentifier(otherLabel, DeviceProperty.decode(""), packageName);
        }

        // Caps the number of real keys: once k reaches the codes array length, the current row
        // stops even if keyText holds more. Unlisted types get 0.
        int keyCount = 0;
        switch (keypadType) {
            case TYPE_NUMPAD:
                keyCount = codesType4.length;
                break;
            case TYPE_QWERTY:
                keyCount = codesType5.length;
                break;
            case TYPE_QWERTY_SHIFT:
                keyCount = codesType6.length;
                break;
            case TYPE_QWERTY_ANOTHER:
                keyCount = codesType7.length;
                break;
            case TYPE_QWERTY_ANOTHER_SHIFT:
                keyCount = codesType8.length;
                break;
            case TYPE_SPECIAL_CHAR:
                keyCount = codesType9.length;
                break;
            default:
                break;
        }

        String label = null;
        loadKeyResourceIds();
        // The numpad has three rows of four, so row 3 is never built for it.
        for (int i = 0; i < 4; i++) {

            if (keypadType == TYPE_NUMPAD && i == 3) {
                break;
            }

            keyRows = (LinearLayout) findViewById(resources.getIdentifier(resourceNames[i], Utils.decode(""),
                    packageName));

            // New param objects are made per slot because each view needs its own LayoutParams;
            // funcParams is used only by the row-3 shift and backspace keys.
            for (int j = 0; j < fixedCol; j++) {
                LinearLayout.LayoutParams funcParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                if (screen.isLandscape()) {
                    keyParams.topMargin = keyMarginY + rowOffset;
                } else {
                    keyParams.topMargin = keyMarginY;
                }
                keyParams.bottomMargin = 0;

                if (screen.isLandscape()) {
                    funcParams.topMargin = keyMarginY + rowOffset;
                } else {
                    funcParams.topMargin = keyMarginY;
                }

                // Only character keys in row 0 get topOffset as extra margin; KeyInfoAddList adds
                // topOffset to every key's y.
                if (i == 0) {
                    keyParams.topMargin += topOffset;
                }
                funcParams.bottomMargin = 0;

                // A row's first slot starts at keyStartX, except in row 3 of the letter pads.
                // There the shift key takes that margin, and the first character key needs only
                // keySpacing after it.
                if (j == 0) {
                    funcParams.leftMargin = keyStartX;
                    funcParams.rightMargin = 0;
                    if (i == 3 && keypadType != TYPE_NUMPAD) {
                        keyParams.leftMargin = keySpacing;
                        keyParams.rightMargin = 0;
                    } else {
                        keyParams.leftMargin = keyStartX;
                        keyParams.rightMargin = 0;
                    }
                } else if (keypadType == TYPE_NUMPAD) {
                    keyParams.leftMargin = gapX;
                    keyParams.rightMargin = 0;
                    funcParams.leftMargin = innerGapX;
                    funcParams.rightMargin = 0;
                    // In full layout, the numpad's last row gets a 15 pixel bottom margin on every
                    // slot after the first.
                    if (isFullLayout && i == 2) {
                        keyParams.bottomMargin = 15;
                    }
                } else {
                    keyParams.leftMargin = keySpacing;
                    keyParams.rightMargin = 0;
                    funcParams.leftMargin = innerGapX;
                    funcParams.rightMargin = 0;
                }

                if (i == 3) {
                    if (Global.debug) {
                        Log.d("", DeviceProperty.decode("") + screenWidth + Utils.decode("") + screenHeight
                                + DeviceProperty.decode("") + bottomMarginOffset);
                    }

                    // Landscape only. The bottom offset is kept within 1 to 50 or -5 to -1 and
                    // written back to the field, so the clamp also holds for later slots; 0 leaves
                    // the margins alone. With the base -5, a bottomMargin of 60 gives 55 and is
                    // clamped to 50.
                    if (screen.isLandscape() && screenHeight != 0 && screenWidth != 0 && bottomMarginOffset >= 1) {
                        if (bottomMarginOffset >= 50) {
                            bottomMarginOffset = 50;
                            if (Global.debug) {
                                Log.d("", Utils.decode("") + bottomMarginOffset);
                            }
                        } else {
                            if (Global.debug) {
                                Log.d("", DeviceProperty.decode("") + bottomMarginOffset);
                            }
                        }
                        keyParams.bottomMargin = bottomMarginOffset;
                        funcParams.bottomMargin = bottomMarginOffset;
                    } else if (screen.isLandscape() && screenHeight != 0 && screenWidth != 0
                            && bottomMarginOffset < 0) {
                        if (bottomMarginOffset < -5) {
                            bottomMarginOffset = -5;
                        }
                        keyParams.bottomMargin = bottomMarginOffset;
                        funcParams.bottomMargin = bottomMarginOffset;
                    }

                    // Shift key before the first slot of row 3. Its drawable name is the space
                    // prefix plus a suffix chosen by whether this is a shift type and, for shift
                    // types, by hasSuffix.
                    if (j == 0) {
                        if (keypadType != TYPE_QWERTY_SHIFT && keypadType != TYPE_QWERTY_ANOTHER_SHIFT) {
                            label = labelPrefixes[labelIndexSpace] + DeviceProperty.decode("");
                        } else if (hasSuffix) {
                            label = labelPrefixes[labelIndexSpace] + Utils.decode("");
                        } else {
                            label = labelPrefixes[labelIndexSpace] + "";
                        }

                        plainKey = new BalloonKeyView(keypadContext, layoutNormal[0][1]);
                        keyRect = setKeyDrawable(plainKey, label, label + Utils.decode(""));
                        plainKey.setOnClickListener(this);

                        // The width goes through snapToStep, which rounds it to the nearest whole
                        // number of key spans so a wide key lines up with the character keys; the
                        // height is only scaled.
                        funcParams.width = snapToStep(Math.round(keyRect.right * scaleRate));
                        funcParams.height = Math.round(keyRect.bottom * scaleRate);

                        plainKey.setLayoutParams(funcParams);
                        plainKey.setFocusable(false);

                        if (keypadType != TYPE_QWERTY_SHIFT && keypadType != TYPE_QWERTY_ANOTHER_SHIFT) {
                            plainKey.setContentDescription(Utils.decode(""));
                        } else {
                            plainKey.setContentDescription(DeviceProperty.decode(""));
                        }

                        keyRows.addView(plainKey);

                        if (soundEnabled) {
                            if (Global.debug) {
                                Log.d(DeviceProperty.decode(""), Utils.decode(""));
                            }
                            plainKey.setSoundEffectsEnabled(false);
                        }

                        keySetupCount++;

                        getImageSize(label);

                        // Saved for KeyInfoAddList: when the shift key is wider than 1.5 character
                        // keys, row 3's character rectangles move right by one more slot.
                        keyWidthPx = Math.round((keyRect.right - keyRect.left) * scaleRate);
                    }

                    // Backspace replaces slot 8, and the break ends row 3 before that slot takes a
                    // character, so row 3 holds at most eight characters.
                    if (j == 8) {
                        label = labelPrefixes[labelIndexSpace] + layoutNormal[1][0];

                        plainKey = new BalloonKeyView(keypadContext, layoutNormal[1][1]);
                        keyRect = setKeyDrawable(plainKey, label, label + DeviceProperty.decode(""));
                        plainKey.setOnClickListener(this);

                        funcParams.width = snapToStep(Math.round(keyRect.right * scaleRate));
                        funcParams.height = Math.round(keyRect.bottom * scaleRate);

                        plainKey.setLayoutParams(funcParams);
                        plainKey.setFocusable(false);

                        if (useTalkBack) {
                            plainKey.setContentDescription(Utils.decode(""));
                        } else {
                            plainKey.setContentDescription(DeviceProperty.decode(""));
                        }

                        keyRows.addView(plainKey);

                        if (soundEnabled) {
                            if (Global.debug) {
                                Log.d(Utils.decode(""), DeviceProperty.decode(""));
                            }
                            plainKey.setSoundEffectsEnabled(false);
                        }

                        keySetupCount++;
                        break;
                    }
                }

                // Ends the row once keyText is used up; every later row then stops at its first
                // slot as well.
                if (textPos >= keyText.length()) {
                    break;
                }

                char ch = keyText.charAt(textPos++);

                // A dummy slot gets a CODE_DUMMY view with a touch listener that consumes nothing,
                // no click listener and no keyInfoMap entry, so pressing one never reaches the key
                // listener. It advances textPos but not k.
                if (ch == ' ') {
                    // dummy key
                    plainKey = new BalloonKeyView(keypadContext, CODE_DUMMY);
                    if (keypadType == TYPE_NUMPAD) {
                        label = spaceLabel;
                    } else {
                        label = otherLabel;
                    }
                    keyRect = setKeyDrawable(plainKey, label, label);
                    plainKey.setOnTouchListener(this);
                    keyParams.width = snapToStep(Math.round(keyRect.right * scaleRate));
                    keyParams.height = Math.round(keyRect.bottom * scaleRate);
                    plainKey.setLayoutParams(keyParams);

                    if (useTalkBack) {
                        plainKey.setContentDescription("");
                    } else {
                        plainKey.setContentDescription("");
                    }

                    keyRows.addView(plainKey);
                } else {
                    // Real keys beyond the codes array length are dropped; the break ends this row
                    // only.
                    if (keyCount <= k) {
                        break;
                    }

                    // The character stored in keyText goes through TransKeyCipher.DEC_WORD; the
                    // result picks the drawable, the spoken description and the keyInfoMap key.
                    char keyChar = (char) TransKeyCipher.DEC_WORD(ch);

                    // Letters use their offset from 'a' or 'A', so 'c' and 'C' both use number 2
                    // with their own prefix. Digits use k with the numpad or digit prefix. Other
                    // non-space characters at k 10 to 20 use the digit prefix with k, and the rest
                    // use the symbol prefix with k, less 11 from k 21 on: k 5 gives 5 and k 21
                    // gives 10.
                    if (Character.isLowerCase(keyChar)) {
                        label = labelPrefixes[labelIndexLower] + (keyChar - 'a');
                    } else if (Character.isUpperCase(keyChar)) {
                        label = labelPrefixes[labelIndexUpper] + (keyChar - 'A');
                    } else if (Character.isDigit(keyChar)) {
                        if (keypadType == TYPE_NUMPAD) {
                            label = labelPrefixes[labelIndexNumpad] + k;
                        } else {
                            label = labelPrefixes[labelIndexDigit] + k;
                        }
                    } else if (!Character.isSpace(keyChar)) {
                        if (k >= 10 && k < 21) {
                            label = labelPrefixes[labelIndexDigit] + k;
                        } else {
                            int symbolIndex;
                            if (k >= 21) {
                                symbolIndex = k - 11;
                            } else {
                                symbolIndex = k;
                            }
                            label = labelPrefixes[labelIndexSymbol] + symbolIndex;
                        }
                    }

                    // The view is built with k, which setKeyDrawable reads as keyCode: 0 or more
                    // selects the character-key backgrounds, and below 10 the alternate one.
                    plainKey = new BalloonKeyView(keypadContext, k);
                    plainKey.setClickable(true);

                    if (useTalkBack && speakKeys) {
                        plainKey.setContentDescription(toDisplayLabel(String.valueOf(keyChar)));
                    } else {
                        plainKey.setContentDescription(Utils.decode(""));
                    }

                    keyRect = setKeyDrawable(plainKey, label, label + DeviceProperty.decode(""));

                    // clickMode 0 leaves input to the hit test in onInterceptTouchEvent; any other
                    // mode uses ordinary clicks through onClick.
                    if (clickMode == 0) {
                        plainKey.setOnTouchListener(this);
                    } else {
                        plainKey.setOnClickListener(this);
                    }

                    keyParams.width = snapToStep(Math.round(keyRect.right * scaleRate));
                    keyParams.height = Math.round(keyRect.bottom * scaleRate);
                    plainKey.setLayoutParams(keyParams);

                    plainKey.setFocusable(false);
                    keyRows.addView(plainKey);
                    k++;

                    // Registered under the character value, with row i and slot j, which
                    // KeyInfoAddList turns into a hit rectangle.
                    KeyInfoAddList(plainKey, keyChar, label, i, j);
                }
            }
        }

        keyRows = (LinearLayout) findViewById(resources.getIdentifier(resourceNames[4],
                        Utils.decode(""), packageName));
        int funcCount = 0;
        for (int l = keySetupCount; l < extendedLayout1.length; l++) {

            // Cancel entries are stepped over at resolutionCode 8 with galaxyTabSupport 1, or on a
            // numpad without useNumpadCancelButton; l then points at the entry after cancel.
            if (screen.resolutionCode == 8 && galaxyTabSupport == 1) {
                if (extendedLayout1[l][1] == CODE_CANCEL) {
                    l++;
                }
            } else if (keypadType == TYPE_NUMPAD && !useNumpadCancelButton && extendedLayout1[l][1] == CODE_CANCEL) {
                l++;
            }

            LinearLayout.LayoutParams anotherAltParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            // In full layout, the numpad's function keys get no vertical margin.
            if (isFullLayout) {
                if (keypadType != TYPE_NUMPAD) {
                    anotherAltParams.topMargin = keyMarginY;
                    anotherAltParams.bottomMargin = keyMarginY;
                }
            } else {
                anotherAltParams.topMargin = keyMarginY;
                anotherAltParams.bottomMargin = keyMarginY;
            }

            // The first function key starts at keyStartX; later ones use gapX on the numpad and
            // innerGapX elsewhere.
            if (funcCount == 0) {
                anotherAltParams.leftMargin = keyStartX;
                anotherAltParams.rightMargin = 0;
            } else {
                if (keypadType == TYPE_NUMPAD) {
                    anotherAltParams.leftMargin = gapX;
                    anotherAltParams.rightMargin = 0;
                } else {
                    anotherAltParams.leftMargin = innerGapX;
                    anotherAltParams.rightMargin = 0;
                }
            }
            funcCount++;

            if (extendedLayout1[l][0] == 11 && dummyMode > 0) {
                extendedLayout1[l][0] = COLUMN_COUNT_WIDE;
            }

            // On the numpad the name is the suffix prefix plus the image number. The backspace
            // test reduces to any resolutionCode of 1 or more, where useNumpadCancelButton adds a
            // further suffix except at resolutionCode 8 with galaxyTabSupport 1. A full-layout
            // numpad sets no label here; its list is layoutEmpty, so the loop never reaches this
            // point.
            if (keypadType == TYPE_NUMPAD) {
                if (!isFullLayout) {
                    if (extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 8
                            || extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 1
                            || extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 2
                            || extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 3
                            || extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 4
                            || extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 5
                            || extendedLayout1[l][1] == CODE_BACKSPACE && screen.resolutionCode >= 6) {
                        if (useNumpadCancelButton) {
                            if (screen.resolutionCode == 8 && galaxyTabSupport == 1) {
                                label = labelPrefixes[labelIndexSuffix] + extendedLayout1[l][0];
                            } else {
                                label = labelPrefixes[labelIndexSuffix] + extendedLayout1[l][0]
                                        + DeviceProperty.decode("");
                            }
                        } else {
                            label = labelPrefixes[labelIndexSuffix] + extendedLayout1[l][0];
                        }
                    } else {
                        label = labelPrefixes[labelIndexSuffix] + extendedLayout1[l][0];
                    }
                }
            } else if (extendedLayout1[l][1] == CODE_SPACE && screen.resolutionCode >= 8) {
                if (screen.resolutionCode == 8 && galaxyTabSupport == 1) {
                    if (isFullLayout) {
                        label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0] + Utils.decode("");
                    } else {
                        label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0];
                    }
                } else if (isFullLayout) {
                    label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0] + DeviceProperty.decode("");
                } else {
                    label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0] + Utils.decode("");
                }
            } else if (screen.resolutionCode < 8) {
                label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0];
                if (label.equals(DeviceProperty.decode(""))) {
                    if (isFullLayout) {
                        label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0] + Utils.decode("");
                    } else {
                        label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0] + DeviceProperty.decode("");
                    }
                }
            } else {
                label = labelPrefixes[labelIndexSpace] + extendedLayout1[l][0];
                if (label.equals(Utils.decode("")) && isFullLayout) {
                    label = label + DeviceProperty.decode("");
                }
            }

            plainKey = new BalloonKeyView(keypadContext, extendedLayout1[l][1]);

            // For a fixed set of names a language suffix is appended: language values 1 to 7 each
            // choose one, and any other value leaves the name as it is.
            if (label.equals(Utils.decode("")) || label.equals(DeviceProperty.decode(""))
                    || label.equals(Utils.decode("")) || label.equals(DeviceProperty.decode(""))
                    || label.equals(Utils.decode("")) || label.equals(DeviceProperty.decode(""))
                    || label.equals(Utils.decode("")) || label.equals(DeviceProperty.decode(""))
                    || label.equals(Utils.decode("")) || label.equals(DeviceProperty.decode(""))) {

                switch (this.language) {
                    case 1:
                        label = label + Utils.decode("");
                        break;
                    case 2:
                        label = label + DeviceProperty.decode("");
                        break;
                    case 3:
                        label = label + Utils.decode("");
                        break;
                    case 4:
                        label = label + Utils.decode("");
                        break;
                    case 5:
                        label = label + Utils.decode("");
                        break;
                    case 6:
                        label = label + DeviceProperty.decode("");
                        break;
                    case 7:
                        label = label + DeviceProperty.decode("");
                        break;
                    default:
                        break;
                }
            }

            // The second name is the pressed-state image; setKeyDrawable leaves the pressed state
            // out when no drawable has that name.
            keyRect = setKeyDrawable(plainKey, label, label + DeviceProperty.decode(""));
            plainKey.setOnClickListener(this);

            anotherAltParams.width = snapToStep(Math.round(keyRect.right * scaleRate));
            anotherAltParams.height = Math.round(keyRect.bottom * scaleRate);

            plainKey.setLayoutParams(anotherAltParams);

            plainKey.setFocusable(false);

            // Switch keys always get a description, and in the non-full layout done, cancel and
            // backspace do too. Without TalkBack every other function key, space included, gets
            // one fixed description; with TalkBack only space is set here.
            if (isFullLayout) {
                if (plainKey.keyCode == CODE_LETTER_SWITCH) {
                    plainKey.setContentDescription(Utils.decode(""));
                } else if (plainKey.keyCode == CODE_SYMBOL) {
                    plainKey.setContentDescription(DeviceProperty.decode(""));
                } else if (plainKey.keyCode == CODE_SYMBOL_RETURN) {
                    plainKey.setContentDescription(Utils.decode(""));
                }
            } else {
                if (plainKey.keyCode == CODE_LETTER_SWITCH) {
                    plainKey.setContentDescription(DeviceProperty.decode(""));
                } else if (plainKey.keyCode == CODE_SYMBOL) {
                    plainKey.setContentDescription(Utils.decode(""));
                } else if (plainKey.keyCode == CODE_SYMBOL_RETURN) {
                    plainKey.setContentDescription(DeviceProperty.decode(""));
                } else if (plainKey.keyCode == CODE_DONE) {
                    plainKey.setContentDescription(Utils.decode(""));
                } else if (plainKey.keyCode == CODE_CANCEL) {
                    plainKey.setContentDescription(DeviceProperty.decode(""));
                } else if (plainKey.keyCode == CODE_BACKSPACE) {
                    plainKey.setContentDescription(Utils.decode(""));
                }
            }

            if (useTalkBack) {
                if (plainKey.keyCode == CODE_SPACE) {
                    if (speakKeys) {
                        plainKey.setContentDescription(DeviceProperty.decode(""));
                    } else {
                        plainKey.setContentDescription(Utils.decode(""));
                    }
                }
            } else {
                if (plainKey.keyCode != CODE_LETTER_SWITCH
                        && plainKey.keyCode != CODE_SYMBOL
                        && plainKey.keyCode != CODE_SYMBOL_RETURN
                        && plainKey.keyCode != CODE_DONE
                        && plainKey.keyCode != CODE_CANCEL
                        && plainKey.keyCode != CODE_BACKSPACE) {
                    plainKey.setContentDescription(DeviceProperty.decode(""));
                }
            }

            // In full layout, done, cancel and backspace views are built but not added to the row.
            if (isFullLayout) {
                if (plainKey.keyCode != CODE_DONE
                        && plainKey.keyCode != CODE_CANCEL
                        && plainKey.keyCode != CODE_BACKSPACE) {
                    keyRows.addView(plainKey);
                }
            } else {
                keyRows.addView(plainKey);
            }

            // Only backspace is made long-clickable.
            if (extendedLayout1[l][1] == CODE_BACKSPACE) {
                plainKey.setLongClickable(true);
            }

            // With soundEnabled set, the view's built-in click sound is switched off for this key.
            if (soundEnabled) {
                if (Global.debug) {
                    Log.d(Utils.decode(""), DeviceProperty.decode(""));
                }

                plainKey.setSoundEffectsEnabled(false);
            }
        }
    }

    private List<Integer> createDummyIndexList() {

        ArrayList<Integer> dummyIndexList = new ArrayList<Integer>();

        int length = keyText.length();
        int targetLength = length + dummyCount;
        int ret;

        try {
            SecureRandom secRandom = SecureRandom.getInstance(Utils.decode(""));

            switch (keypadType) {
                case TYPE_QWERTY:
                case TYPE_QWERTY_SHIFT:
                    ret = secRandom.nextInt(11);
                    keyText.insert(0 + ret, ' ');

                    ret = secRandom.nextInt(11);
                    keyText.insert(11 + ret, ' ');

                    ret = secRandom.nextInt(10);
                    keyText.insert(22 + ret, ' ');

                    ret = secRandom.nextInt(11);
                    keyText.insert(22 + ret, ' ');

                    ret = secRandom.nextInt(8);
                    keyText.insert(33 + ret, ' ');
                    break;

                case TYPE_QWERTY_ANOTHER:
                case TYPE_QWERTY_ANOTHER_SHIFT: {
                    ret = secRandom.nextInt(11);
                    keyText.insert(0 + ret, ' ');
                    int bound = length - 11;
                    while (length < targetLength) {
                        ret = secRandom.nextInt(bound);
                        keyText.insert(11 + ret, ' ');
                        int newLength = keyText.length();
                        if (length < newLength) {
                            length = newLength;
                        }
                    }
                    break;
                }
                default:
                    while (length < targetLength) {
                        ret = secRandom.nextInt(length);
                        keyText.insert(ret, ' ');
                        int newLength = keyText.length();
                        if (length < newLength) {
                            length = newLength;
                        }
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            if (Global.debug) {
                Log.d(DeviceProperty.decode(""), e.getStackTrace().toString());
            }
        }

        if (keypadType == TYPE_SPECIAL_CHAR) {
            keyText.append(Utils.decode(""));
        }

        return dummyIndexList;
    }

    /**
     * Computes a key's hit rectangle from the grid and stores it on the key and in keyInfoMap.
     * Every key counts as one key image wide: x = keyStartX + slot × (width + gap) and y =
     * topPadding + keyMarginY + row × (height + keyMarginY). With keyStartX 5, width 60, gap 5 and
     * slot 2, x is 135. Touches are matched against these numbers rather than the views' real
     * bounds, so the formulas must change with the margins set in createKeyboardLayOut.
     */
    public void KeyInfoAddList(BalloonKeyView key, int keyCode, String drawableName, int row, int keyIndex) {
        Rect imageOffset;
        // The first drawable measured sets the size for every later key. getImageSize returns null
        // for an unknown name, so the first key's drawable must exist.
        if (keyImageWidth == 0 || keyImageHeight == 0) {
            imageOffset = getImageSize(drawableName);
            keyImageWidth = imageOffset.right - imageOffset.left;
            keyImageHeight = imageOffset.bottom - imageOffset.top;

            keyImageWidth = Math.round(keyImageWidth * scaleRate);
            keyImageHeight = Math.round(keyImageHeight * scaleRate);
        }

        // Row 3 slots shift right one place for the shift key, and one more when that key is wider
        // than 1.5 keys: with keys 60 wide, a 100 pixel shift key moves slot 0 to slot 2.
        if (row == 3) {
            if (keyWidthPx > keyImageWidth * 1.5f) {
                keyIndex++;
            }

            keyIndex++;
        }

        int keyX;
        if (keypadType == TYPE_NUMPAD) {
            keyX = keyStartX + keyImageWidth * keyIndex + gapX * keyIndex;
        } else {
            keyX = keyStartX + keyImageWidth * keyIndex + keySpacing * keyIndex;
        }

        int keyY = topPadding + keyMarginY + keyImageHeight * row + keyMarginY
                * row;

        // In landscape each row above also carries its rowOffset margin, so row r moves down by
        // rowOffset × (r + 1).
        if (screen.isLandscape()) {
            keyY += rowOffset * (row + 1);
        }

        if (screen.isLandscape() && row > 3) {
            keyY += bottomMarginOffset;
        }

        // y includes topOffset here, so GetCurrentKeyInfo compares against positions that contain
        // it.
        key.setInfo(keyCode, keyX, keyY + topOffset, keyImageWidth,
                keyImageHeight, row, keyIndex);

        // Keyed by character, so of two keys with the same character only the later one can be
        // found.
        keyInfoMap.put(new Integer(keyCode), key);
    }

    /**
     * Linear scan of keyInfoMap that returns the first key whose recorded bounds contain (x, y),
     * edges included, or null if none does. HashMap order is unspecified, so a point lying inside
     * two keys' bounds may match either one.
     */
    public BalloonKeyView GetCurrentKeyInfo(int x, int y) {
        Iterator<Map.Entry<Integer, Object>> iter = keyInfoMap.entrySet()
                .iterator();

        while (iter.hasNext()) {
            Map.Entry<Integer, Object> entry = iter.next();
            BalloonKeyView keyItem = (BalloonKeyView) entry.getValue();

            if (x < keyItem.originX || x > keyItem.right) {
                continue;
            }

            if (y < keyItem.originY || y > keyItem.bottom) {
                continue;
            }

            if (Global.debug) {
                String strSource = Utils.decode("")
                        + keyItem.keyIndex
                        + DeviceProperty.decode("")
                        + (char) keyItem.keyIndex
                        + Utils.decode("")
                        + DeviceProperty.decode("")
                        + keyItem.extraOffset
                        + Utils.decode("")
                        + keyItem.balloonStyle;

                Log.i("", strSource);
            }
            if (Global.debug) {
                String strSource = DeviceProperty.decode("") + keyItem.originX + Utils.decode("") + keyItem.originY
                        + DeviceProperty.decode("") + keyItem.right + Utils.decode("") + keyItem.bottom;

                Log.i("", strSource);
            }
            return keyItem;
        }

        return null;
    }

    /**
     * Rounds a width to the nearest multiple-key span in stepPositions. It finds the first span at
     * least as large as width and returns that span or the previous one, whichever is closer,
     * taking the smaller on a tie. Widths up to the first span return that span, and widths over
     * the largest come back unchanged: with spans 40, 84 and 128, 60 gives 40, 70 gives 84 and 30
     * gives 40.
     */
    private int snapToStep(int width) {
        if (stepPositions == null) {
            return width;
        }

        for (int i = 1; i <= stepPositions.size(); i++) {
            if (stepPositions.get(i) != null && stepPositions.get(i).intValue() >= width) {
                if (i == 1) {
                    return stepPositions.get(i).intValue();
                }
                if (stepPositions.get(i).intValue() - width < width - stepPositions.get(i - 1).intValue()) {
                    return stepPositions.get(i).intValue();
                }
                return stepPositions.get(i - 1).intValue();
            }
        }
        return width;
    }

    /**
     * Measures the screen and derives spacing, start margin, scaleRate, vertical margin and the
     * snap spans. scaleRate makes keysPerRow template keys and their gaps fill the width minus
     * both start margins; keySpacing is then recomputed at that scale and keyStartX recentred.
     * Width 720, scale 2, startMargin 2, 4 dp spacing, template 60 and 11 keys give keyStartX 4,
     * keySpacing 5 and scaleRate 712/710 ≈ 1.003, then keyStartX (720 - 710) / 2 = 5.
     */
    protected int DetectResolution() {
        int spacingDp;
        int keysPerRow = 11;
        float scaledDensity = 0;
        screen = new DeviceProperty();

        screen.init(keypadContext);
        screen.getResolutionName();
        screenHeight = screen.getHeight();
        screenWidth = screen.getWidth();
        densityScale = screen.getDensityDpi();
        scale = screen.getScaledDensity();

        int startMargin = PAD_DEFAULT;

        // marginTop from the constructors is used as the start margin; only a negative value falls
        // back to PAD_DEFAULT.
        if (marginTop >= 0) {
            startMargin = marginTop;
        }

        if (keypadType == TYPE_NUMPAD) {
            keysPerRow = 4;
        }

        // Gap in dp, chosen by keypad kind, orientation and whether the screen is resolutionCode 9
        // or above with a scaled density under 2.
        if (keypadType == TYPE_NUMPAD) {
            if (((screen.resolutionCode) >= 9) && (scale < 2)) {
                if (screen.landscape) {
                    spacingDp = 4;
                } else {
                    spacingDp = 3;
                }
            } else {
                if (screen.landscape) {
                    spacingDp = 7;
                } else {
                    spacingDp = 4;
                }
            }
        } else {
            if (((screen.resolutionCode) >= 9) && (scale < 2)) {
                if (screen.landscape){
                    spacingDp = 4;
                }else{
                    spacingDp = 12;
                }
            } else {
                if (screen.landscape)
                    spacingDp = 3;
                else
                    spacingDp = 4;
            }
        }

        // Divides by 1.5 and truncates: 4 dp at scale 2 gives 5 pixels.
        keySpacing = (int) ((spacingDp * scale) / 1.5f);
        keyStartX = (int) (startMargin * scale);
        int keyTemplateWidth = 0;

        // One key drawable's intrinsic width is the unit the whole row scales from: the numpad
        // template on the numpad and a digit-key template otherwise.
        if (keypadType == TYPE_NUMPAD) {
            keyTemplateWidth = resources
                    .getDrawable(
                            resources
                                    .getIdentifier(
                                            labelPrefixes[labelIndexNumpad] + Utils.decode(""),
                                            DeviceProperty.decode(""), packageName))
                    .getIntrinsicWidth();
        } else {
            keyTemplateWidth = resources
                    .getDrawable(
                            resources
                                    .getIdentifier(
                                            labelPrefixes[labelIndexDigit] + Utils.decode(""),
                                            DeviceProperty.decode(""), packageName))
                    .getIntrinsicWidth();
        }

        // Some screens are laid out as if narrower or wider: 320 for resolutionCode 2 or 3 in
        // portrait, 800 for 6 in portrait, and 480 or 800 for 8 when galaxyTabSupport is 1.
        // keyStartX below is still centred on the real screenWidth.
        int keyboardScreenWidth = screenWidth;

        if ((screen.resolutionCode == 2 || screen.resolutionCode == 3) && screen.isPortrait()) {
            keyboardScreenWidth = 320;
        } else if (screen.resolutionCode == 6 && screen.isPortrait()) {
            keyboardScreenWidth = 800;
        } else if (screen.resolutionCode == 8 && galaxyTabSupport == 1) {
            if (screen.isLandscape()) {
                keyboardScreenWidth = 480;
            } else {
                keyboardScreenWidth = 800;
            }
        }

        // scaledDensity is a float, so the numerator is a float and the division is not truncated;
        // scaledDensity stays 0 in this method.
        scaleRate = (keyboardScreenWidth - scaledDensity * 2 - keyStartX * 2)
                / ((keyTemplateWidth * keysPerRow) + keySpacing * (keysPerRow - 1));
        keySpacing = (int) ((spacingDp * scaleRate * scale) / 1.5F);

        keyMarginY = keySpacing;
        if (screen.resolutionCode >= 5 && screen.isLandscape()) {
            keyMarginY = keySpacing * 2;
        }

        innerGapX = keySpacing;
        gapX = keySpacing;

        // Recentres the row: the space left after keysPerRow scaled keys and their gaps is split
        // evenly between the two sides.
        keyStartX = (screenWidth - ((Math.round(keyTemplateWidth * scaleRate) * keysPerRow) + keySpacing * (keysPerRow - 1))) / 2;
        int keySpan = Math.round(keyTemplateWidth * scaleRate);
        // Step n is n key spans plus n - 1 gaps; span 60 with gap 5 gives 60, 125, 190 and so on.
        stepPositions = new HashMap<Integer, Integer>();
        for (int i = 0; i < keysPerRow; i++) {
            stepPositions.put(i + 1, Math.round((keySpan * (i + 1)) + (keySpacing * i)));
        }
        return screenWidth;
    }

    /**
     * Click path for function keys in every mode, and for character keys when clickMode isn't 0;
     * nothing is forwarded until a listener is set.
     */
    public void onClick(View v) {

        if (keyListener != null && v instanceof BalloonKeyView) {
            BalloonKeyView key = (BalloonKeyView) v;
            keyListener.onKey(key);
        }
    }

    /**
     * Hit-test path, used when clickMode is not MODE_TOUCH. Down and move find the key under the
     * finger and ask the listener to draw its popup only when the key changes, or to clear it with
     * null when there is none. Up reports the key under the finger at release, not the one first
     * touched. The superclass result is always returned, so events still reach the children. A
     * listener must be set before touches arrive in this mode, because it is called directly.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        BalloonKeyView keyItem = null;

        if (clickMode == MODE_TOUCH) {
            return super.onInterceptTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = (int) event.getX();
                touchY = (int) event.getY();

                keyItem = GetCurrentKeyInfo(touchX, touchY);

                if (keyItem == null) {
                    lastKeyCode = currentKeyId = 0;
                    keyListener.onDrawPopup(null);
                } else {
                    currentKeyId = keyItem.keyIndex;

                    if (lastKeyCode != currentKeyId) {
                        lastKeyCode = currentKeyId;

                        // The popup is placed from the key's position in the window, not from the
                        // touch point.
                        int[] parentLoc = new int[2];
                        keyItem.getLocationInWindow(parentLoc);                       
                        keyItem.setBallonPos(parentLoc[0], parentLoc[1]);
                        keyListener.onDrawPopup(keyItem);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:

                touchX = (int) event.getX();
                touchY = (int) event.getY();

                keyItem = GetCurrentKeyInfo(touchX, touchY);
                if (keyItem != null) {
                    keyListener.onKey(keyItem);
                }

                keyItem = null;
                lastKeyCode = currentKeyId = 0;

                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Returns false, so nothing is consumed; dummy keys, the view itself and, with clickMode 0,
     * character keys carry this listener.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent arg1) {
        return false;
    }

    /**
     * The listener receives the onKey and onDrawPopup calls; setting a new one replaces the
     * earlier one.
     */
    public void setKeypadActionListener(IKeypadActionListener listener) {

        keyListener = listener;
    }

    /**
     * Returns a rectangle from 0,0 to the named drawable's intrinsic width and height, unscaled,
     * or null when no drawable has that name.
     */
    public Rect getImageSize(String templateKey) {
        int varId;
        varId = resources.getIdentifier(templateKey, DeviceProperty.decode(""), getContext().getPackageName());

        if (varId == 0) {
            return null;
        }

        Drawable varDrawable = resources.getDrawable(varId);
        if (varDrawable == null) {
            return null;
        }

        Rect varRect = new Rect();

        varRect.left = 0;
        varRect.right = varDrawable.getIntrinsicWidth();
        varRect.top = 0;
        varRect.bottom = varDrawable.getIntrinsicHeight();

        return varRect;
    }

    /**
     * Applies a key's images and returns the unscaled size of its main drawable, which callers
     * scale into the key's width and height. Character keys (keyCode 0 or more) get a shared
     * background, with a pressed variant in MODE_TOUCH, and the named image on top. Function and
     * dummy keys get a background selector of the named image and, when pressed, the second name's
     * image; dummy keys pass one name twice, so pressing one changes nothing.
     */
    private Rect setKeyDrawable(BalloonKeyView balloonKey, String resKeyName,
            String resSecondKeyName) {

        int resId = resources.getIdentifier(resKeyName, DeviceProperty.decode(""),
                packageName);
        // getDrawable throws Resources.NotFoundException for id 0, so the name must exist.
        Drawable checkedNormal = resources.getDrawable(resId);
        if (checkedNormal == null) {
            return null;
        }

        if (balloonKey.keyCode >= 0) {
            if (keypadType == TYPE_NUMPAD) {
                Drawable firstBg = resources.getDrawable(normalDrawableId);

                if (clickMode == MODE_TOUCH) {
                    Drawable secondBg = resources.getDrawable(pressedDrawableId);
                    StateListDrawable touchBg = new StateListDrawable();
                    // A negative attribute in a state set means not pressed; the first matching
                    // entry is used, so the unpressed entry comes first.
                    touchBg.addState(new int[] { -android.R.attr.state_pressed },
                            firstBg);
		            touchBg.addState(new int[] { android.R.attr.state_pressed },
                            secondBg);
                    balloonKey.setBackgroundDrawable(touchBg);
                    firstBg = null;
                    secondBg = null;
                    touchBg = null;
                } else {
                    balloonKey.setBackgroundDrawable(firstBg);
                    firstBg = null;
                }
            } else {
                int firstTheme;
                // Outside the special-character pad, the first ten real keys in code order use the
                // alternate background.
                if (keypadType != TYPE_SPECIAL_CHAR && balloonKey.keyCode < 10) {
                    firstTheme = normalDrawableAltId;
                } else {
                    firstTheme = rowDrawableId;
                }

                Drawable firstBg = resources.getDrawable(firstTheme);

                if (clickMode == MODE_TOUCH) {
                    Drawable secondBg = resources
                            .getDrawable(pressedSecondDrawableId);
                    StateListDrawable touchBg = new StateListDrawable();
                    touchBg.addState(new int[] { -android.R.attr.state_pressed },
                            firstBg);
		            touchBg.addState(new int[] { android.R.attr.state_pressed },
                            secondBg);
                    balloonKey.setBackgroundDrawable(touchBg);
                    firstBg = null;
                    secondBg = null;
                    touchBg = null;
                } else {
                    balloonKey.setBackgroundDrawable(firstBg);
                    firstBg = null;
                }
            }

            balloonKey.setImageDrawable(checkedNormal);
        } else {
            StateListDrawable imgSelector = new StateListDrawable();
            int secondKeyIndex = resources.getIdentifier(resSecondKeyName, Utils.decode(""), packageName);
            Drawable secondaryDrawable = null;
            checkedNormal = resources.getDrawable(resId);
            if (secondKeyIndex != 0) {
                secondaryDrawable = resources.getDrawable(secondKeyIndex);
            }

            if (checkedNormal != null) {
                imgSelector.addState(new int[] { -android.R.attr.state_pressed },
                        checkedNormal);
            }

            // With disableSymbol set, the symbol key keeps its normal image when pressed.
            if ((!disableSymbol || balloonKey.keyCode != CODE_SYMBOL) && secondaryDrawable != null) {
                imgSelector.addState(
                        new int[] { android.R.attr.state_pressed },
                        secondaryDrawable);
            }

            balloonKey.setBackgroundDrawable(imgSelector);
            imgSelector = null;
            secondaryDrawable = null;
        }

        // For function keys checkedNormal was fetched again from the same id, so the returned size
        // is the same in both branches.
        return new Rect(0, 0, checkedNormal.getIntrinsicWidth(), checkedNormal.getIntrinsicHeight());

    }

}
