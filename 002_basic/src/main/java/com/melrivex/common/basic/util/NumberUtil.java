/*
 * Turns a byte array into lower-case hexadecimal text, two characters per byte, by looking each
 * half-byte up in a table of sixteen digits.
 */
package com.melrivex.common.basic.util;

public class NumberUtil {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private NumberUtil() {
    }

    /**
     * Two lower-case hex digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0x0F after the shift drops the sign bits a negative byte carries into the int,
            // so -1 gives index 15 here, not a negative index.
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }
}
