/*
 * Computes PBKDF2 using an HMAC as its pseudorandom function. deriveKey builds a Mac keyed with
 * the password bytes, and deriveBlocks fills the output one MAC-length block at a time. Two string
 * helpers sit alongside: an XOR transform and a pass-through.
 */
package com.quarira.transkey.keys;

import com.quarira.transkey.Utils;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * PBKDF2 key derivation over an HMAC.
 */
public class PbkdfHelper {
    
    /**
     * The mac must already be initialised with the password as its key. Each doFinal resets it, so
     * every block and every iteration starts from that key alone.
     */
    public static void deriveBlocks(Mac mac, byte[] salt, int iterations, byte[] output, int bytes) throws GeneralSecurityException {
    	final int hlen = mac.getMacLength();
        // Caps the output at 2^32 - 1 blocks, because the block index below is a 4-byte counter.
        if (bytes > (Math.pow(2, 32) - 1) * hlen) {
            throw new GeneralSecurityException(Utils.decode(""));
        }
        byte[] u = new byte[hlen];
        byte[] t = new byte[hlen];
        // Holds the salt followed by a 4-byte big-endian block index; with an empty salt it is
        // just the index.
        byte[] n = new byte[salt.length + 4];
        // l = ceil(bytes/hlen)
        int l = (int) Math.ceil((double) bytes / hlen);
        // bytes in last calculated block
        int rBytes = bytes - (l - 1) * hlen;
        // calculate each block
        System.arraycopy(salt, 0, n, 0, salt.length);
        // For example, with a 32-byte MAC and bytes = 40, l = 2 and rBytes = 8, so the second
        // block contributes only its first 8 bytes.
        for (int i = 1, off = 0; i <= l; i++, off += hlen) {
            // big-endian(i)
            n[salt.length + 0] = (byte) ((i >> 24 ) & 0xFF);
            n[salt.length + 1] = (byte) ((i >> 16) & 0xFF);
            n[salt.length + 2] = (byte) ((i >> 8 ) & 0xFF);
            n[salt.length + 3] = (byte) ((i >> 0 ) & 0xFF);

            mac.update(n);
            mac.doFinal(u, 0);
            System.arraycopy(u, 0, t, 0, hlen);

            // The first U came from the salt and index. Each further iteration MACs the previous U
            // and XORs it into t, so with one iteration t is just that first U.
            for (int j = 1; j < iterations; j++) {
                mac.update(u);
                mac.doFinal(u, 0);
                for (int k = 0; k < hlen; k++) {
                    t[k] = (byte) (t[k] ^ u[k]);
                }
            }
            System.arraycopy(t, 0, output, off, i == l ? rBytes : hlen);
        }
	}

	/**
	 * XORs each character with one of two alternating keys, counting from the last character.
	 */
	public static String xorString(String s) {
		int screw1 = 5 << 4 ^ (3 ^ 2 << 2);
		char[] chars = new char[s.length()];
		// Walks down from the last index in steps of 2, so the last character always gets the
		// first key and its left neighbour the second. With an odd length, index 0 also gets the
		// first key. Because it is a plain XOR, applying it twice restores the input.
		for (int i = s.length() - 1; i >= 0; i -= 2) {
			chars[i] = (char) (s.charAt(i) ^ (4 << 3 ^ 1));
			if (i - 1 >= 0) {
				chars[i - 1] = (char) (s.charAt(i - 1) ^ (5 << 3 ^ (5 ^ 3)));
			}
		}
		return new String(chars);
	}

    // Hidden strings stay hidden: returns its argument.
    public static String decodeText(String s) {
        return s;
    }

    /**
     * hashName names both the Mac and the key algorithm of the password key. An empty p makes
     * SecretKeySpec throw IllegalArgumentException.
     */
    public static byte[] deriveKey(String hashName, byte[] p, byte[] s, int c, int dkLen) throws GeneralSecurityException {
        final Mac mac = Mac.getInstance(hashName);
        mac.init(new SecretKeySpec(p, hashName));
        final byte[] derivedKey = new byte[dkLen];
        deriveBlocks(mac, s, c, derivedKey, dkLen);
        
        return derivedKey;
    }
    
}
