/*
 * Gives -1, 0 or 1 from the number's double value; NaN gives 1.
 */
package com.melrivex.common.basic.util;

public class MathUtil {

    public static int sign(Number value) {
        double doubleValue = value.doubleValue();
        return doubleValue == 0.0 ? 0 : doubleValue < 0.0 ? -1 : 1;
    }
}
