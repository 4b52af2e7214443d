package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

// A keypad's state (KeypadSettings) kept between the inputs of a list; each field names the setting it holds.
public class TransKeyViewDataParcel implements Parcelable {
	int P; // zoneIndex
	int g; // actionCode
	String s; // nameText
	int h; // maxLength
	int F; // previousKeypadType
	String[] inputTexts; // buffers
	String l; // bufferText
	byte[] E; // keyBytes
	int I; // blockCount
	int J; // jumpIndex
	int A; // fieldCount
	boolean p; // secure
	boolean k; // grayscale
	boolean isSequentialKey; // shuffled
	String K; // labelText
	String M; // prefixText
	String C; // displayText
	int uniqueId; // qualityLevel
	int numpadMargin; // keyCount
	int numpadTopMargin; // errorCode
	int numpadHighestTopMargin; // heightStep
	int editCharReduceRate; // lengthLimit
	boolean showCursor; // cancelled
	String z; // groupText
	boolean G; // idle
	int hintTextSize; // encodeLevel
	boolean isPlayResButtonSound; // cursorVisible
	int buttonEventListenerType; // mode
	int leftRightMargin; // widthStep
	boolean useTalkBack; // multiLine
	boolean supportSpeakPassword; // hidden
	boolean useShiftOption; // passwordMode
	int language; // orderIndex
	boolean sameKeyEncrypt; // uppercase
	String alertDialogTitle; // queryText

	public TransKeyViewDataParcel() {
	}

	protected TransKeyViewDataParcel(Parcel in) {
		P = in.readInt();
		g = in.readInt();
		s = in.readString();
		h = in.readInt();
		F = in.readInt();
		inputTexts = in.createStringArray();
		l = in.readString();
		E = in.createByteArray();
		I = in.readInt();
		J = in.readInt();
		A = in.readInt();
		p = in.readInt() != 0;
		k = in.readInt() != 0;
		isSequentialKey = in.readInt() != 0;
		K = in.readString();
		M = in.readString();
		C = in.readString();
		uniqueId = in.readInt();
		numpadMargin = in.readInt();
		numpadTopMargin = in.readInt();
		numpadHighestTopMargin = in.readInt();
		editCharReduceRate = in.readInt();
		showCursor = in.readInt() != 0;
		z = in.readString();
		G = in.readInt() != 0;
		hintTextSize = in.readInt();
		isPlayResButtonSound = in.readInt() != 0;
		buttonEventListenerType = in.readInt();
		leftRightMargin = in.readInt();
		useTalkBack = in.readInt() != 0;
		supportSpeakPassword = in.readInt() != 0;
		useShiftOption = in.readInt() != 0;
		language = in.readInt();
		sameKeyEncrypt = in.readInt() != 0;
		alertDialogTitle = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(P);
		dest.writeInt(g);
		dest.writeString(s);
		dest.writeInt(h);
		dest.writeInt(F);
		dest.writeStringArray(inputTexts);
		dest.writeString(l);
		dest.writeByteArray(E);
		dest.writeInt(I);
		dest.writeInt(J);
		dest.writeInt(A);
		dest.writeInt(p ? 1 : 0);
		dest.writeInt(k ? 1 : 0);
		dest.writeInt(isSequentialKey ? 1 : 0);
		dest.writeString(K);
		dest.writeString(M);
		dest.writeString(C);
		dest.writeInt(uniqueId);
		dest.writeInt(numpadMargin);
		dest.writeInt(numpadTopMargin);
		dest.writeInt(numpadHighestTopMargin);
		dest.writeInt(editCharReduceRate);
		dest.writeInt(showCursor ? 1 : 0);
		dest.writeString(z);
		dest.writeInt(G ? 1 : 0);
		dest.writeInt(hintTextSize);
		dest.writeInt(isPlayResButtonSound ? 1 : 0);
		dest.writeInt(buttonEventListenerType);
		dest.writeInt(leftRightMargin);
		dest.writeInt(useTalkBack ? 1 : 0);
		dest.writeInt(supportSpeakPassword ? 1 : 0);
		dest.writeInt(useShiftOption ? 1 : 0);
		dest.writeInt(language);
		dest.writeInt(sameKeyEncrypt ? 1 : 0);
		dest.writeString(alertDialogTitle);
	}

	@Override
	public int describeContents() {
		return 0;
	}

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
