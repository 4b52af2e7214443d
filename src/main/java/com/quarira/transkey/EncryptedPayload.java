/*
 * Serializable pair of a text tag and a byte array payload.
 */
package com.quarira.transkey;

import java.io.Serializable;

public class EncryptedPayload implements Serializable {
	private static final long serialVersionUID = -4464447683895753100L;

	String tag;
	byte[] payload;
}
