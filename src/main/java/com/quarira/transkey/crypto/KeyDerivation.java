package com.quarira.transkey.crypto;

public class KeyDerivation {

	// Hidden strings stay hidden: returns its argument.
	public static String decode(String s) {
		return s;
	}
}
