package com.quarira.transkey;

public class StringDecoder {

	// Hidden strings stay hidden: returns its argument.
	public static String decode(String s) {
		return s;
	}
}
