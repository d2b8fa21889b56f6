/*
 * Encodes bytes as text with two characters per byte, one for each 4-bit half, using the letters
 * 'a' to 'p' for values 0 to 15 instead of hex digits. decode reverses this pair by pair, and the
 * String variants wrap it with UTF-8 conversion. Empty input gives an empty string or array.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.exception.ExceptionUtil;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Base16工具类
 */
public class Base16Util {
	/**
	 * UTF-8编码并进行Base16编码
	 */
	public static String encode(String s) {
		try {
			// The charset name forces the checked UnsupportedEncodingException, which is rethrown
			// through ExceptionUtil.
			return encode(s.getBytes("utf-8"));
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}
	
	/**
	 * Base16编码
	 */
	public static String encode(byte[] bytes) {
		int n = bytes.length;
		StringBuilder sb = new StringBuilder(2 * n);
		for (int i = 0; i < n; i++) {
			byte b = bytes[i];
			// Masking with 0xf drops the sign bits that >> copies in for negative bytes: 0x1F
			// gives "bp" and -1 gives "pp".
			sb.append((char) ('a' + ((b >> 4) & 0xf)));
			sb.append((char) ('a' + (b & 0xf)));
		}
		return sb.toString();
	}

	/**
	 * Base16解码
	 */
	public static byte[] decode(String s) {
		int n = s.length();
		// An odd length throws, because every byte needs exactly two characters.
		if (n % 2 != 0) {
			throw new IllegalArgumentException("Invalid string length for Base16Util.decode()");
		}
		byte[] bytes = new byte[n / 2];
		for (int i = n / 2 - 1; i >= 0; i--) {
			char c1 = s.charAt(i * 2);
			char c2 = s.charAt(i * 2 + 1);
			// Subtraction binds tighter than <<, so each character is turned back into a 0 to 15
			// value before shifting; only the letters 'a' to 'p' round-trip.
			bytes[i] = (byte) ((c1 - 'a' << 4) | (c2 - 'a'));
		}
		return bytes;
	}
	
	/**
	 * Base16解码后按照UTF-8转换为字符串
	 */
	public static String decodeToString(String s) {
		byte[] bytes = decode(s);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// TEST
	public static void main(String[] args) {
		// Round-trips a UUID's bytes through the encoding and prints the encoded length, twice the
		// byte count, then encodes and decodes mixed non-ASCII text and the empty string.
		UUID uuid = UuidUtil.randomUuid();
		byte[] bytes = UuidUtil.toBytes(uuid);
		String enc = Base16Util.encode(bytes);
		byte[] dec = Base16Util.decode(enc);
		System.out.println(uuid);
		System.out.println(enc);
		System.out.println(enc.length());
		System.out.println(UuidUtil.fromBytes(dec));
		System.out.println(Base16Util.encode("测试test"));
		System.out.println(Base16Util.encode(""));
		System.out.println(Base16Util.decodeToString(Base16Util.encode("测试test")));
	}
}
