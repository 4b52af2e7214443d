package com.quarira.transkey;

import java.io.Serializable;

public class KeypadSettings implements Serializable {
	private static final long serialVersionUID = -5132722754018720241L;
	
	boolean shuffled;
	boolean secure;
	boolean fullScreen;
	boolean grayscale;
	boolean cursorVisible;
	boolean uppercase;
	boolean active;
	boolean ignoreCase;
	boolean multiLine;
	boolean hidden;
	boolean passwordMode;
	boolean idle;
	boolean cancelled;
	
	StringBuffer[] buffers = new StringBuffer[2];
	String bufferText = "";
	String prefixText = "";
	String displayText = "";
	String nameText;
	String labelText;
	String queryText = "";
	String groupText = "";
	int unitCount;
	int keyCount = 0;
	byte[] keyBytes;
	int errorCode = 0;
	int fieldCount;
	int heightStep = 0;
	int widthStep;
	int mode;
	int encodeLevel = 0;
	int actionCode;
	int qualityLevel;
	int zoneIndex;
	int jumpIndex = 0;
	int lengthLimit = 0;
	int maxLength;
	int orderIndex = 0;
	int blockCount;
	int previousKeypadType;

}
