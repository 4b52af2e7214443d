/*
 * Derives both keys from one 64-byte PBKDF2 output. The password and cost are checked first, the
 * cost becomes an iteration count, then the first 32 bytes become the encryption key and the last
 * 32 the MAC key. Keys can also be installed directly, which resets the stored cost to -1.
 * Subclasses swap algorithms through the protected getters.
 */
package com.quarira.transkey.keys;

import android.annotation.SuppressLint;

import com.quarira.transkey.DeviceProperty;
import com.quarira.transkey.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Derives both the encryption and the MAC key from a single 64-byte PBKDF2 output.
 */
public class HmacKeyDeriver extends KeyDeriver {
	
    protected String getCipherAlgorithm() {
    	return DeviceProperty.decode("");
    }
    
	@Override
	public boolean isAvailable() {
		try {
		// Any exception yields false. On success the cipher field stays set as a side effect.
		cipher = Cipher.getInstance(getCipherAlgorithm());
		return true;
		}
		catch(Exception e) {
			return false;
		}
	}
    
	protected byte[] getSalt() {
		return new byte[] { };
	}

    protected String getKdfAlgorithm() {
    	return DeviceProperty.decode("");
    }

    @Override
    @SuppressLint("NewApi")
	public void deriveKeys(String password, int cost) throws InvalidKeySpecException, NoSuchAlgorithmException, UnsupportedEncodingException, GeneralSecurityException {
        if (password.length() == 0) {
            throw new IllegalArgumentException(DeviceProperty.decode(""));
        }
    	// Costs below 1 and from 31 to 63 are rejected, because 1 << 31 would overflow to a
    	// negative int.
    	if(cost < 1 || cost >= 31 && cost < 64) {
    		throw new IllegalArgumentException(DeviceProperty.decode(""));
    	}
    	// For example, cost 10 gives 1 << 10 = 1024 iterations, while cost 5000 gives exactly
    	// 5000.
    	int iterations = cost < 64 ? (1 << cost) : cost;
        final byte[] passwordBytes = password.getBytes(DeviceProperty.decode(""));
        // A single 64-byte run covers both keys, so the PBKDF2 cost is paid once rather than
        // twice.
        final byte[] secretBytes = PbkdfHelper.deriveKey(getKdfAlgorithm(), passwordBytes, getSalt(), iterations, 64);
    	cipher = Cipher.getInstance(getCipherAlgorithm());
        // The split here is fixed at 32 bytes each and does not read getEncKeyBits or
        // getMacKeyBits. Overriding those getters changes setKeyBytes and getKeyLength, but not
        // this method.
        encKey = new SecretKeySpec(Utils.copyOfRange(secretBytes, 0, 32), getEncKeyAlgorithm());
        mac = Mac.getInstance(getMacAlgorithm());
        macKey = new SecretKeySpec(Utils.copyOfRange(secretBytes, 32, 64), getMacAlgorithm());  
        // Stores the cost, not a bit count, for getKeyBits.
        keyBits = cost;
    }

    protected String getEncKeyAlgorithm() {
    	return DeviceProperty.decode("");
    }

	@Override
	public KeyDeriver newInstance() {
		return new HmacKeyDeriver();
	}

	@Override
	public String getName() {
		return DeviceProperty.decode("");
	}

    protected String getMacAlgorithm() {
    	return DeviceProperty.decode("");
    }

    /**
     * Protected, so subclasses can read and reset it. It is -1 until deriveKeys succeeds and again
     * after keys are set directly.
     */
    protected int keyBits = -1;
    
	@Override
	public int getKeyBits() {
		return keyBits;
	}

	protected int getEncKeyBits() {
		return 256;
	}

	protected int getMacKeyBits() {
		return 256;
	}

	@Override
	public void setKeys(SecretKeySpec encKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException {
		cipher = Cipher.getInstance(getCipherAlgorithm());
		this.encKey = encKey;
    	mac = Mac.getInstance(getMacAlgorithm());
    	this.macKey = macKey;
    	keyBits = -1;
	}

	@Override
	public void setKeyBytes(byte[] keyBytes) throws NoSuchAlgorithmException, InvalidKeySpecException, UnsupportedEncodingException, GeneralSecurityException {
		final int encBytes = getEncKeyBits() / 8;
		final int macBytes = getMacKeyBits() / 8;
		// Exactly encBytes + macBytes bytes are required, 64 with the defaults. Any other length
		// throws before the cipher, mac or keys are replaced.
		if(keyBytes.length != encBytes + macBytes) {
			throw new InvalidKeySpecException(DeviceProperty.decode(""));
		}
		cipher = Cipher.getInstance(getCipherAlgorithm());
        // Bytes 0 to encBytes-1 form the encryption key and the following macBytes bytes form the
        // MAC key.
        encKey = new SecretKeySpec(keyBytes, 0, encBytes, getEncKeyAlgorithm());	 
    	mac = Mac.getInstance(getMacAlgorithm());
    	macKey = new SecretKeySpec(keyBytes, encBytes, macBytes, getMacAlgorithm());
    	keyBits = -1;
	}

	@Override
	public int getKeyLength() {
		return (getEncKeyBits() + getMacKeyBits()) / 8;
	}
	
}
