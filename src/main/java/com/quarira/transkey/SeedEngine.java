package com.quarira.transkey;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

// SEED block cipher (RFC 4269) under a 16-byte key, block by block through BouncyCastle.
public class SeedEngine {
	private static final int BLOCK_SIZE = 16;

	private byte[] key;

	public void setKey(byte[] key) {
		this.key = key;
	}

	// Encrypts one block; the first argument is unused.
	public void encrypt(byte[] unused, byte[] in, int len, byte[] out) {
		process(true, in, len, out);
	}

	// Decrypts one block; the first argument is unused.
	public void decrypt(byte[] unused, byte[] in, int len, byte[] out) {
		process(false, in, len, out);
	}

	// Encrypts len bytes, a multiple of 16, block by block.
	public void encryptBlocks(byte[] unused, byte[] in, int len, byte[] out) {
		process(true, in, len, out);
	}

	private void process(boolean encrypt, byte[] in, int len, byte[] out) {
		SEEDEngine seed = new SEEDEngine();
		seed.init(encrypt, new KeyParameter(key));
		for (int off = 0; off < len; off += BLOCK_SIZE) {
			seed.processBlock(in, off, out, off);
		}
	}
}
