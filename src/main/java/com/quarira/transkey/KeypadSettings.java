/*
 * Serializable set of package-level keypad options, messages, margins, length limits and keypad
 * type values, with no behaviour of its own.
 */
package com.quarira.transkey;

import java.io.Serializable;

public class KeypadSettings implements Serializable {
	private static final long serialVersionUID = -5132722754018720241L;
	
	boolean sequentialKey;
	boolean disableSymbol;
	boolean useNumpadCancelButton;
	boolean disableSpace;
	boolean playResButtonSound;
	boolean sameKeyEncrypt;
	boolean useClearButton;
	boolean upperFixMode;
	boolean useTalkBack;
	boolean supportSpeakPassword;
	boolean useShiftOption;
	boolean idle;
	boolean showCursor;
	
	/**
	 * The array has two slots, and both stay null until code assigns a StringBuffer to each.
	 */
	StringBuffer[] buffers = new StringBuffer[2];
	String dummyData = "";
	String maxLengthMessage = "";
	String minLengthMessage = "";
	String nameText;
	String hint;
	String alertDialogTitle = "";
	String disableSymbolMessage = "";
	int keypadTypeBeforeSymbol;
	/**
	 * The explicit zeros match the Java defaults; ints and booleans left without an initializer
	 * also start at 0 or false.
	 */
	int keypadMargin = 0;
	byte[] keyBytes;
	int keypadTopMargin = 0;
	int minLength;
	int keypadHighestTopMargin = 0;
	int leftRightMargin;
	int buttonEventListenerType;
	int hintTextSize = 0;
	int inputType;
	int uniqueIdOption;
	int keypadType;
	int maxLength = 0;
	int editCharReduceRate = 0;
	int currentKeypadType;
	int language = 0;
	int blockCount;
	int previousKeypadType;

}
