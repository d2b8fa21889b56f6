/*
 * Turns a UUID into a single-quoted JavaScript literal, or unquoted null when absent.
 */
package com.melrivex.common.basic.util;

import java.util.UUID;

public class JspUtil {

    public static String toJs(UUID uuid) {
        return (uuid == null ? "null" : "'" + uuid.toString() + "'");
    }
}
