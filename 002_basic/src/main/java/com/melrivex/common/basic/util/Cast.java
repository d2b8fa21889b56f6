/*
 * Converts loosely typed values to UUID, Date, SQL date and timestamp, boolean and numbers. Each
 * method tests the value's runtime type in turn and takes the first branch that matches. toNumber
 * serves the three numeric methods, and toDate serves the two SQL date methods.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Casts values of the usual types to one another; a value that can't be cast gives
 * CAST_VALUE_ERROR, a type that can't be cast CAST_TYPE_ERROR.
 */
public class Cast {
    /**
     * toDate accepts a pattern only when it consumes the whole text, so a shorter pattern cannot
     * take a prefix. For example, a text with hours and minutes but no seconds fails every seconds
     * pattern and then matches "yyyy-MM-dd HH:mm".
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Cast() {
    }

    /**
     * Dates are written as "yyyy-MM-dd HH:mm:ss"; other values by their toString.
     */
    public static String toString(Object value) {
        if (value == null) {
            return null;
        }
        return (value instanceof Date) ? FormatUtil.formatDateTime((Date) value) : value.toString();
    }

    public static UUID toUuid(Object value) {
        // Null and UUID values pass through unchanged.
        if (value == null || value instanceof UUID) {
            return (UUID) value;
        }
        if (value instanceof byte[]) {
            return UuidUtil.fromBytes((byte[]) value);
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            // A 32-character text without dashes is regrouped 8-4-4-4-12 before parsing, so the
            // dashless and dashed forms give the same UUID.
            if (s.length() == 32) {
                s = s.substring(0, 8) + "-" + s.substring(8, 12) + "-" + s.substring(12, 16) + "-" + s.substring(16, 20) + "-" + s.substring(20);
            }
            try {
                return UUID.fromString(s);
            } catch (IllegalArgumentException e) {
                // The error reports the value as given, before trimming.
                throw new SystemException(BasicExceptionCode.CAST_VALUE_ERROR, e, value, "UUID");
            }
        }
        throw new SystemException(BasicExceptionCode.CAST_TYPE_ERROR, value.getClass().getName(), "UUID");
    }

    /**
     * Numbers are milliseconds since 1970; texts are read as ISO or "yyyy-MM-dd[ HH:mm[:ss[.SSS]]]".
     */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            for (String format : DATE_FORMATS) {
                // A new SimpleDateFormat for each attempt, since one instance is not safe to share
                // across threads.
                SimpleDateFormat dateFormat = new SimpleDateFormat(format);
                // Not lenient, so out-of-range fields such as month 13 are refused instead of
                // rolled into the next year.
                dateFormat.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                // With a ParsePosition, parse returns null on failure instead of throwing, and the
                // index shows how far it read.
                Date date = dateFormat.parse(s, position);
                if (date != null && position.getIndex() == s.length()) {
                    return date;
                }
            }
            throw new SystemException(BasicExceptionCode.CAST_VALUE_ERROR, value, "Date");
        }
        throw new SystemException(BasicExceptionCode.CAST_TYPE_ERROR, value.getClass().getName(), "Date");
    }

    public static java.sql.Date toSqlDate(Object value) {
        Date date = toDate(value);
        return (date == null) ? null : new java.sql.Date(date.getTime());
    }

    public static Timestamp toTimestamp(Object value) {
        Date date = toDate(value);
        // A Timestamp is returned as it is, which keeps its nanoseconds; any other Date is copied
        // by its milliseconds.
        return (date == null || date instanceof Timestamp) ? (Timestamp) date : new Timestamp(date.getTime());
    }

    /**
     * Texts "true"/"false", "1"/"0", "yes"/"no", "y"/"n" in any case; numbers are true when not 0.
     */
    public static boolean toBoolean(Object value) {
        // Null matches no branch and ends in CAST_TYPE_ERROR with type "null".
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Compared as a double, so 0.5 is true.
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim().toLowerCase();
            if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("y")) {
                return true;
            }
            if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("n")) {
                return false;
            }
            throw new SystemException(BasicExceptionCode.CAST_VALUE_ERROR, value, "boolean");
        }
        throw new SystemException(BasicExceptionCode.CAST_TYPE_ERROR, typeName(value), "boolean");
    }

    public static int toInt(Object value) {
        // The long from toNumber is narrowed with intValue: the text "4294967297" parses as a long
        // and becomes 1.
        return toNumber(value, "int", true).intValue();
    }

    public static long toLong(Object value) {
        return toNumber(value, "long", true).longValue();
    }

    public static double toDouble(Object value) {
        return toNumber(value, "double", false).doubleValue();
    }

    /**
     * Integer types refuse texts with a fraction.
     */
    private static Number toNumber(Object value, String type, boolean integral) {
        if (value instanceof Number) {
            // Numbers come back unchanged, so a Double 3.7 passed to toInt is truncated to 3 by
            // intValue; only texts are refused for a fraction.
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            try {
                return integral ? (Number) Long.parseLong(s) : (Number) Double.parseDouble(s);
            } catch (NumberFormatException e) {
                throw new SystemException(BasicExceptionCode.CAST_VALUE_ERROR, e, value, type);
            }
        }
        throw new SystemException(BasicExceptionCode.CAST_TYPE_ERROR, typeName(value), type);
    }

    private static String typeName(Object value) {
        // Safe with null, because toBoolean and toNumber reach this with a null value.
        return (value == null) ? "null" : value.getClass().getName();
    }
}
