/*
 * Thin wrappers over java.util.Base64's basic encoder and decoder. The String overloads fix the
 * charset to UTF-8 in both directions, so encode and decodeToString agree on the same text.
 */
package com.melrivex.common.basic.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Util {
    private Base64Util() {
    }

    public static String encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Encodes the text's UTF-8 bytes.
     */
    public static String encode(String s) {
        return encode(s.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }

    /**
     * Decodes to bytes and reads them as UTF-8.
     */
    public static String decodeToString(String s) {
        return new String(decode(s), StandardCharsets.UTF_8);
    }
}
