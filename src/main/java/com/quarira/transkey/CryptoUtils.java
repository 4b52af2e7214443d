/*
 * Static helpers with no shared state. They give an HMAC-SHA1 built by hand over a Bouncy Castle
 * SHA-1 digest, a string decoder that XORs each character with a key value, and a byte-array join
 * used by the HMAC.
 */
package com.quarira.transkey;

import java.security.MessageDigest;

import org.bouncycastle.jcajce.provider.digest.SHA1;

public class CryptoUtils {

    // Returns the concatenation of m1 and m2.
    private static byte[] concat(byte m1[], byte m2[]) {
        // j counts the bytes of m1 already copied, so the bytes of m2 start at offset m1.length.
        byte res[] = new byte[m1.length + m2.length];
        int i, k, j = 0;

        for (i = 0; i < m1.length; i++) {
            res[j++] = m1[i];
        }
        for (k = 0; k < m2.length; k++) {
            res[j + k] = m2[k];
        }
        return res;
    }

    // XOR-decodes s from the last character backwards, alternating two keys.
    public static String decode(String s) {
        int spareKey = 5 << 4 ^ 1;
        int length = s.length();
        char[] out = new char[length];
        int secondKey = (2 ^ 5) << 4 ^ 2 << 1;
        int firstKey = (2 ^ 5) << 4 ^ 2 << 1;
        // Both keys come from the same expression and so have equal values, which means every
        // character is XORed with the same value whatever the parity of its position.
        int i = length - 1;
        while (i >= 0) {
            out[i] = (char) (s.charAt(i) ^ firstKey);
            i--;
            if (i < 0) {
                break;
            }
            out[i] = (char) (s.charAt(i) ^ secondKey);
            i--;
        }
        return new String(out);
    }

    public static byte[] hmac(String message, byte[] key, int keylen) {
        MessageDigest SHA1 = new SHA1.Digest();
        final int B = 64; // Blocklength of hash
        byte[] key0 = new byte[B];
        byte[] ipad = new byte[B];
        byte[] opad = new byte[B];
        int i;
        // Keys longer than the 64-byte block are hashed first, and keylen becomes the 20-byte
        // digest length so that zero padding starts right after the digest.
        if (keylen > B) {
            byte[] key0t = SHA1.digest(key);
            keylen = key0t.length;
            i = 0;
            for (byte b : key0t) {
                key0[i++] = b;
            }
        }
        else {
            // keylen must not exceed key.length, or the indexing throws.
            for (i = 0; i < keylen; i++) {
                key0[i] = key[i];
            }
        }
        // Zero-pad the key up to the block length
        for (i = keylen; i < B; i++) {
            key0[i] = (byte) 0;
        }
        for (i = 0; i < B; i++) {
            ipad[i] = (byte) (key0[i] ^ 0x36);
            opad[i] = (byte) (key0[i] ^ 0x5c);
        }
        // Computes SHA1(opad || SHA1(ipad || message)). The message bytes come from getBytes, so
        // they follow the platform default charset.
        byte[] md = SHA1.digest(concat(opad, SHA1.digest(concat(ipad, message.getBytes()))));
        return md;
    }
}
