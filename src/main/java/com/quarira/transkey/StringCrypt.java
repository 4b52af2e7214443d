package com.quarira.transkey;

public class StringCrypt {

	// Hidden strings stay hidden: returns its argument.
	public static String decrypt(String s) {
		return s;
	}
}
