package com.quarira.transkey;

import org.bouncycastle.crypto.digests.SHA1Digest;

// SHA-1 (64-byte block, 20-byte digest) for CryptoUtils.hmac.
public class Hasher {

	public byte[] digest(byte[] message) {
		SHA1Digest sha1 = new SHA1Digest();
		byte[] out = new byte[sha1.getDigestSize()];
		sha1.update(message, 0, message.length);
		sha1.doFinal(out, 0);
		return out;
	}
}
