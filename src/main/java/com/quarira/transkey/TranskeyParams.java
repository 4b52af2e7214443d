/*
 * Describes one input of a multi-input keypad run as a Parcelable: its keypad and input type,
 * label, length limits and messages, symbol and space switches, and what done and cancel do. The
 * fields are public and set directly. The parcel constructor reads them back in the order
 * writeToParcel writes them.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

// One input of a TransKeyActivity started with a list of inputs (mTK_ParamsArray).
public class TranskeyParams implements Parcelable {
	public int keypadType;
	public int inputType;
	public String nameLabel;
	public int inputMaxLength;
	public int inputMinLength;
	public boolean disableSymbol;
	public boolean disableSpace;
	public String disableSymbolMessage;
	public String hint;
	public String maxLengthMessage;
	public String minLengthMessage;
	// 1: done moves on to the next input
	public int completeBtnOption;
	// 1: cancel goes back to the previous input
	public int cancelBtnOption;

	/**
	 * Every field stays 0, false or null; the activity test passes one such object as a whole list
	 * entry.
	 */
	public TranskeyParams() {
	}

	/**
	 * The order must match writeToParcel field for field, since a Parcel is read by position;
	 * booleans come back from nonzero ints.
	 */
	protected TranskeyParams(Parcel in) {
		keypadType = in.readInt();
		inputType = in.readInt();
		nameLabel = in.readString();
		inputMaxLength = in.readInt();
		inputMinLength = in.readInt();
		disableSymbol = in.readInt() != 0;
		disableSpace = in.readInt() != 0;
		disableSymbolMessage = in.readString();
		hint = in.readString();
		maxLengthMessage = in.readString();
		minLengthMessage = in.readString();
		completeBtnOption = in.readInt();
		cancelBtnOption = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(keypadType);
		dest.writeInt(inputType);
		dest.writeString(nameLabel);
		dest.writeInt(inputMaxLength);
		dest.writeInt(inputMinLength);
		dest.writeInt(disableSymbol ? 1 : 0);
		dest.writeInt(disableSpace ? 1 : 0);
		dest.writeString(disableSymbolMessage);
		dest.writeString(hint);
		dest.writeString(maxLengthMessage);
		dest.writeString(minLengthMessage);
		dest.writeInt(completeBtnOption);
		dest.writeInt(cancelBtnOption);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TranskeyParams> CREATOR = new Creator<TranskeyParams>() {
		@Override
		public TranskeyParams createFromParcel(Parcel in) {
			return new TranskeyParams(in);
		}

		@Override
		public TranskeyParams[] newArray(int size) {
			return new TranskeyParams[size];
		}
	};
}
