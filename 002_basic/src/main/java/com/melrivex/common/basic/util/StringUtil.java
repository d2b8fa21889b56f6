package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class StringUtil {
    private StringUtil() {
    }

    /**
     * True for null and for a text of no characters; any other object is not empty.
     */
    public static boolean isEmpty(Object s) {
        return s == null || (s instanceof CharSequence && ((CharSequence) s).length() == 0);
    }

    /**
     * With nullText null, a null item comes out as "null", as StringBuilder appends a null String
     * that way.
     */
    public static String join(Object[] items, String separator) {
        return join(items, separator, null);
    }

    /**
     * Joins the items' texts; a null item is written as nullText.
     */
    public static String join(Object[] items, String separator, String nullText) {
        return (items == null) ? "" : join(Arrays.asList(items), separator, nullText);
    }

    public static String join(Collection<?> items, String separator, String nullText) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            boolean first = true;
            for (Object item : items) {
                // The separator goes before every item but the first, so one item gives no
                // separator and a null or empty collection gives "".
                sb.append(first ? "" : separator).append(item == null ? nullText : item.toString());
                first = false;
            }
        }
        return sb.toString();
    }

    /**
     * The text repeated count times, separated by commas: join("?", 3) gives "?,?,?".
     */
    public static String join(String s, int count) {
        // A count of zero or less gives "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(i == 0 ? "" : ",").append(s);
        }
        return sb.toString();
    }

    /**
     * Fills ${0}, ${1}... with the parameters; a null parameter is written as "null".
     */
    public static String formatByIndex(String template, Object... parameters) {
        if (template == null || parameters == null) {
            return template;
        }
        String s = template;
        for (int i = 0; i < parameters.length; i++) {
            // Replacement runs in index order, so a parameter's text holding a later marker is
            // filled again: formatByIndex("${0}", "${1}", "x") gives "x".
            s = s.replace("${" + i + "}", String.valueOf(parameters[i]));
        }
        return s;
    }

    /**
     * Fills each ${key} with the map's value; keys the map does not hold stay as they are.
     */
    public static String formatByKey(String template, Map<String, ?> values) {
        if (template == null || values == null) {
            return template;
        }
        String s = template;
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            // Order of replacement follows the map's iteration, which matters when a value holds
            // another ${key}. A null value is written as "null".
            s = s.replace("${" + entry.getKey() + "}", String.valueOf(entry.getValue()));
        }
        return s;
    }

    public static String replace(String s, String target, String replacement) {
        // Only s may be null; a null target or replacement throws, as String.replace does.
        return (s == null) ? null : s.replace(target, replacement);
    }

    /**
     * Splits at each occurrence of the splitter (taken literally, not as a pattern); empty parts
     * are kept.
     */
    public static String[] split(String s, String splitter) {
        if (s == null) {
            throw new SystemException(BasicExceptionCode.STRING_SPLIT_TARGET_CANNOT_BE_NULL);
        }
        // An empty splitter is found at every index without moving start, so the loop below would
        // never end.
        if (isEmpty(splitter)) {
            throw new SystemException(BasicExceptionCode.STRING_SPLITTER_CANNOT_BE_EMPTY);
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        // Each search starts past the last splitter: "a,,b" with "," gives "a", "", "b".
        for (int index; (index = s.indexOf(splitter, start)) >= 0; start = index + splitter.length()) {
            parts.add(s.substring(start, index));
        }
        // The part after the last splitter is always added, so "a," gives "a" and "", and a text
        // without the splitter gives itself.
        parts.add(s.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    /**
     * Removes the given characters from both ends; null characters are ignored.
     */
    public static String trim(String s, Character... chars) {
        return ltrim(rtrim(s, chars), chars);
    }

    private static String ltrim(String s, Character... chars) {
        if (s == null) {
            return null;
        }
        int start = 0;
        while (start < s.length() && contains(chars, s.charAt(start))) {
            start++;
        }
        return s.substring(start);
    }

    /**
     * Removes the given characters from the end; null characters are ignored.
     */
    public static String rtrim(String s, Character... chars) {
        if (s == null) {
            return null;
        }
        int end = s.length();
        while (end > 0 && contains(chars, s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    private static boolean contains(Character[] chars, char c) {
        for (Character item : chars) {
            // item == c unboxes item, hence the null check before it.
            if (item != null && item == c) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text cut to at most maxLength characters.
     */
    public static String trunc(String s, int maxLength) {
        // A negative maxLength throws from substring unless s is null.
        return (s == null || s.length() <= maxLength) ? s : s.substring(0, maxLength);
    }

    /**
     * The first value that is not null.
     */
    @SafeVarargs
    public static <T> T coalesce(T... values) {
        // No arguments gives null; the rest after the first non-null is never looked at.
        for (T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The first text that is neither null nor empty, else null.
     */
    public static String firstNonEmpty(String... values) {
        for (String value : values) {
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Doubles single quotes, so the text can stand inside an SQL string literal.
     */
    public static String escapeSql(String s) {
        // Only quotes change: "O'Brien" becomes "O''Brien"; every other character passes
        // unchanged.
        return (s == null) ? null : s.replace("'", "''");
    }
}
