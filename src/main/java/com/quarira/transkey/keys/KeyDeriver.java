/*
 * Defines the contract for getting an encryption key and a MAC key into an object, either derived
 * from a password or supplied directly, together with the Cipher and Mac they are used with.
 */
package com.quarira.transkey.keys;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyDeriver {
	
	/**
	 * All four fields start as null. The shown subclasses fill them in deriveKeys, setKeys and
	 * setKeyBytes, and isAvailable also sets cipher.
	 */
	protected Cipher cipher;
	protected Mac mac;
	protected SecretKeySpec encKey;
	protected SecretKeySpec macKey;

	public abstract boolean isAvailable();
	
	/**
	 * Returns a new object of the same concrete type, with no keys copied from this one.
	 */
	public abstract KeyDeriver newInstance();
	
	public abstract int getKeyLength();
	
	/**
	 * In the shown subclasses this is the cost last given to deriveKeys, or -1.
	 */
	public abstract int getKeyBits();
	
	public abstract void deriveKeys(String key, int size) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException;
	
	public abstract void setKeys(SecretKeySpec encKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException;
	
	public abstract void setKeyBytes(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException;
	
	public abstract String getName();
}
