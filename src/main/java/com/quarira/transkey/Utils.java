/*
 * Collects static helpers for hex formatting, byte-range copying, dp and pixel conversion, and
 * saving keypad layout choices. The layout state lives in one private SharedPreferences file. That
 * file stores a rearrange flag and three index lists (text, symbol, number). Each list is written
 * as a comma-separated string and parsed back into integers.
 */
package com.quarira.transkey;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Arrays;

public class Utils {
	private static final String PREFS_NAME = "transkey_keypad";
	private static final String KEY_REARRANGE = "rearrange";
	private static final String KEY_DUMMY_TEXT = "dummy_text";
	private static final String KEY_DUMMY_SYMBOL = "dummy_symbol";
	private static final String KEY_DUMMY_NUMBER = "dummy_number";

	// Hidden strings stay hidden: these return their argument.
	public static String decode(String s) {
		return s;
	}

	public static String decodeString(String s) {
		return s;
	}

	public static String decodeText(String s) {
		return s;
	}

	public static String decrypt(String s) {
		return s;
	}

	public static String byteArrayToHex(byte[] bytes) {
		// Each byte gives two lowercase hex digits, high nibble first. For (byte) 0xA5 (-91), (b
		// >> 4) & 0xF is 10, giving 'a', and b & 0xF is 5, giving '5', so the result is "a5". The
		// mask after the sign-extending shift keeps negative bytes in the range 0..15.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * to is exclusive and may pass src.length, in which case Arrays.copyOfRange pads with zeros; a
	 * from above src.length or above to throws.
	 */
	public static byte[] copyOfRange(byte[] src, int from, int to) {
		return Arrays.copyOfRange(src, from, to);
	}

	public static float convertDpToPixel(float dp, Context context) {
		// The ratio densityDpi / 160 scales the value: at 480 dpi, 10 dp gives 10 * 480 / 160 = 30
		// px.
		return dp * context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT;
	}

	public static float convertPixelsToDp(float px, Context context) {
		// This is the inverse: at 480 dpi, 30 px gives 30 * 160 / 480 = 10 dp.
		return px * DisplayMetrics.DENSITY_DEFAULT / context.getResources().getDisplayMetrics().densityDpi;
	}

	// Whether the keypads shuffle their dummy keys anew; otherwise the saved positions are reused.
	public static void setReArrangeKeypad(Context context, boolean reArrange) {
		// apply updates the in-memory preferences at once and writes the file in the background,
		// so a get right after sees the new value.
		prefs(context).edit().putBoolean(KEY_REARRANGE, reArrange).apply();
	}

	public static boolean getReArrangeKeypad(Context context) {
		// With nothing saved the answer is true, so a first run reshuffles.
		return prefs(context).getBoolean(KEY_REARRANGE, true);
	}

	public static void saveDummyTextIndexList(Context context, ArrayList<Integer> list) {
		saveIndexList(context, KEY_DUMMY_TEXT, list);
	}

	public static ArrayList<Integer> loadDummyTextIndexList(Context context) {
		return loadIndexList(context, KEY_DUMMY_TEXT);
	}

	public static void saveDummySymbolIndexList(Context context, ArrayList<Integer> list) {
		saveIndexList(context, KEY_DUMMY_SYMBOL, list);
	}

	public static ArrayList<Integer> loadDummySymbolIndexList(Context context) {
		return loadIndexList(context, KEY_DUMMY_SYMBOL);
	}

	public static void saveDummyNumberIndexList(Context context, ArrayList<Integer> list) {
		saveIndexList(context, KEY_DUMMY_NUMBER, list);
	}

	public static ArrayList<Integer> loadDummyNumberIndexList(Context context) {
		return loadIndexList(context, KEY_DUMMY_NUMBER);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static void saveIndexList(Context context, String key, ArrayList<Integer> list) {
		StringBuilder sb = new StringBuilder();
		for (Integer index : list) {
			// A comma goes before every element but the first, so [3, 0, 7] becomes "3,0,7" and an
			// empty list becomes "".
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(index);
		}
		prefs(context).edit().putString(key, sb.toString()).apply();
	}

	private static ArrayList<Integer> loadIndexList(Context context, String key) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		String saved = prefs(context).getString(key, "");
		// This length check is needed because "".split(",") yields one empty string and
		// Integer.valueOf("") would throw NumberFormatException; a missing or empty entry gives an
		// empty list instead.
		if (saved.length() > 0) {
			for (String index : saved.split(",")) {
				list.add(Integer.valueOf(index));
			}
		}
		return list;
	}
}
