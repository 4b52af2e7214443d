/*
 * Builds an on-screen keypad as a RelativeLayout of BalloonKeyView cells. The layout type picks
 * one of six static code tables, whose characters are copied into keypadBuffer, and blank keys are
 * inserted at random positions or at positions copied from a preset buffer. DetectResolution then
 * fixes the scale and spacing used to size every cell. createKeyboardLayOut walks the buffer to
 * fill up to four character rows and a function-key row, recording each character key's rectangle
 * in keyMap. In touch mode onInterceptTouchEvent hit-tests keyMap to highlight keys and report a
 * release to the IKeypadActionListener; otherwise the cells' click listeners report through
 * onClick.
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
 * The view listens both to its own touches and to clicks and touches on the cells it creates; all
 * state lives in instance fields filled during construction.
 */
public class KeypadViewPopover extends RelativeLayout implements View.OnClickListener, View.OnTouchListener {

    private static final String EMPTY_DEFAULT = "";
    public static final String EMPTY_LABEL = "";
    public static final String EMPTY_TITLE = "";
    public static final String EMPTY_HINT = "";
    public static final String EMPTY_PREFIX = "";
    public static final String EMPTY_SUFFIX = "";
    public static final String EMPTY_NAME = "";
    public static final String EMPTY_VALUE = "";
    public static final String EMPTY_TAG = "";
    public static final String EMPTY_KEY = "";
    public static final String EMPTY_DESCRIPTION = "";
    public static final String EMPTY_MESSAGE = "";
    public static final String EMPTY_TEXT = "";
    public static final String EMPTY_CAPTION = "";
    public static final String EMPTY_SYMBOL = "";
    public static final String EMPTY_ID = "";
    public static final String EMPTY_TYPE = "";
    private static final String EMPTY_RESERVED = "";
    public static final String EMPTY_STYLE = "";
    public static final String EMPTY_FORMAT = "";

    /**
     * Negative codes mark function and blank keys. setKeyBackground and setKeyStateBackground
     * treat only codes of 0 or more as character keys; character cells are constructed with their
     * running key index.
     */
    public static final int KEY_SYMBOL = -2;
    public static final int ROW_ONE = 1;
    public static final int ROW_TWO = 2;
    /**
     * Layout types 4 to 9 select the charCodes table with the same number. Type 4 is the
     * four-column pad with three character rows, and type 9 takes keyLayoutAlt for its function
     * row.
     */
    public static final int TYPE_NUMPAD = 4;
    public static final int ROWS_FOUR = 4;
    public static final int MODE_ZERO = 0;
    public static final int KEY_CANCEL = -10;
    public static final int ROW_ZERO = 0;
    public static final int TYPE_SPECIAL_CHAR = 9;
    public static final int STYLE_ZERO = 0;
    public static final int INDEX_ZERO = 0;
    public static final int TYPE_QWERTY_ANOTHER_SHIFT = 8;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int STYLE_ONE = 1;
    public static final int TYPE_QWERTY_SHIFT = 6;
    public static final int OPTION_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int KEY_SYMBOL_RETURN = -3;
    public static final int ROW_THREE = 3;
    public static final int OPTION_ONE = 1;
    public static final int KEY_LETTER_SWITCH = -1;
    public static final int TYPE_QWERTY = 5;
    public static final int STYLE_THREE = 3;
    public static final int KEY_DELETE = -7;
    public static final int KEY_DUMMY = -9;   //empty
    public static final int TYPE_QWERTY_ANOTHER = 7;
    public static final int KEY_SHIFT = -6;
    public static final int KEY_DONE = -5;
    public static final int KEY_SPACE = -4;
    public static final int KEY_BACKSPACE = -8;

    // resource names of the key rows, the last one holds the function keys
    static final String[] keyIdNames = {PbkdfHelper.decodeText(""), Utils.decodeText(""),
            PbkdfHelper.decodeText(""), Utils.decodeText(""), PbkdfHelper.decodeText("")};

    /**
     * One code table per layout type. initKeypad copies the chosen table into keypadBuffer one
     * char at a time, and its length caps how many character keys createKeyboardLayOut builds.
     * These tables are public and non-final, so each construction reads their current contents.
     */
    public static int[] charCodes4 = new int[]{};
    public static int[] charCodes5 = new int[]{};
    public static int[] charCodes6 = new int[]{};
    public static int[] charCodes7 = new int[]{};
    public static int[] charCodes8 = new int[]{};
    public static int[] charCodes9 = new int[]{};

    /**
     * Image names for blank keys: spaceLabel on the type 4 pad, spaceCharValue on every other
     * type.
     */
    static String spaceLabel = "";
    static String spaceCharValue = "";

    // indexes into labelPrefixes
    static int indexLower = 0;
    static int indexUpper = 1;
    static int indexDigit = 2;
    static int indexSymbol = 3;
    static int indexDigitAlt = 4;
    /**
     * indexAux prefixes the function-key images of non-number layouts, including the two keys that
     * share row 3. indexFunction is used only for the type 4 function row.
     */
    static int indexAux = 5;
    static int indexFunction = 6;

    /**
     * A key's image name is its prefix followed by a number. For example, lower-case 'c' gives
     * labelPrefixes[indexLower] + 2, since 'c' - 97 = 2.
     */
    static String[] labelPrefixes = {Utils.decodeText(""), PbkdfHelper.decodeText(""),
            Utils.decodeText(""), PbkdfHelper.decodeText(""),
            Utils.decodeText(""), PbkdfHelper.decodeText(""),
            Utils.decodeText("")};

    /**
     * This is evaluated once, at class initialisation, so it holds the table lengths as they were
     * at that moment.
     */
    static int[] charCodeLengths = {charCodes5.length, charCodes6.length, charCodes7.length, charCodes8.length,
            charCodes9.length};

    // function keys: {image index, key code}
    static final int[][] keyLayoutA = {
            {1, -6},
            {0, -8},
            {3, -1},
            {2, -2},
            {4, -4},
            {9, -10},
            {5, -5}
    };

    /**
     * Differs from keyLayoutA only in its fourth entry, which has image 7 and KEY_SYMBOL_RETURN
     * instead of image 2 and KEY_SYMBOL; used only for type 9.
     */
    static final int[][] keyLayoutAlt = {
            {1, -6},
            {0, -8},
            {3, -1},
            {7, -3},
            {4, -4},
            {9, -10},
            {5, -5}
    };

    /**
     * The number pad's function row has no shift, letter, symbol or space entries.
     */
    static final int[][] keyLayoutSmall = {
            {0, -8},
            {9, -10},
            {5, -5}
    };

    String packageName;
    DeviceProperty deviceProp;
    LayoutInflater inflater;
    public int keypadType;
    Resources resources;
    Context context;
    IKeypadActionListener keyListener;
    /**
     * Holds the key order of one keypad: code-table characters plus a ' ' for each blank key.
     * createKeyboardLayOut consumes it left to right, row by row.
     */
    StringBuffer keypadBuffer;
    /**
     * Controls how many blanks addRandomPadding inserts for types other than 5 and 6, which always
     * get five.
     */
    int dummyCount = 4;
    View keypadView;
    /**
     * Never assigned in this class, so it adds 0 to every originY in KeyInfoAddList.
     */
    int topOffset;
    int verticalMargin;
    float densityBase;
    int screenWidth;
    int screenHeight;
    /**
     * Extra bottom margin under row 3. applyKeyMargins caps it at 50 and writes the capped value
     * back here.
     */
    int bottomInset;
    int layoutCode;
    /**
     * Last touch position seen by onInterceptTouchEvent, in this view's coordinates.
     */
    int touchX;
    int touchY;

    /**
     * Scaled size of one character key, measured once from the first key registered in
     * KeyInfoAddList and reused for every later key.
     */
    int keyWidth;
    int keyHeight;
    /**
     * Scaled width of the function key that opens row 3. KeyInfoAddList uses it to decide whether
     * the row's characters shift by one or two slots.
     */
    int keyGapPx;
    int keySpacing;//양옆 간격
    int keyMarginAlt2;
    int keyMargin;
    int keyMarginAlt;

    /**
     * The key currently drawn in its pressed background in touch mode, or null.
     */
    private BalloonKeyView pressedKey;
    boolean disableSymbol;
    int maxWidth;
    /**
     * Scaled density from DeviceProperty. It turns the 10 dp side margin into pixels in
     * DetectResolution.
     */
    float densityRate = 1.0F;
    /**
     * Factor that maps intrinsic image pixels to on-screen pixels; every cell size is an intrinsic
     * size times this.
     */
    float scaleRate;
    private float editCharScale;
    private boolean supported = true;
    private int keyBgNormalAlt;
    private int keyBgAlt;
    private int keyBgSelected;
    private int keyBgNormal;
    private int keyBgPressed;
    private int keyGap;
    private int marginTop;
    boolean soundMuted;
    /**
     * A value of 0 means touch mode, where the parent intercepts touches and hit-tests keyMap. A
     * value of 1 means click mode, where each cell reports its own clicks.
     */
    int clickMode;
    boolean useTalkBack;
    boolean supportSpeakPassword;
    boolean sequentialKey;
    boolean shift;
    int language;

    /**
     * keyIndex of the key under the finger and of the last one highlighted; both reset to 0 when
     * the finger leaves the keys or lifts.
     */
    int pressedIndex;
    int lastKeyIndex;

    private final int defaultColumnCount = 11;
    private final int numberColumnCount = 4;
    private final int defaultKeyPadding = 4;
    private final int numberKeyPadding = 4;
    private final int sideMarginDp = 10;
    private final float referenceWidth = 480.0F;
    private final float referenceHeight = 800.0F;

    /**
     * Maps each character key's code to its cell. A second cell with the same code replaces the
     * earlier entry.
     */
    Map<Integer, Object> keyMap = new HashMap<>();

    /**
     * Maps n to the right edge, in pixels, of n whole keys plus the gaps between them.
     * snapToBreakpoint uses it to round widths.
     */
    Map<Integer, Integer> keyPositions;

    public int getKeypadType() {
        return this.keypadType;
    }

    /**
     * Builds all key cells into the inflated layout. The loop uses two parallel counters:
     * bufferIndex walks every buffer char, blanks included, while keyIndex counts only character
     * keys, so keyIndex is the key's position among real characters.
     */
    protected void createKeyboardLayOut() {
        int columns = 11;
        int keyIndex = 0;
        int bufferIndex = 0;
        // Must run first, because scaleRate, the margins and keyPositions used for every cell
        // below are set there.
        DetectResolution();
        // When the support flag on KeypadView is not 2, no keys are built and isSupported()
        // returns false afterwards.
        if (KeypadView.galaxyTabSupport != 2) {
            Toast.makeText(this.context, PbkdfHelper.decodeText(""), Toast.LENGTH_LONG).show();
            supported = false;
            return;
        }
        boolean verticalLayout = true;
        int[][] functionKeys = keyLayoutA;
        int functionIndex = 0;
        if (keypadType == 4) {
            columns = 4;
            functionKeys = keyLayoutSmall;
            resources.getIdentifier(spaceLabel, Utils.decodeText(""), packageName);
        } else {
            if (keypadType == 9) {
                functionKeys = keyLayoutAlt;
            }
            resources.getIdentifier(spaceCharValue, PbkdfHelper.decodeText(""), packageName);
        }

        // keyCount limits character keys to the size of the chosen table, so blanks are the only
        // buffer chars past that count that can still become cells.
        int keyCount = 0;
        switch (keypadType) {
            case 4:
                keyCount = charCodes4.length;
                break;
            case 5:
                keyCount = charCodes5.length;
                break;
            case 6:
                keyCount = charCodes6.length;
                break;
            case 7:
                keyCount = charCodes7.length;
                break;
            case 8:
                keyCount = charCodes8.length;
                break;
            case 9:
                keyCount = charCodes9.length;
                break;
            default:
                break;
        }

        String name = null;
        // Must run before the first setKeyImage call, because setKeyBackground and
        // setKeyStateBackground read the resource ids resolved here.
        initButtonIds();

        // Rows 0 to 3 hold characters; type 4 stops after row 2, so it has three character rows.
        for (int row = 0; row < 4; row++) {
            if (keypadType == 4 && row == 3) {
                break;
            }
            LinearLayout line = (LinearLayout) findViewById(resources.getIdentifier(keyIdNames[row],
                    Utils.decodeText(""), packageName));

            for (int col = 0; col < columns; col++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(-2, -2);

                // params is used for row 3's function keys, and spaceParams for character and
                // blank cells.
                applyKeyMargins(params, spaceParams, col, row);

                // the last character row starts and ends with a function key
                if (row == 3) {
                    // Column 0 of row 3 gets the keyLayoutA[0] function key (code -6), whose image
                    // depends on type 6/8 and the shift flag. The code then falls through, so a
                    // character cell also follows it in column 0.
                    if (col == 0) {
                        if (keypadType != 6 && keypadType != 8) {
                            name = labelPrefixes[indexAux] + Utils.decodeText("");
                        } else if (shift) {
                            name = labelPrefixes[indexAux] + PbkdfHelper.decodeText("");
                        } else {
                            name = labelPrefixes[indexAux] + "";
                        }
                        BalloonKeyView cell = new BalloonKeyView(this.context, keyLayoutA[0][1]);
                        Rect imageSize = setKeyImage(cell, name, name + PbkdfHelper.decodeText(""));
                        cell.setOnClickListener(this);
                        params.width = snapToBreakpoint(Math.round(imageSize.right * scaleRate));
                        params.height = Math.round(imageSize.bottom * scaleRate);
                        cell.setLayoutParams(params);
                        cell.setFocusable(false);
                        if (keypadType != 6 && keypadType != 8) {
                            cell.setContentDescription(PbkdfHelper.decodeText(""));
                        } else {
                            cell.setContentDescription(Utils.decodeText(""));
                        }
                        line.addView(cell);
                        if (soundMuted) {
                            cell.setSoundEffectsEnabled(false);
                        }
                        // Both row 3 function keys consume the first two entries of the function
                        // table, so for non-number layouts the bottom row starts at entry 2.
                        functionIndex++;
                        // Stores the scaled width of this leading key so KeyInfoAddList can offset
                        // the characters placed after it.
                        keyGapPx = Math.round((imageSize.right - imageSize.left) * this.scaleRate);
                    }
                    // Column 8 of row 3 ends the row with keyLayoutA[1] (backspace, code -8), so
                    // row 3 carries character cells for columns 0 to 7 only.
                    if (col == 8) {
                        name = labelPrefixes[indexAux] + keyLayoutA[1][0];
                        BalloonKeyView cell2 = new BalloonKeyView(this.context, keyLayoutA[1][1]);
                        Rect imageSize2 = setKeyImage(cell2, name, name + Utils.decodeText(""));
                        cell2.setOnClickListener(this);
                        params.width = snapToBreakpoint(Math.round(imageSize2.right * this.scaleRate));
                        params.height = Math.round(imageSize2.bottom * this.scaleRate);
                        cell2.setLayoutParams(params);
                        cell2.setFocusable(false);

                        if (useTalkBack)
                            cell2.setContentDescription(PbkdfHelper.decodeText(""));
                        else
                            cell2.setContentDescription(Utils.decodeText(""));

                        line.addView(cell2);
                        if (soundMuted) {
                            cell2.setSoundEffectsEnabled(false);
                        }
                        functionIndex++;
                        break;
                    }
                }

                // When the buffer runs out, the current row simply ends short.
                if (bufferIndex >= keypadBuffer.length()) {
                    break;
                }
                char c = keypadBuffer.charAt(bufferIndex);
                bufferIndex++;
                // Blank keys get KEY_DUMMY and a touch listener that returns false. They are not
                // added to keyMap, so touches on them find no key.
                if (c == ' ') {
                    // blank key
                    BalloonKeyView cell3 = new BalloonKeyView(this.context, KEY_DUMMY);
                    if (keypadType == 4) {
                        name = spaceLabel;
                    } else {
                        name = spaceCharValue;
                    }
                    Rect imageSize3 = setKeyImage(cell3, name, name);
                    cell3.setOnTouchListener(this);
                    spaceParams.width = snapToBreakpoint(Math.round(imageSize3.right * this.scaleRate));
                    spaceParams.height = Math.round(imageSize3.bottom * this.scaleRate);
                    cell3.setLayoutParams(spaceParams);
                    if (useTalkBack)
                        cell3.setContentDescription("");
                    else
                        cell3.setContentDescription("");
                    line.addView(cell3);
                } else {
                    // Stops the row once as many character keys as the table holds have been
                    // placed.
                    if (keyCount <= keyIndex) {
                        break;
                    }
                    // The buffer holds code units, and TransKeyCipher.DEC_WORD turns each one into
                    // the character whose image and label are used.
                    char decoded = (char) TransKeyCipher.DEC_WORD(c);
                    // Letters use their alphabet position: 'A' gives upper prefix + 0. Digits and
                    // keys with index 10 to 20 use the digit prefix plus keyIndex. Other symbols
                    // use the symbol prefix, subtracting 11 from indexes of 21 or more; keyIndex
                    // 25 becomes symbol 14. A whitespace char leaves name as it was for the
                    // previous key.
                    if (Character.isLowerCase(decoded)) {
                        name = labelPrefixes[indexLower] + (decoded - 97);
                    } else if (Character.isUpperCase(decoded)) {
                        name = labelPrefixes[indexUpper] + (decoded - 65);
                    } else if (Character.isDigit(decoded)) {
                        if (keypadType == 4) {
                            name = labelPrefixes[indexDigitAlt] + keyIndex;
                        } else {
                            name = labelPrefixes[indexDigit] + keyIndex;
                        }
                    } else if (!Character.isSpace(decoded)) {
                        if (keyIndex >= 10 && keyIndex < 21) {
                            name = labelPrefixes[indexDigit] + keyIndex;
                        } else {
                            int symbolIndex;
                            if (keyIndex >= 21) {
                                symbolIndex = keyIndex - 11;
                            } else {
                                symbolIndex = keyIndex;
                            }
                            name = labelPrefixes[indexSymbol] + symbolIndex;
                        }
                    }
                    BalloonKeyView cell4 = new BalloonKeyView(this.context, keyIndex);
                    cell4.setClickable(true);
                    // verticalLayout is always true here, so only useTalkBack decides whether the
                    // spoken label comes from mapLabelText.
                    if (useTalkBack && verticalLayout)
                        cell4.setContentDescription(mapLabelText(String.valueOf(decoded)));
                    else
                        cell4.setContentDescription(PbkdfHelper.decodeText(""));

                    Rect imageSize4 = setKeyImage(cell4, name, name + Utils.decodeText(""));
                    // In touch mode the cell's onTouch returns false and onInterceptTouchEvent on
                    // this view does the hit-testing. In click mode the cell reports itself
                    // through onClick.
                    if (this.clickMode == 0) {
                        cell4.setOnTouchListener(this);
                    } else {
                        cell4.setOnClickListener(this);
                    }

                    // Character cells keep their plain scaled width; only function and blank keys
                    // are snapped to keyPositions.
                    spaceParams.width = Math.round(imageSize4.right * this.scaleRate);
                    spaceParams.height = Math.round(imageSize4.bottom * this.scaleRate);
                    cell4.setLayoutParams(spaceParams);
                    cell4.setFocusable(false);
                    line.addView(cell4);
                    keyIndex++;
                    // The character, not keyIndex, becomes the keyMap key, together with the row
                    // and column used to compute the key's rectangle.
                    KeyInfoAddList(cell4, decoded, name, row, col);
                }
            }
        }

        // function key row
        LinearLayout fun_button = (LinearLayout) findViewById(resources.getIdentifier(keyIdNames[4],
                PbkdfHelper.decodeText(""), packageName));
        // count only tells the first function-row key apart, so it gets keyMargin on its left
        // instead of the inter-key gap.
        int count = 0;

        // Continues from where row 3 left off: entry 2 for non-number layouts, entry 0 for type 4.
        for (; functionIndex < functionKeys.length; functionIndex++) {

            // The cancel entry is skipped, so it is never added. In keyLayoutA this moves from
            // space straight to done, and in keyLayoutSmall the row ends up as backspace then
            // done.
            if (functionKeys[functionIndex][1] == KEY_CANCEL) {
                functionIndex++;
            }
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-2, -2);
            params2.topMargin = this.verticalMargin;
            params2.bottomMargin = this.verticalMargin;

            if (count == 0) {
                count++;
                params2.leftMargin = this.keyMargin;
                params2.rightMargin = 0;
            } else {
                if (keypadType == 4) {
                    params2.leftMargin = this.keyMarginAlt2;
                    params2.rightMargin = 0;
                } else {
                    params2.leftMargin = this.keyMarginAlt;
                    params2.rightMargin = 0;
                }
                count++;
            }

            String labelStr;
            if (keypadType == 4) {
                labelStr = labelPrefixes[indexFunction] + functionKeys[functionIndex][0];
            } else {
                labelStr = labelPrefixes[indexAux] + functionKeys[functionIndex][0];
            }

            BalloonKeyView cell5 = new BalloonKeyView(this.context, functionKeys[functionIndex][1]);

            // some function key images have a variant per style
            if (labelStr.equals(Utils.decodeText("")) || labelStr.equals(PbkdfHelper.decodeText(""))
                    || labelStr.equals(Utils.decodeText("")) || labelStr.equals(PbkdfHelper.decodeText(""))
                    || labelStr.equals(Utils.decodeText(""))
                    || labelStr.equals(PbkdfHelper.decodeText(""))
                    || labelStr.equals(Utils.decodeText(""))
                    || labelStr.equals(PbkdfHelper.decodeText(""))
                    || labelStr.equals(Utils.decodeText(""))
                    || labelStr.equals(PbkdfHelper.decodeText(""))) {
                // Language values 1 to 7 append a suffix that selects a per-language image; any
                // other value keeps the base image name.
                switch (language) {
                    case 1:
                        labelStr = labelStr + Utils.decodeText("");
                        break;
                    case 2:
                        labelStr = labelStr + PbkdfHelper.decodeText("");
                        break;
                    case 3:
                        labelStr = labelStr + Utils.decodeText("");
                        break;
                    case 4:
                        labelStr = labelStr + Utils.decodeText("");
                        break;
                    case 5:
                        labelStr = labelStr + Utils.decodeText("");
                        break;
                    case 6:
                        labelStr = labelStr + PbkdfHelper.decodeText("");
                        break;
                    case 7:
                        labelStr = labelStr + PbkdfHelper.decodeText("");
                        break;
                    default:
                        break;
                }
            }

            Rect imageSize5 = setKeyImage(cell5, labelStr, labelStr + PbkdfHelper.decodeText(""));
            cell5.setOnClickListener(this);

            // Only the table's last entry gets a right margin, closing the row symmetrically with
            // the left keyMargin.
            if (functionIndex == functionKeys.length - 1) {
                params2.rightMargin = this.keyMargin;
            }
            params2.width = snapToBreakpoint(Math.round(imageSize5.right * this.scaleRate));
            params2.height = Math.round(imageSize5.bottom * this.scaleRate);
            cell5.setLayoutParams(params2);
            cell5.setFocusable(false);

            // Function keys get a fixed spoken label per code; space's label is set below only
            // when TalkBack is on.
            if (cell5.keyCode == KEY_LETTER_SWITCH) {
                cell5.setContentDescription(Utils.decodeText(""));
            } else if (cell5.keyCode == KEY_SYMBOL) {
                cell5.setContentDescription(PbkdfHelper.decodeText(""));
            } else if (cell5.keyCode == KEY_SYMBOL_RETURN) {
                cell5.setContentDescription(Utils.decodeText(""));
            } else if (cell5.keyCode == KEY_DONE) {
                cell5.setContentDescription(PbkdfHelper.decodeText(""));
            } else if (cell5.keyCode == KEY_CANCEL) {
                cell5.setContentDescription(Utils.decodeText(""));
            } else if (cell5.keyCode == KEY_BACKSPACE) {
                cell5.setContentDescription(PbkdfHelper.decodeText(""));
            }

            if (useTalkBack) {
                if (cell5.keyCode == KEY_SPACE) {
                    if (verticalLayout) {
                        cell5.setContentDescription(Utils.decodeText(""));
                    } else {
                        cell5.setContentDescription(PbkdfHelper.decodeText(""));
                    }
                }
            } else if (cell5.keyCode != KEY_LETTER_SWITCH && cell5.keyCode != KEY_SYMBOL && cell5.keyCode != KEY_SYMBOL_RETURN
                    && cell5.keyCode != KEY_DONE && cell5.keyCode != KEY_CANCEL && cell5.keyCode != KEY_BACKSPACE) {
                cell5.setContentDescription(Utils.decodeText(""));
            }

            fun_button.addView(cell5);

            // Only the backspace key is made long-clickable.
            if (functionKeys[functionIndex][1] == KEY_BACKSPACE) {
                cell5.setLongClickable(true);
            }

            if (soundMuted) {
                cell5.setSoundEffectsEnabled(false);
            }
        }
    }

    /**
     * Sets the margins of both parameter sets for one cell position. Every cell gets
     * verticalMargin plus keyGap above it, and row 0 character cells also get marginTop.
     */
    private void applyKeyMargins(LinearLayout.LayoutParams params, LinearLayout.LayoutParams spaceParams, int col, int row) {

        spaceParams.topMargin = this.verticalMargin + keyGap;
        spaceParams.bottomMargin = 0;
        params.topMargin = this.verticalMargin + keyGap;
        params.bottomMargin = 0;
        if (row == 0) {
            spaceParams.topMargin += marginTop;
        }

        if (col == 0) {
            params.leftMargin = keyMargin;
            params.rightMargin = 0;

            // In non-number layouts the first character cell of row 3 follows the shift-like key,
            // so it gets the normal gap keySpacing instead of the row's outer margin.
            if (row == 3 && keypadType != 4) {
                spaceParams.leftMargin = keySpacing;
                spaceParams.rightMargin = 0;
            } else {
                spaceParams.leftMargin = keyMargin;
                spaceParams.rightMargin = 0;
            }
        } else if (keypadType == 4) {
            spaceParams.leftMargin = keyMarginAlt2;
            spaceParams.rightMargin = 0;
            params.leftMargin = keyMarginAlt;
            params.rightMargin = 0;
        } else {
            spaceParams.leftMargin = keySpacing;
            spaceParams.rightMargin = 0;
            params.leftMargin = keyMarginAlt;
            params.rightMargin = 0;
        }

        // bottom inset of the last character row, capped at 50
        if (row == 3) {
            if (Global.debug)
                Log.d("", PbkdfHelper.decodeText("") + this.screenWidth + Utils.decodeText("") + this.screenHeight
                        + PbkdfHelper.decodeText("") + this.bottomInset);
            // Applies the bottom inset only when the screen size is known and the inset is at
            // least 1. An inset of 80 becomes 50, while 30 stays 30.
            if (screenHeight != 0 && screenWidth != 0 && bottomInset >= 1) {
                if (bottomInset >= 50) {
                    bottomInset = 50;
                    if (Global.debug) Log.d("", Utils.decodeText("") + this.bottomInset);
                    spaceParams.bottomMargin = bottomInset;
                    params.bottomMargin = bottomInset;
                    return;
                }
                if (Global.debug) Log.d("", PbkdfHelper.decodeText("") + this.bottomInset);
                spaceParams.bottomMargin = bottomInset;
                params.bottomMargin = bottomInset;
            }
        }
    }

    /**
     * Each constructor stores the options it receives and then calls initKeypad; fields it does
     * not receive keep their defaults, such as language 0 and useTalkBack false. Fields like
     * maxWidth and bottomInset must be assigned before initKeypad, because the layout pass reads
     * them.
     */
    public KeypadViewPopover(Context context, int layoutType, int dummyCount, int codeVariant, boolean sequentialKey,
                             int bottomInset, int keyGap, int marginTop, boolean disableSymbol, int maxWidth,
                             boolean soundToggle, int clickMode, boolean useTalkBack, boolean supportSpeakPassword, boolean shift,
                             int language) {
        super(context);

        this.bottomInset = bottomInset;
        this.disableSymbol = disableSymbol;
        this.keyGap = keyGap;
        this.marginTop = marginTop;
        this.useTalkBack = useTalkBack;
        this.supportSpeakPassword = supportSpeakPassword;
        this.shift = shift;
        this.language = language;
        this.maxWidth = maxWidth;

        initKeypad(layoutType, dummyCount, null, codeVariant, sequentialKey, soundToggle, clickMode);
    }

    public KeypadViewPopover(Context context, int layoutType, int dummyCount, int codeVariant, boolean sequentialKey,
                             int maxWidth, boolean soundToggle, int clickMode, int keyGap, int marginTop,
                             boolean useTalkBack, boolean supportSpeakPassword, int language) {
        super(context);

        this.maxWidth = maxWidth;
        this.keyGap = keyGap;
        this.marginTop = marginTop;
        this.useTalkBack = useTalkBack;
        this.supportSpeakPassword = supportSpeakPassword;
        this.language = language;

        initKeypad(layoutType, dummyCount, null, codeVariant, sequentialKey, soundToggle, clickMode);
    }

    /**
     * Takes a preset buffer whose blank positions are copied into the new keypad instead of
     * choosing random ones.
     */
    public KeypadViewPopover(Context context, int layoutType, int dummyCount, StringBuffer presetBuffer, int codeVariant,
                             boolean sequentialKey, int maxWidth, boolean soundToggle, int clickMode) {
        super(context);

        this.maxWidth = maxWidth;

        initKeypad(layoutType, dummyCount, presetBuffer, codeVariant, sequentialKey, soundToggle, clickMode);
    }

    public KeypadViewPopover(Context context, int layoutType, int dummyCount, StringBuffer presetBuffer, int codeVariant,
                             boolean sequentialKey, int bottomInset, int keyGap, boolean disableSymbol, int maxWidth,
                             boolean soundToggle, int clickMode) {
        super(context);

        this.bottomInset = bottomInset;
        this.disableSymbol = disableSymbol;
        this.keyGap = keyGap;
        this.maxWidth = maxWidth;

        initKeypad(layoutType, dummyCount, presetBuffer, codeVariant, sequentialKey, soundToggle, clickMode);
    }

    /**
     * Fills the buffer, places blanks, inflates the keypad layout and builds the keys, in that
     * order. createKeyboardLayOut needs both the finished buffer and the inflated rows.
     */
    private void initKeypad(int layoutType, int dummyCount, StringBuffer tokenBuffer, int codeVariant, boolean sequentialKey,
                            boolean soundToggle, int clickMode) {

        keypadType = layoutType;
        this.dummyCount = dummyCount;
        // The buffer is rebuilt for each keypad, so blank positions differ between instances
        // unless a preset buffer is given.
        keypadBuffer = new StringBuffer(50);
        this.layoutCode = codeVariant;
        this.sequentialKey = sequentialKey;
        // A true soundToggle disables sound effects on the function and shift keys created later.
        this.soundMuted = soundToggle;
        this.clickMode = clickMode;

        switch (layoutType) {
            case 4:
                int charIdx4 = 0;

                while (charIdx4 < charCodes4.length) {keypadBuffer.append((char) charCodes4[charIdx4++]);}
                break;

            case 5:
                int charIdx5 = 0;

                while (charIdx5 < charCodes5.length) {keypadBuffer.append((char) charCodes5[charIdx5++]);}
                break;

            case 6:
                int charIdx6 = 0;

                while (charIdx6 < charCodes6.length) {keypadBuffer.append((char) charCodes6[charIdx6++]);}
                break;

            case 7:
                int charIdx7 = 0;

                while (charIdx7 < charCodes7.length) {keypadBuffer.append((char) charCodes7[charIdx7++]);}
                break;

            case 8:
                int charIdx8 = 0;

                while (charIdx8 < charCodes8.length) {keypadBuffer.append((char) charCodes8[charIdx8++]);}
                break;

            case 9:
                int charIdx9 = 0;

                while (charIdx9 < charCodes9.length) {keypadBuffer.append((char) charCodes9[charIdx9++]);}
                break;

            default:
                break;
        }

        context = getContext();
        resources = getResources();
        packageName = context.getPackageName();

        // With no preset, blanks are placed at random; otherwise blanks go exactly where the
        // preset had them.
        if (tokenBuffer == null) {
            addRandomPadding();
        } else {
            copySpaces(tokenBuffer, keypadBuffer);
        }

        int keypadLayoutId = resources.getIdentifier(PbkdfHelper.decodeText(""), Utils.decodeText(""), packageName);
        this.inflater = (LayoutInflater) this.context.getSystemService(PbkdfHelper.decodeText(""));
        this.keypadView = this.inflater.inflate(keypadLayoutId, null);
        addView(keypadView);
        createKeyboardLayOut();
        // Registers this view as its own touch listener; onTouch returns false, so touches still
        // flow normally.
        setOnTouchListener(this);
    }

    /**
     * Only observes touches in touch mode and always returns the default result, so child cells
     * keep receiving events.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (Global.debug) Log.i("", Utils.decodeText("") + event);

        if (this.clickMode == 1) {
            return super.onInterceptTouchEvent(event);
        }

        switch (event.getAction()) {

            // While the finger is down or moving, the pressed highlight moves only when the key
            // under it changes, which avoids redrawing on every move.
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                touchX = (int) event.getX();
                touchY = (int) event.getY();
                BalloonKeyView key = GetCurrentKeyInfo(touchX, touchY);
                if (key != null) {
                    pressedIndex = key.keyIndex;
                    if (lastKeyIndex != pressedIndex) {
                        lastKeyIndex = pressedIndex;
                        setKeyBackground(pressedKey, false);
                        setKeyBackground(key, true);
                        pressedKey = key;
                    }
                } else {
                    lastKeyIndex = 0;
                    pressedIndex = 0;
                    setKeyBackground(pressedKey, false);
                    pressedKey = null;
                }
                break;

            // On release over a key, that key is reported to the listener and unhighlighted. On
            // release elsewhere, only the old highlight is cleared. The listener must be set
            // before the first release in this mode, because it is called without a null check.
            case MotionEvent.ACTION_UP:
                touchX = (int) event.getX();
                touchY = (int) event.getY();

                BalloonKeyView key2 = GetCurrentKeyInfo(touchX, touchY);
                if (key2 != null) {
                    keyListener.onKey(key2);
                    setKeyBackground(key2, false);
                    pressedKey = null;
                } else {
                    setKeyBackground(pressedKey, false);
                    pressedKey = null;
                }
                lastKeyIndex = 0;
                pressedIndex = 0;
                break;

            default:
                break;
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Swaps the background of a character key between pressed and normal; null and negative-code
     * keys are left untouched. Released keys on non-9 layouts with codes below 10 take
     * keyBgNormalAlt, and all others take keyBgAlt.
     */
    private void setKeyBackground(BalloonKeyView key, boolean pressed) {
        if (key == null) {
            return;
        }
        if (key.keyCode >= 0) {
            if (pressed) {
                if (keypadType == 4) {
                    key.setBackgroundResource(keyBgPressed);
                    return;
                }
                key.setBackgroundResource(keyBgSelected);
                return;
            }
            if (keypadType == 4) {
                key.setBackgroundResource(keyBgNormal);
                return;
            }
            if (keypadType != 9 && key.keyCode < 10) {
                key.setBackgroundResource(keyBgNormalAlt);
                return;
            }
            key.setBackgroundResource(keyBgAlt);
        }
    }

    /**
     * Returns the first cell in keyMap whose rectangle contains the point, or null. Edges count as
     * inside, so on a shared border the HashMap iteration order decides which cell wins.
     */
    public BalloonKeyView GetCurrentKeyInfo(int touchX, int touchY) {

        Iterator iter = keyMap.entrySet().iterator();

        while (iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            BalloonKeyView key = (BalloonKeyView) entry.getValue();

            if (touchX < key.originX) {
                continue;
            }
            if (touchX > key.right) {
                continue;
            }
            if (touchY < key.originY) {
                continue;
            }
            if (touchY > key.bottom) {
                continue;
            }
            if (Global.debug)
                Log.i("", Utils.decodeText("") + key.keyIndex + PbkdfHelper.decodeText("") + (char) key.keyIndex
                        + Utils.decodeText("") + PbkdfHelper.decodeText("") + key.extraOffset
                        + Utils.decodeText("") + key.balloonStyle);
            if (Global.debug)
                Log.i("", PbkdfHelper.decodeText("") + key.originX + Utils.decodeText("") + key.originY
                        + PbkdfHelper.decodeText("") + key.right + Utils.decodeText("") + key.bottom);
            return key;
        }

        return null;
    }

    /**
     * Used in click mode, where the framework's pressed state switches the background. Because the
     * list returns its first match, the not-pressed entry is added first and matches only while
     * the key is released.
     */
    private void setKeyStateBackground(BalloonKeyView key) {
        if (key == null) return;
        if (key.keyCode < 0) {
            return;
        }

        Drawable normal;
        Drawable pressed;
        if (keypadType == 4) {
            normal = resources.getDrawable(keyBgNormal);
            pressed = resources.getDrawable(keyBgPressed);
        } else {
            if (keypadType != 9 && key.keyCode < 10) {
                normal = resources.getDrawable(keyBgNormalAlt);
            } else {
                normal = resources.getDrawable(keyBgAlt);
            }

            pressed = resources.getDrawable(keyBgSelected);
        }

        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{-android.R.attr.state_pressed}, normal);
        bg.addState(new int[]{android.R.attr.state_pressed}, pressed);
        key.setBackgroundDrawable(bg);
    }

    /**
     * Loads the named image and returns its intrinsic size; callers multiply that by scaleRate.
     * Character keys get the image as content over a state background. Function and blank keys
     * instead get a background that shows pressedName's image while pressed, except the symbol key
     * when disableSymbol is set.
     */
    private Rect setKeyImage(BalloonKeyView key, String name, String pressedName) {
        int count = resources.getIdentifier(name, PbkdfHelper.decodeText(""), packageName);
        Drawable img = resources.getDrawable(count);
        if (img == null)
            return null;
        if (key.keyCode >= 0) {
            if (clickMode == 1) {
                setKeyStateBackground(key);
            } else {
                setKeyBackground(key, false);
            }
            key.setImageDrawable(img);
        } else {
            StateListDrawable bg = new StateListDrawable();
            int count2 = resources.getIdentifier(pressedName, Utils.decodeText(""), packageName);

            Drawable imgBg = resources.getDrawable(count2);
            if (img != null) bg.addState(new int[]{-android.R.attr.state_pressed}, img);
            if ((!disableSymbol || key.keyCode != KEY_SYMBOL) && imgBg != null) {
                bg.addState(new int[]{android.R.attr.state_pressed}, imgBg);
            }
            key.setBackgroundDrawable(bg);
        }

        return new Rect(0, 0, img.getIntrinsicWidth(), img.getIntrinsicHeight());
    }

    // inserts blank keys at random positions of the key buffer
    private void addRandomPadding() {
        int totalLen = keypadBuffer.length();
        int maxLen = totalLen + dummyCount;
        try {
            SecureRandom rnd = SecureRandom.getInstance(Utils.decodeText(""));
            switch (keypadType) {
                case 5:
                case 6:
                    keypadBuffer.insert(rnd.nextInt(11), ' ');
                    keypadBuffer.insert(11 + rnd.nextInt(11), ' ');
                    keypadBuffer.insert(22 + rnd.nextInt(10), ' ');
                    keypadBuffer.insert(22 + rnd.nextInt(11), ' ');
                    keypadBuffer.insert(33 + rnd.nextInt(8), ' ');
                    break;
                case 7:
                case 8:
                    keypadBuffer.insert(rnd.nextInt(11), ' ');
                    // range uses the length before any insert, so these later blanks land at
                    // positions 11 to length-1 of the original text.
                    int range = totalLen - 11;
                    while (totalLen < maxLen) {
                        keypadBuffer.insert(11 + rnd.nextInt(range), ' ');
                        int newLen = keypadBuffer.length();
                        if (totalLen < newLen) {
                            totalLen = newLen;
                        }
                    }
                    break;
                default:
                    // Other types, 4 and 9 included, insert dummyCount blanks anywhere except the
                    // very end, since nextInt(totalLen) is below the current length.
                    while (totalLen < maxLen) {
                        keypadBuffer.insert(rnd.nextInt(totalLen), ' ');
                        int newLen = keypadBuffer.length();
                        if (totalLen < newLen) {
                            totalLen = newLen;
                        }
                    }
                    break;
            }
        } catch (NoSuchAlgorithmException e) {
            if (Global.debug) Log.d(PbkdfHelper.decodeText(""), e.getStackTrace().toString());
        }

        // Type 9 also gets a fixed tail appended after the blanks, which createKeyboardLayOut
        // reads like any other chars.
        if (keypadType == 9) {
            keypadBuffer.append(Utils.decodeText(""));
        }
    }

    /**
     * Reads the screen metrics and derives scaleRate, the spacing fields and keyPositions from a
     * reference key image, then returns the screen width.
     */
    protected int DetectResolution() {
        deviceProp = new DeviceProperty();
        deviceProp.init(context);
        deviceProp.getResolutionName();
        this.screenHeight = deviceProp.getHeight();
        this.screenWidth = deviceProp.getWidth();
        this.densityBase = deviceProp.getDensityDpi();
        this.densityRate = deviceProp.getScaledDensity();
        // calculate scaling rate
        if (deviceProp.isLandscape()) {
            // editCharScale is the width divided by 480 in landscape and by 800 otherwise. A
            // portrait width of 720 gives 0.9, and resolution codes above 6 force 1.0.
            editCharScale = screenWidth / 480.0F;
        } else {
            editCharScale = screenWidth / 800.0F;
        }

        if (deviceProp.resolutionCode > 6)
            editCharScale = 1.0F;

        int columnCount = 11;
        if (keypadType == 4) {
            columnCount = 4;
        }
        int padding;
        if (keypadType == 4) {
            padding = 4;
        } else
            padding = 4;
        keySpacing = (int) (padding * densityRate / 1.5F);
        keyMargin = padding;
        // A maxWidth of 0, or one wider than the screen, falls back to the full screen width, and
        // the result is stored back in the field.
        maxWidth = maxWidth != 0 && maxWidth <= screenWidth ? maxWidth : screenWidth;
        // The scale formula below therefore uses the raw padding of 4 as its gap, not the
        // density-based value just computed.
        keySpacing = padding;

        int baseRsId;
        if (keypadType == 4) {
            baseRsId = resources.getIdentifier(labelPrefixes[indexDigitAlt] + PbkdfHelper.decodeText(""),
                    Utils.decodeText(""), packageName);
        } else {
            baseRsId = resources.getIdentifier(labelPrefixes[indexDigit] + PbkdfHelper.decodeText(""),
                    Utils.decodeText(""), packageName);
        }
        int keyWidthPx = resources.getDrawable(baseRsId).getIntrinsicWidth();
        float marginDp = 10.0F * densityRate;

        // scale the keys so that a full row fits into maxWidth
        this.scaleRate = (maxWidth - marginDp * 2.0F - keyMargin * 2)
                / (keyWidthPx * columnCount + keySpacing * (columnCount - 1));

        // The gap and margins are rescaled with the same factor; with 0.98 the gap stays
        // round(3.93) = 4.
        keySpacing = Math.round(padding * this.scaleRate);
        verticalMargin = keySpacing;
        keyMarginAlt = keySpacing;
        keyMarginAlt2 = keySpacing;
        int computedKeyWidth = Math.round(keyWidthPx * this.scaleRate);
        keyPositions = new HashMap<>();
        // With a key width of 88 and a gap of 4, entries are 1→88, 2→180, 3→272, and so on.
        for (int i = 0; i < columnCount; i++) {
            keyPositions.put(i + 1, Math.round(computedKeyWidth * (i + 1) + keySpacing * i));
        }

        return this.screenWidth;
    }

    // snaps a width to the nearest right edge of a whole number of keys
    private int snapToBreakpoint(int key) {
        if (keyPositions == null) return key;

        for (int i = 1; i <= keyPositions.size(); i++) {
            if (keyPositions.get(i) != null && keyPositions.get(i) >= key) {
                if (i == 1) return keyPositions.get(i);
                int nextDiff = keyPositions.get(i) - key;
                int prevDiff = key - keyPositions.get(i - 1);
                return (nextDiff < prevDiff) ? keyPositions.get(i) : keyPositions.get(i - 1);
            }
        }
        return key;
    }

    /*Add cell to keymap*/
    public void KeyInfoAddList(BalloonKeyView cell, int code, String name, int row, int col) {

        if (keyWidth == 0 || keyHeight == 0) {
            Rect size = getImageSize(name);
            keyWidth = size.right - size.left;
            keyHeight = size.bottom - size.top;
            keyWidth = Math.round(keyWidth * this.scaleRate);
            keyHeight = Math.round(keyHeight * this.scaleRate);
        }
        // the last character row is shifted by its leading function key
        if (row == 3) {
            col = col + 1;
            if (keyGapPx > keyWidth * 1.5F) col = col + 1;
        }
        int originX, originY;
        // With keyMargin 4, a key width of 40 and a gap of 4, column 2 starts at 4 + 80 + 8 = 92.
        if (keypadType == 4) {
            originX = keyMargin + (keyWidth * col)
                    + (keyMarginAlt2 * col);
        } else {
            originX = keyMargin + (keyWidth * col)
                    + (keySpacing * col);
        }
        // Each row adds a key height, the vertical margin and keyGap. With margin 4, height 50 and
        // keyGap 2, row 1 starts at 4 + 50 + 4 + 4 = 62, plus marginTop.
        originY = topOffset + verticalMargin + (keyHeight * row) + (verticalMargin * row)
                + (keyGap * (row + 1));
        // createKeyboardLayOut passes only rows 0 to 3, so this inset branch is not reached from
        // it.
        if (row > 3) {
            originY = originY + this.bottomInset;
        }
        originY = originY + this.marginTop;

        // GetCurrentKeyInfo later compares touches with the bounds kept on the cell.
        cell.setInfo(code, originX, originY, keyWidth, keyHeight, row, col);

        Integer keyNumber = new Integer(code);
        keyMap.put(keyNumber, cell);
    }

    /*Character Translation*/
    private String mapLabelText(String name) {
        String result;
        if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else if (name.equals(Utils.decodeText(""))) {
            result = PbkdfHelper.decodeText("");
        } else {
            result = name;
        }
        return result;
    }

    /**
     * Returns the intrinsic image size as a rectangle anchored at 0,0, or null when no resource
     * has that name.
     */
    public Rect getImageSize(String name) {
        int count = resources.getIdentifier(name, PbkdfHelper.decodeText(""), getContext().getPackageName());
        if (count == 0)
            return null;
        Drawable img = resources.getDrawable(count);
        if (img == null)
            return null;
        Rect rect = new Rect();
        rect.left = 0;
        rect.right = img.getIntrinsicWidth();
        rect.top = 0;
        rect.bottom = img.getIntrinsicHeight();
        return rect;
    }

    /**
     * Scans the function-key row for the space key and returns null when it has none, as on the
     * type 4 pad.
     */
    protected BalloonKeyView getSpaceKey() {
        LinearLayout lastRow = (LinearLayout) findViewById(resources.getIdentifier(keyIdNames[4],
                Utils.decodeText(""), packageName));
        int n = lastRow.getChildCount();
        for (int i = 0; i < n; i++) {
            BalloonKeyView b = (BalloonKeyView) lastRow.getChildAt(i);
            if (b.keyCode == KEY_SPACE) {
                return b;
            }
        }
        return null;
    }

    /**
     * Forwards clicked cells to the listener; clicks arrive before a listener is set are dropped.
     */
    public void onClick(View v) {
        if (keyListener != null && v instanceof BalloonKeyView) {
            BalloonKeyView b = (BalloonKeyView) v;
            keyListener.onKey(b);
        }
    }

    /**
     * Returning false lets each touch continue to the view's own handling and to this layout's
     * interception logic.
     */
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * Decodes the bitmap, rounds its corners with a 12 px radius, and recycles the source, since
     * its pixels have already been drawn into the new bitmap.
     */
    public static Drawable loadRoundedDrawable(Resources res, int bitmapId) {
        Bitmap bitmap = BitmapFactory.decodeResource(res, bitmapId);
        Bitmap rounded = roundCorners(bitmap, 12.0F);
        BitmapDrawable drawable = new BitmapDrawable(res, rounded);
        bitmap.recycle();
        return drawable;
    }

    /**
     * Draws an opaque rounded rectangle, then draws the bitmap with SRC_IN, so only pixels inside
     * the rectangle survive. The corners stay transparent in a new ARGB_8888 bitmap of the same
     * size, and the paint colour matters only through its alpha.
     */
    public static Bitmap roundCorners(Bitmap bitmap, float pixels) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, width, height);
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
     * Resolves the five background resource ids by name; a name with no resource yields id 0.
     */
    private void initButtonIds() {
        keyBgNormalAlt = resources.getIdentifier(PbkdfHelper.decodeText(""), Utils.decodeText(""), packageName);
        keyBgAlt = resources.getIdentifier(PbkdfHelper.decodeText(""), Utils.decodeText(""), packageName);
        keyBgSelected = resources.getIdentifier(PbkdfHelper.decodeText(""), Utils.decodeText(""), packageName);
        keyBgNormal = resources.getIdentifier(PbkdfHelper.decodeText(""), Utils.decodeText(""), packageName);
        keyBgPressed = resources.getIdentifier(PbkdfHelper.decodeText(""), Utils.decodeText(""), packageName);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns false once createKeyboardLayOut has refused to build keys on an unsupported device.
     */
    public boolean isSupported() {
        return supported;
    }

    public void setKeypadActionListener(IKeypadActionListener l) {
        keyListener = l;
    }

    // copies the blank positions of lhs into rhs
    private void copySpaces(StringBuffer lhs, StringBuffer rhs) {
        int n = lhs.length();
        for (int i = 0; i < n; i++) {
            if (lhs.charAt(i) == ' ') {
                rhs.insert(i, ' ');
            }
        }
    }

    /**
     * Set by DetectResolution during construction; it stays 0 if construction never reached it.
     */
    public float getScaleRate() {
        return scaleRate;
    }

    public float getEditCharScaleRate() {
        return editCharScale;
    }
}
