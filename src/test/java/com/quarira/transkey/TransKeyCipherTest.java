/*
 * Checks TransKeyCipher and CryptoUtils against known answers. These cover a SEED block under both
 * module settings and HMAC-SHA1 against the JDK's Mac. They also cover the MAC-checked readers of
 * cipher-data strings. The readers get a hex MAC followed by hex SEED blocks, first intact and
 * then with a changed prefix or two extra hex digits. A last test runs DEC_WORD over encodeWord
 * for every 16-bit value.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

public class TransKeyCipherTest {
	// RFC 4269, appendix B: zero key, plaintext 00..0F
	private static final byte[] RFC_KEY = new byte[16];
	private static final byte[] RFC_PLAIN = TransKeyCipher.toByteArray("000102030405060708090a0b0c0d0e0f");
	private static final byte[] RFC_CIPHER = TransKeyCipher.toByteArray("5ebac6e0054e166819aff1cc6d346cdb");

	/**
	 * Global.useModule is static, so without this reset the CMVP test's value 1 would carry into
	 * any later test in the same JVM.
	 */
	@After
	public void resetModule() {
		Global.useModule = 0;
	}

	/**
	 * The generated key is checked for length only, then replaced by the zero key so the output
	 * can be compared with the fixed block.
	 */
	private static void assertSeedRoundTrip() {
		TransKeyCipher cipher = new TransKeyCipher();
		cipher.generateSecureKey();
		assertEquals(16, cipher.getSecureKey().length);

		cipher.setSecureKey(RFC_KEY);
		byte[] encrypted = cipher.encryptData(RFC_PLAIN, 16);
		assertArrayEquals(RFC_CIPHER, encrypted);
		assertArrayEquals(RFC_PLAIN, cipher.decryptData(encrypted, 16));
	}

	@Test
	public void sessionKeyEncryptsBlocksWithSeed() {
		assertSeedRoundTrip();
	}

	@Test
	public void cmvpModuleGivesTheSameSeedBlocks() {
		Global.useModule = 1;
		assertSeedRoundTrip();
	}

	@Test
	public void hmacIsHmacSha1ForShortAndLongKeys() throws Exception {
		// A 16-byte key fits in HMAC-SHA1's 64-byte block, while an 80-byte key exceeds it and
		// must be hashed first, so both key paths are covered.
		byte[] shortKey = TransKeyCipher.toByteArray("0102030405060708090a0b0c0d0e0f10");
		byte[] longKey = new byte[80];
		Arrays.fill(longKey, (byte) 0xaa);
		String message = "5ebac6e0054e166819aff1cc6d346cdb";

		for (byte[] key : new byte[][] { shortKey, longKey }) {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key, "HmacSHA1"));
			assertArrayEquals(mac.doFinal(message.getBytes()), CryptoUtils.hmac(message, key, key.length));
		}
	}

	@Test
	public void hmacCheckedReadersRefuseForeignPrefixAndBadLength() {
		TransKeyCipher cipher = new TransKeyCipher();
		cipher.setSecureKey(RFC_KEY);
		// one block [0, 0, filler]: the end of the input, so no key table is read
		byte[] block = new byte[16];
		Arrays.fill(block, 2, 16, (byte) 0x47);
		String blocks = Utils.byteArrayToHex(cipher.encryptData(block, 16));
		String mac = TransKeyCipher.asHexString(CryptoUtils.hmac(blocks, RFC_KEY, 16));
		// 40 hex digits are the 20 bytes of a SHA-1 MAC.
		assertEquals(40, mac.length());
		String input = mac + blocks;
		// Changes the first character, always to a different one, so the MAC prefix no longer
		// matches.
		String foreign = (mac.charAt(0) == 'a' ? "b" : "a") + input.substring(1);
		byte[] buff = new byte[16];

		assertTrue(cipher.getDecryptCipherDataEx(input, buff));
		assertTrue(cipher.getDecryptCipherDataExWithPadding(input, buff));
		assertEquals("", cipher.getPBKDF2DataEncryptCipherDataExWithPadding(input));

		assertFalse(cipher.getDecryptCipherDataEx(foreign, buff));
		// Two more hex digits make the block part 34 digits, or 17 bytes, which is not a whole
		// number of 16-byte blocks.
		assertFalse(cipher.getDecryptCipherDataEx(input + "00", buff));
		assertFalse(cipher.getDecryptCipherDataExWithPadding(foreign, buff));
		assertNull(cipher.getPBKDF2DataEncryptCipherDataEx(foreign));
		assertNull(cipher.getPBKDF2DataEncryptCipherDataEx(input + "00"));
		assertNull(cipher.getPBKDF2DataEncryptCipherDataExWithPadding(foreign));
	}

	@Test
	public void decWordUndoesEncodeWord() {
		// Covers all 65536 values of a 16-bit word.
		for (int word = 0; word <= 0xFFFF; word++) {
			assertEquals(word, TransKeyCipher.DEC_WORD(TransKeyCipher.encodeWord(word)));
		}
	}
}
