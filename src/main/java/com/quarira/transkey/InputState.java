/*
 * Bundles a dialog keypad's options, its current and previous keypad numbers, a byte buffer, a
 * dummy string and an entry count into one Serializable object, with every field but keypadViews
 * going through Java serialization.
 */
package com.quarira.transkey;

import android.view.View;

import java.io.Serializable;

// State of the dialog keypad's input and options.
public class InputState implements Serializable {
	private static final long serialVersionUID = 1L;

	int keypadType;
	int currentKeypad;
	int previousKeypad;
	int inputType;
	String label;
	int maxLength;
	int minLength;
	int uniqueIdOption;
	boolean disableSymbol;
	String disableSymbolMessage;
	boolean disableSpace;
	boolean sequentialKey;
	String hint;
	int hintTextSize;
	String maxLengthMessage;
	String minLengthMessage;
	int keypadMargin;
	int keypadTopMargin;
	int keypadHighestTopMargin;
	int editCharReduceRate;
	boolean showCursor;
	boolean immediateUpdate;
	boolean playResButtonSound;
	int buttonEventListenerType;
	boolean useTalkBack;
	boolean supportSpeakPassword;
	boolean useShiftOption;
	int language;
	boolean useClearButton;

	byte[] data;
	String dummyData = "";
	int entryCount;
	/**
	 * Transient, so serialization skips it and a restored copy holds null here, because Java does
	 * not rerun field initializers when it deserializes a Serializable class.
	 */
	transient View[] keypadViews = new View[1];
}
