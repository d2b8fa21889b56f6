package com.melrivex.common.basic.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Utility to format objects into strings
 */
public class FormatUtil {

    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final DateFormat DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat NO_SECOND_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private static final DecimalFormat FILESIZE_FORMAT = new DecimalFormat("0.00");
    private static final char[] FILESIZE_UNITS = new char[] {'B', 'K', 'M', 'G', 'T', 'P', 'E'};

    /**
     * Digits with at most one dot, so "1.2.3" is not a number.
     */
    private final static Pattern NUMBER_PATTERN = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    /**
     * Format a date to string by default format "yyyy-MM-dd"
     *
     * @param date the date to be formatted
     * @return formatted string
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        // SimpleDateFormat is not thread-safe, so each shared instance is used under a lock.
        synchronized (DATE_FORMAT) {
            return DATE_FORMAT.format(date);
        }
    }

    /**
     * Format a date to date-time string by default format "yyyy-MM-dd HH:mm:ss"
     *
     * @param date the date to be formatted
     * @return formatted string
     */
    public static synchronized String formatDateTime(Date date) {
        if (date == null) {
            return null;
        }
        // DATETIME_FORMAT is guarded by the DATE_FORMAT lock here, as in the overload below.
        synchronized (DATE_FORMAT) {
            return DATETIME_FORMAT.format(date);
        }
    }
    
    /**
     * Format a date to date-time string by format "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd HH:mm"
     *
     * @param date the date to be formatted
     * @param hasSecond whether the second field is included
     * @return formatted string
     */
    public static synchronized String formatDateTime(Date date, boolean hasSecond) {
        if (date == null) {
            return null;
        }
        if (hasSecond) {
            synchronized (DATE_FORMAT) {
                return DATETIME_FORMAT.format(date);
            }
        } else {
            synchronized (NO_SECOND_FORMAT) {
                return NO_SECOND_FORMAT.format(date);
            }
        }
    }

    /**
     * Format a date to date string by given format
     *
     * @param date   the date to be formatted
     * @param format date format to be used
     * @return formatted date string
     */
    public static String formatDate(Date date, String format) {
        // A new formatter per call needs no locking.
        return (date == null ? null : new SimpleDateFormat(format).format(date));
    }

    /**
     * Format a number by given format
     *
     * @param number Integer, Float, Double, etc
     * @param format number format to be used
     * @return formatted number string
     */
    public static String formatNumber(Object number, String format) {
        return (number == null ? null : new DecimalFormat(format).format(number));
    }

    /**
     * Whether a string is a number format
     *
     * @param text the string
     * @return whether the string is a number format
     */
    public static boolean isNumberFormat(String text) {
        // A lone dot is not a number; null text throws.
        return !".".equals(text) && NUMBER_PATTERN.matcher(text).matches();
    }

    /**
     * Format file size into human readable string
     *
     * @param size size in byte unit
     * @return formatted string
     */
    public static String formatFileSize(long size) {
        // The unit is picked by decimal digit groups but the value is divided by powers of 1024,
        // e.g. 1500 gives unit K and 1500/1024 = 1.46, so "1.46K"; 1000 gives "0.97K".
        int unitIndex = size == 0 ? 0 : (int) Math.floor(Math.log10(size) / 3);
        double base = Math.pow(1024, unitIndex);
        String s;
        synchronized (FILESIZE_FORMAT) {
            // Only the first four characters of the "0.00" pattern are kept, so 123.45 becomes
            // "123." and then loses the dot; the input here always has at least four characters.
            s = FILESIZE_FORMAT.format(size / base).substring(0, 4);
        }
        // Trailing zeros are dropped only after a dot, and a bare trailing dot is dropped, so
        // "1.00" becomes "1" while "100" stays.
        while (s.endsWith(".") || (s.indexOf(".") != -1 && s.endsWith("0"))) {
            s = s.substring(0, s.length() - 1);
        }
        // A negative size gives NaN from log10 and a failing index; sizes are expected to be zero
        // or positive.
        return s + FILESIZE_UNITS[unitIndex];
    }
}
