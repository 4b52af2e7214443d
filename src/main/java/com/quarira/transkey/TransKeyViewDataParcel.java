/*
 * Carries the full state of one keypad through a Parcel: options, texts, key bytes, margins and
 * flags. The protected constructor reads the fields back in the order writeToParcel writes them,
 * and CREATOR routes Android's unparceling into that constructor. Booleans travel as ints, and
 * arrays as length-prefixed blocks.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

// A keypad's state (KeypadSettings, same field names) kept between the inputs of a list.
public class TransKeyViewDataParcel implements Parcelable {
	int keypadType;
	int inputType;
	String nameText;
	int currentKeypadType;
	int previousKeypadType;
	String[] inputTexts;
	String dummyData;
	byte[] keyBytes;
	int blockCount;
	int maxLength;
	int minLength;
	boolean disableSymbol;
	boolean disableSpace;
	boolean sequentialKey;
	String hint;
	String maxLengthMessage;
	String minLengthMessage;
	int uniqueIdOption;
	int keypadMargin;
	int keypadTopMargin;
	int keypadHighestTopMargin;
	int editCharReduceRate;
	boolean showCursor;
	String disableSymbolMessage;
	boolean idle;
	int hintTextSize;
	boolean playResButtonSound;
	int buttonEventListenerType;
	int leftRightMargin;
	boolean useTalkBack;
	boolean supportSpeakPassword;
	boolean useShiftOption;
	int language;
	boolean sameKeyEncrypt;
	String alertDialogTitle;

	/**
	 * Leaves every field at its Java default (0, false or null), to be filled in before the object
	 * is written.
	 */
	public TransKeyViewDataParcel() {
	}

	/**
	 * A Parcel keeps no field names, only a stream of values. If a field is added, dropped or
	 * moved on one side only, every later read shifts and the rest of the object is garbled.
	 */
	protected TransKeyViewDataParcel(Parcel in) {
		keypadType = in.readInt();
		inputType = in.readInt();
		nameText = in.readString();
		currentKeypadType = in.readInt();
		previousKeypadType = in.readInt();
		// createStringArray and createByteArray give back null when null was written, so
		// inputTexts and keyBytes come back as null rather than empty.
		inputTexts = in.createStringArray();
		dummyData = in.readString();
		keyBytes = in.createByteArray();
		blockCount = in.readInt();
		maxLength = in.readInt();
		minLength = in.readInt();
		// Any nonzero int reads as true, and writeToParcel writes only 1 or 0.
		disableSymbol = in.readInt() != 0;
		disableSpace = in.readInt() != 0;
		sequentialKey = in.readInt() != 0;
		hint = in.readString();
		maxLengthMessage = in.readString();
		minLengthMessage = in.readString();
		uniqueIdOption = in.readInt();
		keypadMargin = in.readInt();
		keypadTopMargin = in.readInt();
		keypadHighestTopMargin = in.readInt();
		editCharReduceRate = in.readInt();
		showCursor = in.readInt() != 0;
		disableSymbolMessage = in.readString();
		idle = in.readInt() != 0;
		hintTextSize = in.readInt();
		playResButtonSound = in.readInt() != 0;
		buttonEventListenerType = in.readInt();
		leftRightMargin = in.readInt();
		useTalkBack = in.readInt() != 0;
		supportSpeakPassword = in.readInt() != 0;
		useShiftOption = in.readInt() != 0;
		language = in.readInt();
		sameKeyEncrypt = in.readInt() != 0;
		alertDialogTitle = in.readString();
	}

	/**
	 * flags is ignored: the same values are written whatever the caller passes.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(keypadType);
		dest.writeInt(inputType);
		dest.writeString(nameText);
		dest.writeInt(currentKeypadType);
		dest.writeInt(previousKeypadType);
		dest.writeStringArray(inputTexts);
		dest.writeString(dummyData);
		dest.writeByteArray(keyBytes);
		dest.writeInt(blockCount);
		dest.writeInt(maxLength);
		dest.writeInt(minLength);
		dest.writeInt(disableSymbol ? 1 : 0);
		dest.writeInt(disableSpace ? 1 : 0);
		dest.writeInt(sequentialKey ? 1 : 0);
		dest.writeString(hint);
		dest.writeString(maxLengthMessage);
		dest.writeString(minLengthMessage);
		dest.writeInt(uniqueIdOption);
		dest.writeInt(keypadMargin);
		dest.writeInt(keypadTopMargin);
		dest.writeInt(keypadHighestTopMargin);
		dest.writeInt(editCharReduceRate);
		dest.writeInt(showCursor ? 1 : 0);
		dest.writeString(disableSymbolMessage);
		dest.writeInt(idle ? 1 : 0);
		dest.writeInt(hintTextSize);
		dest.writeInt(playResButtonSound ? 1 : 0);
		dest.writeInt(buttonEventListenerType);
		dest.writeInt(leftRightMargin);
		dest.writeInt(useTalkBack ? 1 : 0);
		dest.writeInt(supportSpeakPassword ? 1 : 0);
		dest.writeInt(useShiftOption ? 1 : 0);
		dest.writeInt(language);
		dest.writeInt(sameKeyEncrypt ? 1 : 0);
		dest.writeString(alertDialogTitle);
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android looks up this public static field by name to rebuild the object from a Parcel, and
	 * newArray backs arrays of it.
	 */
	public static final Creator<TransKeyViewDataParcel> CREATOR = new Creator<TransKeyViewDataParcel>() {
		@Override
		public TransKeyViewDataParcel createFromParcel(Parcel in) {
			return new TransKeyViewDataParcel(in);
		}

		@Override
		public TransKeyViewDataParcel[] newArray(int size) {
			return new TransKeyViewDataParcel[size];
		}
	};
}
