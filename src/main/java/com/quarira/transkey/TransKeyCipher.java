/*
 * Decodes keypad input that arrives as hex text of 16-byte encrypted blocks. Each block is
 * decrypted by SeedEngine, or through CMVP_Wrapper when Global.useModule is 1. The block's first
 * two bytes pick a row and column in the KeypadView code tables, and DEC_WORD turns that entry
 * into one output character or byte. The Ex variants first check a 40-hex-character HMAC prefix
 * keyed with the secure key, and the PBKDF2 variants re-encrypt the decoded bytes with
 * encryptBlocks and return them as hex. The key in config.payload comes from the Serializable
 * constructor, generateSecureKey or setSecureKey; with module 0, one of these must run before any
 * encrypt or decrypt call, because until then engine is null.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;

import com.quarira.transkey.cmvp.CMVP_Wrapper;
import com.quarira.transkey.keys.PbkdfHelper;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

@SuppressLint("NewApi")
public class TransKeyCipher {
	
	/**
	 * 256 bytes shared by every instance; the PBKDF2 methods stage decoded bytes here and clear it
	 * before and after use.
	 */
	static byte[] buffer = new byte[128<<1];
	
	/**
	 * Empty array passed as the first argument of every engine call.
	 */
	private static byte[] noKey = new byte[0];
	public static final String EMPTY = "";
	
	SeedEngine engine;
	/**
	 * Holds the tag and the 16-byte key in payload, which keys engine, is passed to CMVP_Wrapper
	 * and serves as the HMAC key.
	 */
	EncryptedPayload config;
	
	/**
	 * Leaves engine null until generateSecureKey or setSecureKey runs.
	 */
	public TransKeyCipher() {
		config = new EncryptedPayload();
		config.tag = "SEED";
	}
	
	public TransKeyCipher(String tag) {
		config = new EncryptedPayload();
		config.tag = tag;
	}
	
	/**
	 * Only an EncryptedPayload is accepted; that object itself becomes config, so later key
	 * changes write into it. Any other type throws.
	 */
	public TransKeyCipher(Serializable obj) throws Exception {
		if(obj instanceof EncryptedPayload) {
			config = EncryptedPayload.class.cast(obj);
			engine = new SeedEngine();
			engine.setKey(config.payload);
		} else
			throw new Exception(PbkdfHelper.xorString(EMPTY));
	}

	/**
	 * With module 0 the engine fills a fresh 16-byte array; with module 1 the wrapper's array is
	 * returned instead; any other module value returns 16 zero bytes.
	 */
	public byte[] encryptData(byte[] data, int copyCharLenToEncrypt) throws NullPointerException {
		byte[] encrypted = new byte[16];
		
		if (Global.useModule == 0)
			engine.encrypt(noKey, data, copyCharLenToEncrypt, encrypted);
		else if (Global.useModule == 1)
			encrypted = CMVP_Wrapper.getInstance().encryptData(data, copyCharLenToEncrypt, config.payload);
		
		return encrypted;
	}
	
	/**
	 * Chooses its result by module value in the same way as encryptData.
	 */
	public byte[] decryptData(byte[] data, int copyCharLenToDecrypt) {
		byte[] decrypted = new byte[16];
		
		if (Global.useModule == 0)
			engine.decrypt(noKey, data, copyCharLenToDecrypt, decrypted);
		else if (Global.useModule == 1)
			decrypted = CMVP_Wrapper.getInstance().decryptData(data, copyCharLenToDecrypt, config.payload);
		
		return decrypted;
	}
	
	public void generateSecureKey() {
		config.payload = new byte[16];

		if (Global.useModule == 0) {
			try {
				SecureRandom random = null;
				random = SecureRandom.getInstance(DeviceProperty.decode(EMPTY));
				// The bytes drawn here are discarded; the key comes from generateSeed below.
				random.nextBytes(new byte[16]);
				System.arraycopy(random.generateSeed(16), 0, config.payload, 0, 16);
			} catch (NoSuchAlgorithmException e) {
				// Falls back to the default SecureRandom when the named algorithm is unavailable.
				new SecureRandom().nextBytes(config.payload);
			}
		} else if (Global.useModule == 1) {
			try {
				byte[] secureKeyCMVP = CMVP_Wrapper.getInstance().GenerateSecureKey();
				System.arraycopy(secureKeyCMVP, 0, config.payload, 0, 16);
			} catch (NullPointerException e) {
				// Reached if fetching or copying the wrapper's key throws NullPointerException;
				// each key byte is then a getRandomIntData(256) value narrowed to a byte.
				for (int i = 0; i < 16; ) {
					config.payload[i] = (byte) CMVP_Wrapper.getInstance().getRandomIntData(256);
					i++;
				}
			}
		}
		
		// The engine is rebuilt from the new key for every module value.
		engine = new SeedEngine();
		engine.setKey(config.payload);
	}
	
	// Applies shuffleBits twice to each byte of the word and swaps the two bytes.
	static int scrambleWord(int v0) {
		return (shuffleBits(shuffleBits(v0)) << 8 | shuffleBits(shuffleBits(v0 >> 8))) & 0xFFFF;
	}

	// Reverses encodeWord.
	public static int DEC_WORD(int dwWord) {
		// Example: 0x0080 becomes 0x0800 after swapNibbles, and unshuffleWord moves the 0x08 high
		// byte back to bit 0 of the low byte, giving 0x0001. DEC_WORD(0) is 0.
		return unshuffleWord(swapNibbles(dwWord)) & 0xFFFF;
	}

	/**
	 * Permutes the low 8 bits: bits 0-1 go to 6-7, 2-3 to 4-5, 4-5 to 1-2, 6 to 3 and 7 to 0.
	 * Higher bits are dropped, so scrambleWord can pass v0 >> 8 unmasked.
	 */
	static int shuffleBits(int b) {
		return (
				(b & 0b00000011) << 6 |
				(b & 0b00001100) << 2 |
				(b & 0b00110000) >> 3 |
				(b & 0b01000000) >> 3 |
				(b & 0b10000000) >> 7
				) & 0xFF;
	}

	/**
	 * Reverses the order of the four nibbles and is its own inverse: 0x1234 gives 0x4321.
	 */
	static int swapNibbles(int dwWord) {
		return (
				(dwWord & 0x000F) << 12 |
				(dwWord & 0x00F0) << 4 |
				(dwWord & 0x0F00) >> 4 |
				(dwWord & 0xF000) >> 12
				) & 0xFFFF;
	}

	/**
	 * Inverse of shuffleBits: bits 6-7 return to 0-1, 4-5 to 2-3, 1-2 to 4-5, 3 to 6 and 0 to 7.
	 */
	static int unshuffleBits(int b) {
		return (
				(b & 0b11000000) >> 6 |
				(b & 0b00110000) >> 2 |
				(b & 0b00000110) << 3 |
				(b & 0b00001000) << 3 |
				(b & 0b00000001) << 7
				) & 0xFF;
	}

	/**
	 * Example: 0x0001 becomes 0x0800 in scrambleWord, since shuffleBits twice moves bit 0 to bit 3
	 * in the other byte, then swapNibbles gives 0x0080.
	 */
	static int encodeWord(int dwWord) {
		return swapNibbles(scrambleWord(dwWord)) & 0xFFFF;
	}

	/**
	 * Undoes scrambleWord by unshuffling each byte twice and swapping the bytes back.
	 */
	static int unshuffleWord(int v0) {
		return (unshuffleBits(unshuffleBits(v0)) << 8 | unshuffleBits(unshuffleBits(v0 >> 8))) & 0xFFFF;
	}

	/**
	 * Needs non-empty hex whose length is a multiple of 32; every 32 characters form one block
	 * giving one character, so 64 characters give two. Any exception, such as a column outside its
	 * table, returns EMPTY rather than a partial string.
	 */
	public String getDecryptCipherDataOld(String plainStr) {
		String result = EMPTY;
		if(plainStr == null || plainStr.length() < 32 || plainStr.length() % 32 != 0) {
			return result;
		}

		byte[] in = toByteArray(plainStr);
		byte[] src = new byte[16];
		byte[] dest = new byte[16];
		
		int len = plainStr.length()/32;
		
		try {
			for(int i=0; i<len; i+=1) 
			{
				char c;
				// i << 4 is the byte offset i * 16 of block i.
				System.arraycopy(in, i<<4, src, 0, 16);
				
				if (Global.useModule == 0)
					engine.decrypt(noKey, src, 16, dest);
				else if (Global.useModule == 1)
					dest = CMVP_Wrapper.getInstance().decryptData(src, 16, config.payload);

				// The first two decrypted bytes are 1-based row and column; rows other than 4 to 9
				// leave code 0, which decodes to character 0.
				int row = dest[0]-1;
				int col = dest[1]-1;
				int code = 0;
				
				switch(row)
				{
				case 4: code = KeypadView.codesType4[col]; break;
				case 5: code = KeypadView.codesType5[col]; break;
				case 6: code = KeypadView.codesType6[col]; break;
				case 7: code = KeypadView.codesType7[col]; break;
				case 8: code = KeypadView.codesType8[col]; break;
				case 9: code = KeypadView.codesType9[col]; break;
				}
				
				code = DEC_WORD(code);
				c = (char) code;
				result += c;
			}
		} catch(Exception e) {
			return EMPTY;
		}

		return result;
	}
	
	/**
	 * Writes one byte per block into buff from index 0, so buff needs length/32 entries; a shorter
	 * buff throws inside the loop and returns false, keeping bytes already written. A terminator
	 * block returns true early.
	 */
	public boolean getDecryptCipherData(String plainStr, byte[] buff) {
		if(plainStr == null || plainStr.length() < 32 || plainStr.length() % 32 != 0) {
			return false;
		}

		byte[] in = toByteArray(plainStr);
		byte[] src = new byte[16];
		byte[] dest = new byte[16];
		
		int len = plainStr.length()/32;
		
		try {
			for(int i=0, index=0; i<len; i+=1, index++) 
			{
				System.arraycopy(in, i<<4, src, 0, 16);
				
				if (Global.useModule == 0)
					engine.decrypt(noKey, src, 16, dest);
				else if (Global.useModule == 1)
					dest = CMVP_Wrapper.getInstance().decryptData(src, 16, config.payload);
				
				int row = dest[0]-1;
				int col = dest[1]-1;

				// a block starting with two zero bytes ends the input
				if (row == -1 && col == -1)
					return true;
				
				int code = 0;
				
				switch(row)
				{
				case 4: code = KeypadView.codesType4[col]; break;
				case 5: code = KeypadView.codesType5[col]; break;
				case 6: code = KeypadView.codesType6[col]; break;
				case 7: code = KeypadView.codesType7[col]; break;
				case 8: code = KeypadView.codesType8[col]; break;
				case 9: code = KeypadView.codesType9[col]; break;
				}
		
				code = DEC_WORD(code);
				// The cast keeps only the low 8 bits of the decoded word.
				buff[index] = (byte) code;
				dest[0] = 0x00;
				dest[1] = 0x00;
				// Clears the plaintext and ciphertext copies before the next block.
				Arrays.fill(dest, (byte)0x00);
				Arrays.fill(src, (byte)0x00);
			}
		} catch(Exception e) {
			return false;
		}

		return true;
	}
	
	/**
	 * Expects 40 hex characters of HMAC followed by whole blocks, hence length 8 modulo 32 and at
	 * least 72. The HMAC is computed over the lowercased block text and compared
	 * case-insensitively; a mismatch returns false before any decryption.
	 */
	public boolean getDecryptCipherDataExWithPadding(String plainStr, byte[] buff) {
		if(plainStr == null || plainStr.length() < 72 || plainStr.length() % 32 != 8) {
			return false;
		}

		String hMac = plainStr.substring(0, 40);
		plainStr = plainStr.substring(40, plainStr.length());
		byte[] mac = CryptoUtils.hmac(plainStr.toLowerCase(), config.payload, 16);

		String tmpStr = asHexString(mac);
		if(!tmpStr.equalsIgnoreCase(hMac)){
			return false;
		}
		
		return getDecryptCipherData(plainStr, buff);
	}
	
	/**
	 * Performs the same checks and decoding as getDecryptCipherDataExWithPadding.
	 */
	public boolean getDecryptCipherDataEx(String plainStr, byte[] buff) {
		if(plainStr == null || plainStr.length() < 72 || plainStr.length() % 32 != 8) {
			return false;
		}

		String hMac = plainStr.substring(0, 40);
		plainStr = plainStr.substring(40, plainStr.length());
		byte[] mac = CryptoUtils.hmac(plainStr.toLowerCase(), config.payload, 16);

		String tmpStr = asHexString(mac);
		if(!tmpStr.equalsIgnoreCase(hMac)){
			return false;
		}
		
		return getDecryptCipherData(plainStr, buff);
	}
	
	public byte[] getSecureKey() {
		// Returns the field itself, so changes to the array change config.
		return this.config.payload;
	}
	
	public void setSecureKey(byte[] secureKey) {
		// config keeps the caller's array, and the engine is rebuilt from it.
		this.config.payload = secureKey;
		engine = new SeedEngine();
		engine.setKey(this.config.payload);
	}
	
	public static byte[] toByteArray(String hexString) {
		int len = hexString.length();
		byte[] bytes = new byte[len / 2];

		for (int i = 0; i < len; i += 2) {
			// Two hex digits per byte, high digit first: "1fA0" gives 0x1f, 0xA0. An odd length
			// throws at the last pair, and non-hex characters give Character.digit's -1.
			bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character
					.digit(hexString.charAt(i + 1), 16));
		}

		return bytes;
	}
	
	private static String byteToHex(byte num) {
		char[] hexDigits = new char[2];
		// The sign-extended byte shifted with >>> and masked still yields its high nibble: byte
		// 0xA5 gives "a5".
		hexDigits[0] = Character.forDigit((num >>> 4) & 0xF, 16);
		hexDigits[1] = Character.forDigit((num & 0xF), 16);
		return new String(hexDigits);
	}

	/**
	 * Two lowercase digits per byte; an empty array gives EMPTY.
	 */
	private static String bytesToHex(byte[] byteArray) {
		String byteStr = EMPTY;
		for (int i = 0; i < byteArray.length; i++) {
			byteStr += byteToHex(byteArray[i]);
		}
		return byteStr;
	}
	
	public static String asHexString(byte[] hMac){
		StringBuffer hexString = new StringBuffer(hMac.length * 2);
		for (int i = 0; i < hMac.length; i++) {
			// Long.toString writes one digit and no leading zero below 0x10, so those bytes first
			// get the PbkdfHelper prefix.
			if ((hMac[i] & 0x000000ff) < 0x10) {
				hexString.append(PbkdfHelper.xorString(EMPTY));
			}
			hexString.append(Long.toString(hMac[i] & 0x000000ff, 16));
		}
		return hexString.toString();
	}
	
	/**
	 * Decodes blocks into the shared buffer, re-encrypts them under the secure key and returns
	 * lowercase hex. A terminator block or any exception returns null; more than 256 blocks
	 * overrun buffer and also return null.
	 */
	public String getPBKDF2DataEncryptCipherData(String encryptedData) {
		
		if (encryptedData == null || encryptedData.length() < 32 || encryptedData.length() % 32 != 0)
		{
			return null;
		}
		
		// Clearing keeps earlier bytes out of the padding of the last block.
		Arrays.fill(buffer, (byte)0x00);
		byte[] in = toByteArray(encryptedData);
		byte[] src = new byte[16];
		byte[] dest = new byte[16];
		
		int len = encryptedData.length()/32;
		
		try {
			for(int i=0, index=0; i<len; i+=1, index++) 
			{
				System.arraycopy(in, i<<4, src, 0, 16);
				
				if (Global.useModule == 0)
					engine.decrypt(noKey, src, 16, dest);
				else if (Global.useModule == 1)
					dest = CMVP_Wrapper.getInstance().decryptData(src, 16, config.payload);

				int row = dest[0]-1;
				int col = dest[1]-1;
				if (row == -1 && col == -1) return null;
				
				int code = 0;
				
				switch(row)
				{
				case 4: code = KeypadView.codesType4[col]; break;
				case 5: code = KeypadView.codesType5[col]; break;
				case 6: code = KeypadView.codesType6[col]; break;
				case 7: code = KeypadView.codesType7[col]; break;
				case 8: code = KeypadView.codesType8[col]; break;
				case 9: code = KeypadView.codesType9[col]; break;
				}
				
				buffer[index] = (byte)DEC_WORD(code);
				dest[0] = 0x00;
				dest[1] = 0x00;
			}
		} catch(Exception e) {
			return null;
		}

		// round up to a whole number of 16-byte blocks
		int nRealLen = len;
		if (nRealLen % 16 != 0)
		{
			// Example: 5 decoded bytes round to 16, 16 stays 16 and 17 becomes 32.
			nRealLen = 16 * (nRealLen / 16) + 16;
		}

		byte[] buff = new byte[nRealLen];
		// Re-keys the engine from config.payload before encrypting.
		engine.setKey(getSecureKey());

		byte[] src2 = new byte[nRealLen - 0];
		System.arraycopy(buffer, 0, src2, 0, src2.length);
		engine.encryptBlocks(noKey, buffer, nRealLen, buff);

		Arrays.fill(src2, (byte)0x00);
		Arrays.fill(buffer, (byte)0x00);

		return bytesToHex(buff);
	}
	
	/**
	 * Adds the HMAC check of getDecryptCipherDataEx before the decoding of
	 * getPBKDF2DataEncryptCipherData.
	 */
	public String getPBKDF2DataEncryptCipherDataEx(String encryptedData) {
		
		if (encryptedData == null || encryptedData.length() < 72 || encryptedData.length() % 32 != 8) {
			return null;
		}

		String hMac = encryptedData.substring(0, 40);
		encryptedData = encryptedData.substring(40, encryptedData.length());
		byte[] mac = CryptoUtils.hmac(encryptedData.toLowerCase(), config.payload, 16);

		String tmpStr = asHexString(mac);
		if(!tmpStr.equalsIgnoreCase(hMac)){
			return null;
		}
				
		Arrays.fill(buffer, (byte)0x00);
		byte[] in = toByteArray(encryptedData);
		byte[] src = new byte[16];
		byte[] dest = new byte[16];
		
		int len = encryptedData.length()/32;
		
		try {
			for(int i=0, index=0; i<len; i+=1, index++) 
			{
				System.arraycopy(in, i<<4, src, 0, 16);
				if (Global.useModule == 0)
					engine.decrypt(noKey, src, 16, dest);
				else if (Global.useModule == 1)
					dest = CMVP_Wrapper.getInstance().decryptData(src, 16, config.payload);

				int row = dest[0]-1;
				int col = dest[1]-1;
				if (row == -1 && col == -1) return null;
				
				int code = 0;
				
				switch(row)
				{
				case 4: code = KeypadView.codesType4[col]; break;
				case 5: code = KeypadView.codesType5[col]; break;
				case 6: code = KeypadView.codesType6[col]; break;
				case 7: code = KeypadView.codesType7[col]; break;
				case 8: code = KeypadView.codesType8[col]; break;
				case 9: code = KeypadView.codesType9[col]; break;
				}
				
				buffer[index] = (byte)DEC_WORD(code);
				dest[0] = 0x00;
				dest[1] = 0x00;
				
			}
		} catch(Exception e) {
			return null;
		}

		int nRealLen = len;
		if (nRealLen % 16 != 0)
		{
			nRealLen = 16 * (nRealLen / 16) + 16;
		}
		
		byte[] buff = new byte[nRealLen];
		engine.setKey(getSecureKey());

		byte[] src2 = new byte[nRealLen - 0];
		System.arraycopy(buffer, 0, src2, 0, src2.length);
		engine.encryptBlocks(noKey, buffer, nRealLen, buff);

		Arrays.fill(src2, (byte)0x00);
		Arrays.fill(buffer, (byte)0x00);
		Arrays.fill(buffer, (byte)0x00);
		return bytesToHex(buff);
	}
	
	/**
	 * Like getPBKDF2DataEncryptCipherDataEx, but a terminator ends the input instead of returning
	 * null, and only bytes decoded before it are encrypted.
	 */
	public String getPBKDF2DataEncryptCipherDataExWithPadding(String encryptedData) {
		
		if (encryptedData == null || encryptedData.length() < 72 || encryptedData.length() % 32 != 8){
			return null;
		}

		int nRealLen = 0;
		String hMac = encryptedData.substring(0, 40);
		encryptedData = encryptedData.substring(40, encryptedData.length());
		byte[] mac = CryptoUtils.hmac(encryptedData.toLowerCase(), config.payload, 16);

		String tmpStr = asHexString(mac);
		if(!tmpStr.equalsIgnoreCase(hMac)){
			return null;
		}
				
		Arrays.fill(buffer, (byte)0x00);
		byte[] in = toByteArray(encryptedData);
		byte[] src = new byte[16];
		byte[] dest = new byte[16];
		
		int len = encryptedData.length()/32;
		
		try {
			for(int i=0, index=0; i<len; i+=1, index++) 
			{
				System.arraycopy(in, i<<4, src, 0, 16);
				if (Global.useModule == 0)
					engine.decrypt(noKey, src, 16, dest);
				else if (Global.useModule == 1)
					dest = CMVP_Wrapper.getInstance().decryptData(src, 16, config.payload);

				int row = dest[0]-1;
				int col = dest[1]-1;
				
				// a block starting with two zero bytes ends the input
				if (row == -1 && col == -1)
				{
					break;
				}
				
				int code = 0;
				
				switch(row)
				{
				case 4: code = KeypadView.codesType4[col]; break;
				case 5: code = KeypadView.codesType5[col]; break;
				case 6: code = KeypadView.codesType6[col]; break;
				case 7: code = KeypadView.codesType7[col]; break;
				case 8: code = KeypadView.codesType8[col]; break;
				case 9: code = KeypadView.codesType9[col]; break;
				}
				
				buffer[index] = (byte)DEC_WORD(code);
				dest[0] = 0x00;
				dest[1] = 0x00;
				
				// Three blocks before a terminator give nRealLen 3, which rounds to 16; a
				// terminator in the first block leaves nRealLen 0, so buff is empty.
				nRealLen = index + 1;
			}
		} catch(Exception e) {
			return null;
		}

		// round up to a whole number of 16-byte blocks
		if (nRealLen % 16 != 0)
		{
			nRealLen = 16 * (nRealLen / 16) + 16;
		}

		byte[] buff = new byte[nRealLen];
		engine.setKey(getSecureKey());

		byte[] src2 = new byte[nRealLen - 0];
		System.arraycopy(buffer, 0, src2, 0, src2.length);
		engine.encryptBlocks(noKey, buffer, nRealLen, buff);

		Arrays.fill(src2, (byte)0x00);
		Arrays.fill(buffer, (byte)0x00);

		return bytesToHex(buff);
	}
	
	/**
	 * Expects 8 hex characters of key ID, read as 4 bytes of default-charset text, then 32 hex
	 * characters of key, then blocks; input shorter than 40 returns EMPTY. A wrong ID prints a
	 * message and returns EMPTY; otherwise a new cipher keyed with the embedded key decodes the
	 * rest through getDecryptCipherDataOld.
	 */
	public static String decryptSecureData(String encryptedStr) {
		if(encryptedStr == null || encryptedStr.length() < 40 ) {
			return EMPTY;
		}
		
		String plainStr = EMPTY;
		
		String keyID = EMPTY;
		byte[] t = toByteArray(encryptedStr.substring(0, 8));
		keyID = new String(t);
		if(!keyID.equalsIgnoreCase(DeviceProperty.decode(EMPTY))){
			System.out.println(PbkdfHelper.xorString(EMPTY));
			return EMPTY;
		}
		
		byte[] key = toByteArray(encryptedStr.substring(8, 40));
		
		encryptedStr = encryptedStr.substring(40, encryptedStr.length());
		
		TransKeyCipher cipher = new TransKeyCipher("SEED");
		cipher.setSecureKey(key);
		
		plainStr = cipher.getDecryptCipherDataOld(encryptedStr);
		
		return plainStr;
	}
}
