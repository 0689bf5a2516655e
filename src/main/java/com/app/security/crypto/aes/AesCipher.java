/*
 * Encrypts strings to uppercase hex and back using AES in CBC mode with PKCS5 padding. encryptHex
 * turns text into bytes with the platform default charset, encrypts with the key from getKey and
 * hex-encodes the result; decryptHex reverses each step. Both swallow every exception and return
 * null instead, so callers must treat null as failure.
 */
package com.app.security.crypto.aes;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
	public static String encryptHex(String values) {

		byte[] b1 = null;
		try {
			b1 = aesEncrypt(getKey(), values.getBytes());
		} catch (Exception e1) {
		}

		return (b1 != null) ? bytesToHex(b1) : null;
	}

	public static String decryptHex(String values) {

		String result = null;
		try {
			byte[] b2 = aesDecrypt(getKey(), hexToBytes(values));

			result = new String(b2);
		} catch (Exception e1) {
		}

		return result;
	}

	private static byte[] getKey() throws Exception {
		// placeholder key material
		return KeyProvider.decode(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
	}

	private static byte[] aesEncrypt(byte[] key, byte[] data) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Mode 1 is Cipher.ENCRYPT_MODE. The IV is a zeroed array of the block size (16 bytes for
		// AES), and aesDecrypt builds the same IV so the data can be recovered.
		cipher.init(1, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		return cipher.doFinal(data);
	}

	private static byte[] aesDecrypt(byte[] key, byte[] data) throws Exception {
		SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// Mode 2 is Cipher.DECRYPT_MODE.
		cipher.init(2, skeySpec, new IvParameterSpec(new byte[cipher.getBlockSize()]));
		return cipher.doFinal(data);
	}

	/**
	 * An odd trailing character is dropped by the integer division. Non-hex pairs throw
	 * NumberFormatException, which decryptHex turns into null.
	 */
	private static byte[] hexToBytes(String str) {
		int num = str.length() / 2;
		byte[] byteArray = new byte[num];
		for (int index = 0; index < num; index++) {
			int i = 2 * index;
			int j = Integer.valueOf(str.substring(i, i + 2), 16).intValue();
			// byteValue wraps values above 127, so "FF" parses to 255 and becomes -1.
			byteArray[index] = Integer.valueOf(j).byteValue();
		}
		return byteArray;
	}

	private static String bytesToHex(byte[] b) {
		if (b == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(2 * b.length);
		for (int n = 0; n < b.length; n++) {
			appendHexByte(buffer, b[n]);
		}
		return buffer.toString();
	}

	private static void appendHexByte(StringBuffer buffer, byte aByte) {
		String digits = "0123456789ABCDEF";
		// The shift sign-extends negative bytes, so the mask is needed: -1 (0xFF) >> 4 is -1, and
		// & 0xF gives 15, which is 'F'.
		buffer.append(digits.charAt((aByte >> 4) & 0xF));
		buffer.append(digits.charAt(aByte & 0xF));
	}
}
