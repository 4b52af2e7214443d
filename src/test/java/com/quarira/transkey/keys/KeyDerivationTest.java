/*
 * Tests the key derivation helpers: PbkdfHelper.deriveKey against a PBKDF2-HMAC-SHA1 known answer,
 * and HmacKeyDeriver.deriveKeys refusing bad arguments.
 */
package com.quarira.transkey.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.quarira.transkey.TransKeyCipher;

import org.junit.Test;

public class KeyDerivationTest {

	@Test
	public void pbkdf2MatchesRfc6070() throws Exception {
		// RFC 6070: a 25-byte key spans two HMAC-SHA1 blocks, the second one cut short
		byte[] key = PbkdfHelper.deriveKey("HmacSHA1", "passwordPASSWORDpassword".getBytes(),
				"saltSALTsaltSALTsaltSALTsaltSALTsalt".getBytes(), 4096, 25);
		assertArrayEquals(TransKeyCipher.toByteArray("3d2eec4fe41c849b80c8d83662c0e44a8b291a964cf2f07038"), key);
	}

	@Test
	public void hmacKeyDeriverRefusesEmptyPasswordAndBadCost() throws Exception {
		// The expected refusals are an empty password and costs 0, 32 and 63, each raising
		// IllegalArgumentException.
		assertRefused("", 10);
		assertRefused("secret", 0);
		assertRefused("secret", 32);
		assertRefused("secret", 63);
	}

	/**
	 * fail throws AssertionError, which this catch does not take, so an accepted argument fails
	 * the test; any other exception propagates as well.
	 */
	private static void assertRefused(String password, int cost) throws Exception {
		try {
			new HmacKeyDeriver().deriveKeys(password, cost);
			fail("accepted password '" + password + "' with cost " + cost);
		} catch (IllegalArgumentException expected) {
		}
	}
}
