/*
 * Holds what one input of a list produced: cipher strings, a dummy string, the session key, the
 * data length and the error fields. It is passed back through a Parcel, with writeToParcel and the
 * protected constructor walking the fields in the same order.
 */
package com.quarira.transkey;

import android.os.Parcel;
import android.os.Parcelable;

// The result of one input of a list (mTK_ResultsArray).
public class TranskeyResultData implements Parcelable {
	public String cipherData;
	public String cipherDataEx;
	public String cipherDataExWithPadding;
	public String dummyData;
	public byte[] secureKey;
	public int dataLength;
	public String errorMessage;
	public int error;
	public int resultCode;

	public TranskeyResultData() {
	}

	protected TranskeyResultData(Parcel in) {
		cipherData = in.readString();
		cipherDataEx = in.readString();
		cipherDataExWithPadding = in.readString();
		dummyData = in.readString();
		// A null secureKey is written as a null array and comes back null, not as an empty array.
		secureKey = in.createByteArray();
		dataLength = in.readInt();
		errorMessage = in.readString();
		error = in.readInt();
		resultCode = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cipherData);
		dest.writeString(cipherDataEx);
		dest.writeString(cipherDataExWithPadding);
		dest.writeString(dummyData);
		dest.writeByteArray(secureKey);
		dest.writeInt(dataLength);
		dest.writeString(errorMessage);
		dest.writeInt(error);
		dest.writeInt(resultCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<TranskeyResultData> CREATOR = new Creator<TranskeyResultData>() {
		@Override
		public TranskeyResultData createFromParcel(Parcel in) {
			return new TranskeyResultData(in);
		}

		@Override
		public TranskeyResultData[] newArray(int size) {
			return new TranskeyResultData[size];
		}
	};
}
