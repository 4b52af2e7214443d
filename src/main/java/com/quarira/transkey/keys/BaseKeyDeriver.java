/*
 * Turns a password and a cost into a Cipher, a Mac and two keys. The encryption key and the MAC
 * key each come from their own PBKDF2 run, using the same password and cost but salts and lengths
 * taken from separate getters. Keys can instead be installed directly, either as two specs or as
 * one concatenated byte array; either way the recorded cost is reset to -1. Subclasses change the
 * algorithms, salts and key sizes by overriding the protected getters.
 */
package com.quarira.transkey.keys;

import com.quarira.transkey.CryptoUtils;
import com.quarira.transkey.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives separate encryption and MAC keys from a password, each with its own PBKDF2 run.
 */
public class BaseKeyDeriver extends KeyDeriver {
	/**
	 * Holds the cost last passed to deriveKeys, not a bit count. It is -1 before any derivation
	 * and again after keys are set directly.
	 */
	private int keyBits = -1;
	
	protected String getKdfAlgorithm() {
		return Utils.decode("");
	}

	protected String getMacAlgorithm() {
		return CryptoUtils.decode("");
	}

	@Override
	public int getKeyBits() {
		return keyBits;
	}

	@Override
	public void deriveKeys(String password, int keyBits)
			throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException {
		// The cipher is fetched first, so an unsupported algorithm fails before either costly
		// PBKDF2 run starts.
		cipher = Cipher.getInstance(getCipherAlgorithm());
    	encKey = deriveSecretKey(getKdfAlgorithm(), getEncKeyAlgorithm(), password, getEncSalt(), keyBits, getEncKeyBits());	 
    	mac = Mac.getInstance(getMacAlgorithm());
    	// The MAC key takes its salt from getSalt and its length from getMacKeyBits, while the
    	// encryption key above used getEncSalt and getEncKeyBits.
    	macKey = deriveSecretKey(getKdfAlgorithm(), getMacAlgorithm(), password, getSalt(), keyBits, getMacKeyBits());
    	this.keyBits = keyBits;
	}

	protected byte[] getSalt() {
		return new byte[] { };
	}
	
    private static SecretKeySpec deriveSecretKey(String kdfAlgorithm, String keyAlgorithm, String password, byte[] salt, int keyderivcost, int keybits) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException {
    	if (password.length() == 0) {
            throw new IllegalArgumentException(Utils.decode(""));                                              
        }
    	// Rejects costs below 1 and costs from 31 to 63. Shifting 1 << 31 would give a negative
    	// int, so exponents stop at 30.
    	if(keyderivcost < 1 || keyderivcost >= 31 && keyderivcost < 64) {
    		throw new IllegalArgumentException(CryptoUtils.decode(""));
    	}
    	final byte[] passwordBytes = password.getBytes(Utils.decode(""));
    	// costs below 64 are a power-of-two exponent, larger values are the iteration count itself
    	final int iterations = keyderivcost < 64 ? (1 << keyderivcost) : keyderivcost;
    	// With the default 256 bits this asks for 32 bytes; a bit count that is not a multiple of
    	// 8 is rounded down.
    	final int numBytes = keybits / 8;
        final byte[] secretBytes = PbkdfHelper.deriveKey(kdfAlgorithm, passwordBytes, salt, iterations, numBytes);
        return new SecretKeySpec(secretBytes, keyAlgorithm);
	}
    
	@Override
	public KeyDeriver newInstance() {
		return new BaseKeyDeriver();
	}

	protected String getEncKeyAlgorithm() {
		return CryptoUtils.decode("");
	}

	protected int getEncKeyBits() {
		return 256;
	}

	protected String getCipherAlgorithm() {
		return Utils.decode("");
	}

	protected byte[] getEncSalt() {
		return new byte[] { };
	}

	@Override
	public String getName() {
		return CryptoUtils.decode("");
	}

	@Override
	public boolean isAvailable() {
		try {
		// Any exception, of any type, yields false. On success the cipher field is left set as a
		// side effect.
		cipher = Cipher.getInstance(getCipherAlgorithm());
		return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	protected int getMacKeyBits() {
		return 256;
	}

	@Override
	public int getKeyLength() {
		// With the defaults this is (256 + 256) / 8 = 64 bytes, the exact length setKeyBytes
		// demands.
		return (getEncKeyBits() + getMacKeyBits()) / 8;
	}

	@Override
	public void setKeys(SecretKeySpec encKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException {
		cipher = Cipher.getInstance(getCipherAlgorithm());
		this.encKey = encKey;
    	mac = Mac.getInstance(getMacAlgorithm());
    	this.macKey = macKey;
    	// Keys supplied directly carry no cost, so getKeyBits reports -1 afterwards.
    	keyBits = -1;
	}
	
	@Override
	public void setKeyBytes(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException {
		final int encBytes = getEncKeyBits() / 8;
		final int macBytes = getMacKeyBits() / 8;
		// A wrong length throws before any field is replaced, so the previous keys stay in place.
		if(keyBytes.length != encBytes + macBytes) {
			throw new InvalidKeySpecException(Utils.decode(""));
		}
		cipher = Cipher.getInstance(getCipherAlgorithm());
        // The first encBytes bytes form the encryption key and the next macBytes form the MAC key;
        // with the defaults that is bytes 0-31 and bytes 32-63.
        encKey = new SecretKeySpec(keyBytes, 0, encBytes, getEncKeyAlgorithm());	 
    	mac = Mac.getInstance(getMacAlgorithm());
    	macKey = new SecretKeySpec(keyBytes, encBytes, macBytes, getMacAlgorithm());
    	keyBits = -1;
	}
    
}
