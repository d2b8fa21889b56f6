/*
 * Tells whether the JVM runs on Windows from the os.name property, ignoring case; an unset
 * property counts as not Windows.
 */
package com.melrivex.common.basic.util;

public class SystemUtil {
    private SystemUtil() {
    }

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
