package com.quarira.transkey;

import android.content.Context;
import android.provider.Settings;

// Helpers shared by the keypad forms.
public interface ITranskeyCommon {

	// The device's unique id, sent with the result when the unique-id option is on.
	static String getUniqueId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	// The image name of a key: its table entry decoded, then a prefix by character class and its index.
	static String getKeyImageName(int keypadType, int keyCode) {
		if (keyCode == KeypadView.CODE_SPACE) {
			return CryptoUtils.decode("");
		}

		int code = 0;
		switch (keypadType) {
			case 4: code = KeypadView.codesType4[keyCode]; break;
			case 5: code = KeypadView.codesType5[keyCode]; break;
			case 6: code = KeypadView.codesType6[keyCode]; break;
			case 7: code = KeypadView.codesType7[keyCode]; break;
			case 8: code = KeypadView.codesType8[keyCode]; break;
			case 9: code = KeypadView.codesType9[keyCode]; break;
		}

		char ch = (char) TransKeyCipher.DEC_WORD(code);
		if (Character.isLowerCase(ch)) {
			return TransKeyView.KEY_PRE_STRING_INPUT[0] + (ch - 'a');
		} else if (Character.isUpperCase(ch)) {
			return TransKeyView.KEY_PRE_STRING_INPUT[1] + (ch - 'A');
		} else if (Character.isDigit(ch)) {
			return TransKeyView.KEY_PRE_STRING_INPUT[2] + keyCode;
		} else if (Character.isWhitespace(ch)) {
			return CryptoUtils.decode("");
		} else if (keyCode >= 10 && keyCode < 21) {
			return TransKeyView.KEY_PRE_STRING_INPUT[2] + keyCode;
		}
		return TransKeyView.KEY_PRE_STRING_INPUT[3] + ((keyCode >= 21) ? (keyCode - 11) : keyCode);
	}
}
