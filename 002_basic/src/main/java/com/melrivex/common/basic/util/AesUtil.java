/*
 * Encrypts and decrypts bytes or UTF-8 text with AES in CBC mode with PKCS5 padding, and makes
 * 128-bit keys either at random or from a seed. encrypt and dec build the same key spec, IV and
 * transformation, so output from encrypt under a key decrypts with the same key. Checked
 * cryptographic failures are rethrown as SystemException with the UNEXPECTED code.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.exception.SystemException;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密工具类
 */
public class AesUtil {
	public static byte[] encrypt(byte[] key, String s) {
		try {
			// Text is encoded as UTF-8, matching the decoding in decryptToString.
			return encrypt(key, s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}

	public static byte[] encrypt(byte[] key, byte[] src) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			// The IV is the same for every call, and dec uses the same one, so no IV is stored
			// with the ciphertext.
			IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, spec, iv);
			return cipher.doFinal(src);
		} catch (Exception e) {
			// A key whose length AES rejects fails at cipher.init and arrives here as a
			// SystemException.
			throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
		}
	}

	public static byte[] decrypt(byte[] key, byte[] src) {
		return dec(key, src);
	}

	public static String decryptToString(byte[] key, byte[] src) {
		try {
			// A wrong key or altered data usually fails on padding inside doFinal and surfaces
			// from dec as a SystemException before any string is built.
			return new String(dec(key, src), "UTF-8");
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}

	private static byte[] dec(byte[] key, byte[] src) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key, "AES");
			IvParameterSpec iv = new IvParameterSpec("0102030405060708".getBytes());
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, spec, iv);
			return cipher.doFinal(src);
		} catch (Exception e) {
			throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
		}
	}

	public static byte[] randomKey() {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			// Each call yields a fresh random 16-byte key.
			keygen.init(128);
			return keygen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
		}
	}

	public static byte[] toKey(String s) {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			// Seed bytes come from the platform default charset, unlike the UTF-8 used for text in
			// encrypt.
			keygen.init(128, seeded(s.getBytes()));
			return keygen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
		}
	}

	public static byte[] toKey(byte[] bytes) {
		try {
			KeyGenerator keygen = KeyGenerator.getInstance("AES");
			keygen.init(128, seeded(bytes));
			return keygen.generateKey().getEncoded();
		} catch (NoSuchAlgorithmException e) {
			throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
		}
	}

	private static SecureRandom seeded(byte[] seed) throws NoSuchAlgorithmException {
		// The seed is set before any output is drawn, so key generation is driven by that seed;
		// whether equal seeds give equal keys depends on the provider's SHA1PRNG.
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		random.setSeed(seed);
		return random;
	}

}
