package com.quarira.transkey.cmvp;

import com.quarira.transkey.SeedEngine;

import java.security.SecureRandom;

/**
 * Stand-in for a validated (CMVP) crypto module, used when Global.useModule == 1.
 * It is not a validated module: SEED goes to SeedEngine (BouncyCastle) and randomness to SecureRandom.
 */
public class CMVP_Wrapper {
	private static final CMVP_Wrapper INSTANCE = new CMVP_Wrapper();

	private final SecureRandom random = new SecureRandom();

	public static CMVP_Wrapper getInstance() {
		return INSTANCE;
	}

	public byte[] encryptData(byte[] data, int len, byte[] key) {
		byte[] out = new byte[len];
		engine(key).encrypt(null, data, len, out);
		return out;
	}

	public byte[] decryptData(byte[] data, int len, byte[] key) {
		byte[] out = new byte[len];
		engine(key).decrypt(null, data, len, out);
		return out;
	}

	private static SeedEngine engine(byte[] key) {
		SeedEngine engine = new SeedEngine();
		engine.setKey(key);
		return engine;
	}

	public byte[] GenerateSecureKey() {
		byte[] key = new byte[16];
		random.nextBytes(key);
		return key;
	}

	public int getRandomIntData(int bound) {
		return random.nextInt(bound);
	}
}
