/*
 * Reads, builds and converts org.json values with uniform error reporting. Each typed getter
 * checks presence first, then converts, and turns library JSONExceptions into SystemException
 * codes for a missing property, a bad type (carrying the offending value's text) or an
 * out-of-range array index. Most getters come in two forms: a required one that throws when the
 * key is absent, and one that returns a default instead; both usually route through one worker per
 * type. Array helpers convert either leniently through the library's opt methods or strictly
 * through Cast, failing on the first bad element. Further helpers assemble, copy, merge, flatten,
 * sort and serialise JSON, including conversion to a dom4j XML document.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.exception.SystemException;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helpers with no fields, so each call works only on the objects passed in, and
 * mutating helpers change those objects in place.
 */
public class JsonUtil {

    /**
     * Checks the index itself so an out-of-range index reports JSON_ARRAY_INDEX_OUTOFBOUND with
     * that index instead of a generic error; a JSON null element comes back as the library's null
     * sentinel, not Java null.
     */
    public static Object get(JSONArray json, int i) {
        if (i < 0 || i >= json.length()) {
            throw new SystemException(BasicExceptionCode.JSON_ARRAY_INDEX_OUTOFBOUND, i);
        }
        try {
            return json.get(i);
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.UNEXPECTED, ex);
        }
    }

    /**
     * Required form: a missing key throws, so the default false passed along is never returned.
     */
    public static boolean getBoolean(JSONObject json, String name) {
        return getBoolean(json, name, true, false);
    }

    /**
     * Optional form: an absent key yields defaultValue, but a present value of the wrong type
     * still throws.
     */
    public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
        return getBoolean(json, name, false, defaultValue);
    }

    /**
     * Worker for every boolean getter. Presence is tested before conversion so a missing key is
     * told apart from a badly typed one. The library accepts a boolean or the strings true/false
     * in any case; anything else, such as 1 or "yes", becomes JSON_OBJECT_PROPERTY_TYPE_CAST with
     * the value's text and the expected type name.
     */
    public static boolean getBoolean(JSONObject json, String name, boolean required, boolean defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        try {
            return json.getBoolean(name);
        } catch (JSONException ex) {
            // The message receives the value's text, e.g. "yes", not its Java class.
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "boolean");
        }
    }

    /**
     * The index and element checks of getJsonObject run first, so a bad index or a non-object
     * element fails before the property is looked up.
     */
    public static boolean getBoolean(JSONArray json, int i, String name) {
        return getBoolean(getJsonObject(json, i), name);
    }

    public static boolean getBoolean(JSONArray json, int i, String name, boolean defaultValue) {
        return getBoolean(getJsonObject(json, i), name, defaultValue);
    }

    public static boolean[] getBooleanArray(JSONObject json, String name) {
        return getBooleanArray(json, name, true);
    }

    /**
     * Lenient conversion: when required is false and the key is absent the result is null, not an
     * empty array. Elements are read with optBoolean, so one that is neither a boolean nor a
     * true/false string becomes false instead of failing; toBooleanArray is the strict
     * alternative.
     */
    public static boolean[] getBooleanArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        boolean[] array = new boolean[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            array[i] = jsonArray.optBoolean(i);
        }
        return array;
    }

    /**
     * Strict conversion: each element goes through Cast.toBoolean, and any Throwable from reading
     * or converting stops the loop with JSON_ARRAY_ELEMENT_TYPE_CAST naming the first failing
     * index. An empty array gives an empty result.
     */
    public static boolean[] toBooleanArray(JSONArray json) {
        boolean[] values = new boolean[json.length()];
        for (int i = 0; i < values.length; i++) {
            try {
                Object item = json.get(i);
                values[i] = Cast.toBoolean(item);
            } catch (Throwable ex) {
                String actualType = getStringValue(json, i);
                throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "boolean");
            }
        }
        return values;
    }

    /**
     * Required form; the 0 passed along is never returned because a missing key throws.
     */
    public static int getInt(JSONObject json, String name) {
        return getInt(json, name, true, 0);
    }

    public static int getInt(JSONObject json, String name, int defaultValue) {
        return getInt(json, name, false, defaultValue);
    }

    /**
     * Same presence-then-convert sequence as the boolean worker; the library converts a number or
     * numeric string, and text such as "abc" is reported as a type-cast error to int.
     */
    private static int getInt(JSONObject json, String name, boolean required, int defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        try {
            return json.getInt(name);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "int");
        }
    }

    public static int getInt(JSONArray json, int i, String name) {
        return getInt(getJsonObject(json, i), name);
    }

    public static int getInt(JSONArray json, int i, String name, int defaultValue) {
        return getInt(getJsonObject(json, i), name, defaultValue);
    }

    public static int[] getIntArray(JSONObject json, String name) {
        return getIntArray(json, name, true);
    }

    /**
     * Non-numeric elements such as "abc" or a JSON null become 0 through optInt, so a 0 in the
     * result may also mean an unconvertible element; toIntArray fails on such elements instead.
     */
    public static int[] getIntArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        int[] array = new int[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            array[i] = jsonArray.optInt(i);
        }
        return array;
    }

    /**
     * Strict counterpart to getIntArray; conversion follows Cast.toInt, and the first failure is
     * reported with its index and value text.
     */
    public static int[] toIntArray(JSONArray json) {
        int[] values = new int[json.length()];
        for (int i = 0; i < values.length; i++) {
            try {
                Object item = json.get(i);
                values[i] = Cast.toInt(item);
            } catch (Throwable ex) {
                String actualType = getStringValue(json, i);
                throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "int");
            }
        }
        return values;
    }

    public static long getLong(JSONObject json, String name) {
        return getLong(json, name, true, 0);
    }

    public static long getLong(JSONObject json, String name, long defaultValue) {
        return getLong(json, name, false, defaultValue);
    }

    /**
     * Same structure as the int worker, using the library's long conversion.
     */
    private static long getLong(JSONObject json, String name, boolean required, long defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        try {
            return json.getLong(name);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "long");
        }
    }

    public static long getLong(JSONArray json, int i, String name) {
        return getLong(getJsonObject(json, i), name);
    }

    public static long getLong(JSONArray json, int i, String name, long defaultValue) {
        return getLong(getJsonObject(json, i), name, defaultValue);
    }

    public static long[] getLongArray(JSONObject json, String name) {
        return getLongArray(json, name, true);
    }

    /**
     * Unconvertible elements become 0L via optLong, as in getIntArray.
     */
    public static long[] getLongArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        long[] array = new long[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            array[i] = jsonArray.optLong(i);
        }
        return array;
    }

    /**
     * Strict counterpart to getLongArray, failing on the first element Cast.toLong rejects.
     */
    public static long[] toLongArray(JSONArray json) {
        long[] values = new long[json.length()];
        for (int i = 0; i < values.length; i++) {
            try {
                Object item = json.get(i);
                values[i] = Cast.toLong(item);
            } catch (Throwable ex) {
                String actualType = getStringValue(json, i);
                throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "long");
            }
        }
        return values;
    }

    public static double getDouble(JSONObject json, String name) {
        return getDouble(json, name, true, 0);
    }

    public static double getDouble(JSONObject json, String name, double defaultValue) {
        return getDouble(json, name, false, defaultValue);
    }

    /**
     * Same structure as the int worker, using the library's double conversion.
     */
    private static double getDouble(JSONObject json, String name, boolean required, double defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        try {
            return json.getDouble(name);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "double");
        }
    }

    public static double getDouble(JSONArray json, int i, String name) {
        return getDouble(getJsonObject(json, i), name);
    }

    public static double getDouble(JSONArray json, int i, String name, double defaultValue) {
        return getDouble(getJsonObject(json, i), name, defaultValue);
    }

    public static double[] getDoubleArray(JSONObject json, String name) {
        return getDoubleArray(json, name, true);
    }

    /**
     * Unconvertible elements become NaN rather than 0 because optDouble defaults to NaN, so
     * Double.isNaN is the check when that matters.
     */
    public static double[] getDoubleArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        double[] array = new double[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            array[i] = jsonArray.optDouble(i);
        }
        return array;
    }

    public static double[] toDoubleArray(JSONArray json) {
        double[] values = new double[json.length()];
        for (int i = 0; i < values.length; i++) {
            try {
                Object item = json.get(i);
                values[i] = Cast.toDouble(item);
            } catch (Throwable ex) {
                String actualType = getStringValue(json, i);
                throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "double");
            }
        }
        return values;
    }

    /**
     * Required form: a missing key throws, but a present JSON null still returns null.
     */
    public static String getString(JSONObject json, String name) {
        return getString(json, name, true, null);
    }

    public static String getString(JSONObject json, String name, String defaultValue) {
        return getString(json, name, false, defaultValue);
    }

    /**
     * Unlike the numeric workers, this never throws for a wrong type: optString turns any present
     * value into text, e.g. 42 becomes "42" and a nested object its JSON text. isNull is tested
     * first so a JSON null yields Java null instead of the library's text for it.
     */
    private static String getString(JSONObject json, String name, boolean required, String defaultValue) {
        if (json.has(name)) {
            return json.isNull(name) ? null : json.optString(name);
        } else if (required) {
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
        } else {
            return defaultValue;
        }
    }

    public static String getString(JSONArray json, int i, String name) {
        return getString(getJsonObject(json, i), name);
    }

    public static String getString(JSONArray json, int i, String name, String defaultValue) {
        return getString(getJsonObject(json, i), name, defaultValue);
    }

    public static String selectString(JSONObject json, String path) {
        return selectString(json, path, true, null);
    }

    public static String selectString(JSONObject json, String path, String defaultValue) {
        return selectString(json, path, false, defaultValue);
    }

    /**
     * Walks a dot-separated path, where each segment but the last must name a nested object, else
     * the whole path is reported missing or the default returned. For {"a":{"b":{"c":5}}} and path
     * "a.b.c" the loop descends into a, then b, and returns "5". An intermediate segment holding a
     * number or JSON null counts as missing, not as a type error. The last segment follows the
     * same rules as getString.
     */
    private static String selectString(JSONObject json, String path, boolean required, String defaultValue) {
        String[] segments = StringUtil.split(path, ".");
        for (int i = 0; i < segments.length - 1; i++) {
            String segment = segments[i];
            if (!json.has(segment) || !(json.opt(segment) instanceof JSONObject)) {
                if (required) {
                    throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, path);
                } else {
                    return defaultValue;
                }
            }
            // The instanceof check above guarantees this yields an object, so json is never null
            // here.
            json = json.optJSONObject(segment);
        }
        String name = segments[segments.length - 1];
        if (json.has(name)) {
            return json.isNull(name) ? null : json.optString(name);
        } else if (required) {
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, path);
        } else {
            return defaultValue;
        }
    }

    public static String[] getStringArray(JSONObject json, String name) {
        return getStringArray(json, name, true);
    }

    /**
     * JSON null elements stay null; other non-string elements are converted to their text by
     * optString, so no element fails.
     */
    public static String[] getStringArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        String[] array = new String[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            array[i] = jsonArray.isNull(i) ? null : jsonArray.optString(i);
        }
        return array;
    }

    /**
     * Same element handling as getStringArray, applied to an array already in hand.
     */
    public static String[] toStringArray(JSONArray json) {
        String[] values = new String[json.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = json.isNull(i) ? null : json.optString(i);
        }
        return values;
    }

    public static UUID getUuid(JSONObject json, String name) {
        return getUuid(json, name, true, null);
    }

    public static UUID getUuid(JSONObject json, String name, UUID defaultValue) {
        return getUuid(json, name, false, defaultValue);
    }

    /**
     * A present JSON null returns null even for the required form. The value is read as text
     * first, so a number reaches Cast.toUuid as its digits; whatever that throws is wrapped, with
     * the cause kept, as a type-cast error to UUID.
     */
    private static UUID getUuid(JSONObject json, String name, boolean required, UUID defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        if (json.isNull(name)) {
            return null;
        }
        try {
            return Cast.toUuid(json.optString(name));
        } catch (Throwable ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, ex, name, actualType, "UUID");
        }
    }

    public static UUID getUuid(JSONArray json, int i, String name) {
        return getUuid(getJsonObject(json, i), name);
    }

    public static UUID getUuid(JSONArray json, int i, String name, UUID defaultValue) {
        return getUuid(getJsonObject(json, i), name, defaultValue);
    }

    public static UUID[] getUuidArray(JSONObject json, String name) {
        return getUuidArray(json, name, true);
    }

    /**
     * Unlike toUuidArray, a failure from Cast.toUuid here is not wrapped and reaches the caller as
     * thrown; JSON null elements are passed to it as Java null.
     */
    public static UUID[] getUuidArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        UUID[] array = new UUID[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            String uuidStr = jsonArray.isNull(i) ? null : jsonArray.optString(i);
            array[i] = Cast.toUuid(uuidStr);
        }
        return array;
    }

    /**
     * Passes each raw element, not its text, to Cast.toUuid, so a JSON null element arrives as the
     * library's null sentinel; any failure becomes JSON_ARRAY_ELEMENT_TYPE_CAST with the index.
     */
    public static UUID[] toUuidArray(JSONArray json) {
        UUID[] values = new UUID[json.length()];
        for (int i = 0; i < values.length; i++) {
            try {
                Object item = json.get(i);
                values[i] = Cast.toUuid(item);
            } catch (Throwable ex) {
                String actualType = getStringValue(json, i);
                throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "UUID");
            }
        }
        return values;
    }

    public static Date getDate(JSONObject json, String name) {
        return getDate(json, name, true, null);
    }

    public static Date getDate(JSONObject json, String name, Date defaultValue) {
        return getDate(json, name, false, defaultValue);
    }

    /**
     * A present JSON null gives null. Otherwise the value must be readable as a string and
     * parseable by Cast.toDate; any Exception from either step is rethrown as a type-cast error to
     * Date with the original as cause.
     */
    private static Date getDate(JSONObject json, String name, boolean required, Date defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        try {
            return json.isNull(name) ? null : Cast.toDate(json.getString(name));
        } catch (Exception ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, ex, name, actualType, "Date");
        }
    }

    public static Date getDate(JSONArray json, int i, String name) {
        return getDate(getJsonObject(json, i), name);
    }

    public static Date getDate(JSONArray json, int i, String name, Date defaultValue) {
        return getDate(getJsonObject(json, i), name, defaultValue);
    }

    /**
     * Returns the raw stored value, cast to whatever T the caller assigns it to. The cast is
     * unchecked, so a wrong T fails with ClassCastException at the caller, not here.
     */
    public static <T> T get(JSONObject json, String name) {
        return get(json, name, true, null);
    }

    public static <T> T get(JSONObject json, String name, T defaultValue) {
        return get(json, name, false, defaultValue);
    }

    /**
     * A JSON null maps to Java null after the presence check, so callers cannot tell it from a
     * null default.
     */
    private static <T> T get(JSONObject json, String name, boolean required, T defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        if (json.isNull(name)) {
            return null;
        }
        return (T) json.opt(name);
    }

    /**
     * Required form of the object builder; type must provide a constructor taking one JSONObject.
     */
    public static <T> T getObject(JSONObject json, String name, Class<T> type) {
        return getObject(json, name, true, null, type);
    }

    public static <T> T getObject(JSONObject json, String name, T defaultValue, Class<T> type) {
        return getObject(json, name, false, defaultValue, type);
    }

    /**
     * Builds an instance of type from a nested object by looking up its constructor that takes one
     * JSONObject. A present JSON null yields null. Only a JSONException from reading the nested
     * object becomes a type-cast error; failures from the constructor lookup or invocation
     * propagate as ReflectUtil throws them.
     */
    private static <T> T getObject(JSONObject json, String name, boolean required, T defaultValue, Class<T> type) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        if (json.isNull(name)) {
            return null;
        }
        try {
            Constructor<T> constructor = ReflectUtil.getConstructor(type, JSONObject.class);
            return ReflectUtil.newInstance(constructor, json.getJSONObject(name));
        } catch (JSONException ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "JSONObject");
        }
    }

    /**
     * The constructor is looked up once before the loop and reused for every element. Elements
     * that are not objects, including JSON null, become null entries instead of failing, so the
     * result always has the input's length.
     */
    public static <T> T[] toObjectArray(JSONArray json, Class<T> type) {
        Constructor<T> constructor = ReflectUtil.getConstructor(type, JSONObject.class);
        T[] array = (T[]) Array.newInstance(type, json.length());
        for (int i = 0; i < array.length; i++) {
            JSONObject item = json.optJSONObject(i);
            array[i] = item == null ? null : ReflectUtil.newInstance(constructor, item);
        }
        return array;
    }

    public static <T> T[] getObjectArray(JSONObject json, String name, Class<T> type) {
        return getObjectArray(json, name, true, type);
    }

    /**
     * An absent optional key yields null; a present value that is not an array fails inside
     * getJsonArray.
     */
    public static <T> T[] getObjectArray(JSONObject json, String name, boolean required, Class<T> type) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        return jsonArray == null ? null : toObjectArray(jsonArray, type);
    }

    /**
     * Text of the offending value for error messages: null when the key is absent, and "null" for
     * a stored JSON null, whose sentinel prints that way.
     */
    private static String getStringValue(JSONObject json, String name) {
        Object obj = json.opt(name);
        return obj == null ? null : obj.toString();
    }

    private static String getStringValue(JSONArray json, int i) {
        Object obj = json.opt(i);
        return obj == null ? null : obj.toString();
    }

    public static JSONArray getJsonArray(JSONObject json, String name) {
        return getJsonArray(json, name, true);
    }

    /**
     * A present JSON null is not an array, so it fails here with a type-cast error, unlike
     * getJsonObject, which maps it to null.
     */
    public static JSONArray getJsonArray(JSONObject json, String name, boolean required) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return null;
            }
        }
        try {
            return json.getJSONArray(name);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "JSONArray");
        }
    }

    /**
     * Validates the index first so an out-of-range index and a non-array element produce different
     * error codes.
     */
    public static JSONArray getJsonArray(JSONArray json, int i) {
        if (i < 0 || i >= json.length()) {
            throw new SystemException(BasicExceptionCode.JSON_ARRAY_INDEX_OUTOFBOUND, i);
        }
        try {
            return json.getJSONArray(i);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, i);
            throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "JSONArray");
        }
    }

    public static JSONObject getJsonObject(JSONObject json, String name) {
        return getJsonObject(json, name, true, null);
    }

    public static JSONObject getJsonObject(JSONObject json, String name, JSONObject defaultValue) {
        return getJsonObject(json, name, false, defaultValue);
    }

    /**
     * Returns null for a present JSON null even when required, and the default only when the key
     * is absent. Any other non-object value is a type-cast error, which stops set from walking
     * through a scalar.
     */
    public static JSONObject getJsonObject(JSONObject json, String name, boolean required, JSONObject defaultValue) {
        if (!json.has(name)) {
            if (required) {
                throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_MISSING, name);
            } else {
                return defaultValue;
            }
        }
        if (json.isNull(name)) {
            return null;
        }
        try {
            return json.getJSONObject(name);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, name);
            throw new SystemException(BasicExceptionCode.JSON_OBJECT_PROPERTY_TYPE_CAST, name, actualType, "JSONObject");
        }
    }

    /**
     * Shared by every (JSONArray, index, name) getter; a JSON null element fails here as a
     * non-object.
     */
    public static JSONObject getJsonObject(JSONArray json, int i) {
        if (i < 0 || i >= json.length()) {
            throw new SystemException(BasicExceptionCode.JSON_ARRAY_INDEX_OUTOFBOUND, i);
        }
        try {
            return json.getJSONObject(i);
        } catch (JSONException ex) {
            String actualType = getStringValue(json, i);
            throw new SystemException(BasicExceptionCode.JSON_ARRAY_ELEMENT_TYPE_CAST, i, actualType, "JSONObject");
        }
    }

    /**
     * Creates an empty object under name only when the key is absent. If the key holds something
     * else, including JSON null, nothing is replaced and optJSONObject returns null, so callers
     * must check the result before writing to it.
     */
    public static JSONObject ensureJsonObject(JSONObject root, String name) {
        if (!root.has(name)) {
            put(root, name, new JSONObject());
        }
        return root.optJSONObject(name);
    }

    public static JSONObject[] getJsonObjectArray(JSONObject json, String name) {
        return getJsonObjectArray(json, name, true);
    }

    /**
     * Non-object elements, including JSON null, become null entries rather than failing.
     */
    public static JSONObject[] getJsonObjectArray(JSONObject json, String name, boolean required) {
        JSONArray jsonArray = getJsonArray(json, name, required);
        if (jsonArray == null) {
            return null;
        }
        JSONObject[] array = new JSONObject[jsonArray.length()];
        for (int i = 0, n = jsonArray.length(); i < n; i++) {
            array[i] = jsonArray.optJSONObject(i);
        }
        return array;
    }

    /**
     * Picks the parser from the first non-blank character: [ gives a JSONArray and { a JSONObject.
     * Any other text is wrapped in brackets and the first element taken, so "42" yields a number
     * and "true" a Boolean. Blank text becomes "[]", whose get(0) throws and is reported as
     * JSON_FORMAT_INVALID with the trimmed text. The result is an unchecked cast to the caller's
     * T.
     */
    public static <T> T parse(String jsonText) {
        try {
            if (jsonText == null) {
                return null;
            }
            jsonText = jsonText.trim();
            if (jsonText.startsWith("[")) {
                return (T) new JSONArray(jsonText);
            } else if (jsonText.startsWith("{")) {
                return (T) new JSONObject(jsonText);
            } else {
                JSONArray jsonArray = new JSONArray("[" + jsonText + "]");
                return (T) jsonArray.get(0);
            }
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_FORMAT_INVALID, ex, jsonText);
        }
    }

    /**
     * Containers print directly. A scalar is put into a one-element array, printed, and stripped
     * of the outer brackets, so the library's own quoting and escaping apply: the string ab
     * becomes "ab" with quotes, and 5 becomes 5.
     */
    public static String stringify(Object json) {
        if (json instanceof JSONObject) {
            return ((JSONObject) json).toString();
        } else if (json instanceof JSONArray) {
            return ((JSONArray) json).toString();
        } else {
            String jsonText = new JSONArray().put(json).toString();
            return jsonText.substring(1, jsonText.length() - 1);
        }
    }

    /**
     * A negative indentSpaces selects the compact form; zero or more is passed to toString(int),
     * which indents by that many spaces per level.
     */
    public static String stringify(JSONObject json, int indentSpaces) {
        try {
            return indentSpaces >= 0 ? json.toString(indentSpaces) : json.toString();
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Same indentation rule as the JSONObject overload.
     */
    public static String stringify(JSONArray json, int indentSpaces) {
        try {
            return indentSpaces >= 0 ? json.toString(indentSpaces) : json.toString();
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Appends and returns the same array so calls can be chained.
     */
    public static JSONArray put(JSONArray json, Object value) {
        json.put(value);
        return json;
    }

    /**
     * Writing past the end lets the library pad the gap with nulls, e.g. index 3 on an empty array
     * gives length 4; a negative index raises JSONException, rethrown as JSON_ASSEMBLE.
     */
    public static JSONArray put(JSONArray json, int index, Object value) {
        try {
            json.put(index, value);
            return json;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * A Java null value makes the library remove the key instead of storing a JSON null.
     */
    public static JSONObject put(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
            return json;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Adds the pair only when the value counts as set: true, a number other than 0 (so 0, 0L and
     * 0.0 are skipped but -1 is kept), a non-empty string, or any other non-null object. A skipped
     * value leaves an existing key untouched rather than removing it.
     */
    public static JSONObject putOnTrue(JSONObject json, String name, Object value) {
        if (value instanceof Boolean) {
            if ((Boolean) value) {
                put(json, name, value);
            }
        } else if (value instanceof Number) {
            if (((Number) value).doubleValue() != 0) {
                put(json, name, value);
            }
        } else if (value instanceof String) {
            if (((String) value).length() != 0) {
                put(json, name, value);
            }
        } else if (value != null) {
            put(json, name, value);
        }
        return json;
    }

    /**
     * Dot-path writer: for path "a.b.c" it creates or reuses objects a and a.b, then writes c. A
     * missing segment or one holding JSON null is replaced by a new empty object. A segment
     * holding a scalar or array makes getJsonObject throw a SystemException, which passes through
     * because only JSONException is caught. The root passed in is returned.
     */
    public static JSONObject set(JSONObject json, String path, Object value) {
        try {
            String[] names = StringUtil.split(path, ".");
            JSONObject current = json;
            for (int i = 0; i < names.length - 1; i++) {
                String name = names[i];
                JSONObject child = getJsonObject(current, name, null);
                if (child == null) {
                    child = new JSONObject();
                    put(current, name, child);
                }
                current = child;
            }
            String name = names[names.length - 1];
            // Uses the library's put directly, so a null value removes the key, as in put.
            current.put(name, value);
            return json;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Inserts items at beginIndex by saving the tail, writing the new items from beginIndex, then
     * rewriting the tail after them. For [a,b,c], beginIndex 1 and items [x,y], the tail is [b,c];
     * x and y go to 1 and 2, then b and c to 3 and 4, giving [a,x,y,b,c]. A beginIndex past the
     * end saves no tail, and the library pads the gap with nulls.
     */
    public static void insert(JSONArray json, int beginIndex, Iterable<?> items) {
        try {
            List<Object> tailItems = null;
            // The tail must be copied first because the writes below overwrite those positions.
            if (beginIndex < json.length()) {
                tailItems = new ArrayList<Object>();
                for (int i = beginIndex; i < json.length(); i++) {
                    tailItems.add(json.get(i));
                }
            }
            int i = beginIndex;
            for (Object item : items) {
                json.put(i++, item);
            }
            if (tailItems != null) {
                for (Object item : tailItems) {
                    json.put(i++, item);
                }
            }
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Appends source's elements in order; nested containers are shared, not copied.
     */
    public static JSONArray putAll(JSONArray destination, JSONArray source) {
        try {
            for (int i = 0, n = source.length(); i < n; i++) {
                destination.put(source.get(i));
            }
            return destination;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Copies every key, overwriting same-named keys in destination; nested values are shared by
     * reference.
     */
    public static JSONObject putAll(JSONObject destination, JSONObject source) {
        try {
            for (Iterator<?> i = source.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                destination.put(key, source.get(key));
            }
            return destination;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Copies elements from fromIndex up to but not including toIndex, where toIndex -1 means the
     * array length. For [a,b,c], fromIndex 1 and toIndex -1 give [b,c]. Indexes past the end are
     * read with opt, which yields null for them.
     */
    public static JSONArray subarray(JSONArray json, int fromIndex, int toIndex) {
        JSONArray arr = new JSONArray();
        if (toIndex == -1) {
            toIndex = json.length();
        }
        for (int i = fromIndex; i < toIndex; i++) {
            arr.put(json.opt(i));
        }
        return arr;
    }

    /**
     * Deep copy: nested objects and arrays are cloned recursively, while strings, numbers,
     * booleans and the null sentinel are reused as they are. A null source gives null.
     */
    public static JSONObject clone(JSONObject source) {
        try {
            if (source == null) {
                return null;
            }
            JSONObject result = new JSONObject();
            for (Iterator<?> i = source.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                Object item = source.get(key);
                if (item instanceof JSONObject) {
                    item = clone((JSONObject) item);
                } else if (item instanceof JSONArray) {
                    item = clone((JSONArray) item);
                }
                result.put(key, item);
            }
            return result;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Array counterpart of the object clone, keeping element order.
     */
    public static JSONArray clone(JSONArray source) {
        try {
            if (source == null) {
                return null;
            }
            JSONArray result = new JSONArray();
            for (int i = 0, n = source.length(); i < n; i++) {
                Object item = source.get(i);
                if (item instanceof JSONObject) {
                    item = clone((JSONObject) item);
                } else if (item instanceof JSONArray) {
                    item = clone((JSONArray) item);
                }
                result.put(item);
            }
            return result;
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Shallow conversion: JSON nulls become Java null, but nested objects and arrays stay the same
     * library objects and are not turned into maps or lists.
     */
    public static Map<String, Object> toMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Iterator<?> i = json.keys(); i.hasNext(); ) {
            String key = (String) i.next();
            map.put(key, json.isNull(key) ? null : json.opt(key));
        }
        return map;
    }

    /**
     * Flattens nested objects into dot-joined keys, so {"a":{"b":1},"c":2} gives {"a.b":1,"c":2}.
     * Arrays are stored as values without flattening, and an empty nested object contributes no
     * key.
     */
    public static Map<String, Object> toFlatMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        fillFlatMap(map, null, json);
        return map;
    }

    /**
     * Recursive worker for toFlatMap; parent is null at the top level so top-level keys get no
     * prefix. Values are read through the required get, which maps JSON null to Java null. A
     * literal key containing a dot can collide with a flattened one, and whichever is written last
     * wins.
     */
    public static void fillFlatMap(Map<String, Object> target, String parent, JSONObject json) {
        for (String key : json.keySet()) {
            Object value = JsonUtil.get(json, key);
            if (parent != null) {
                key = parent + "." + key;
            }
            if (value instanceof JSONObject) {
                fillFlatMap(target, key, (JSONObject) value);
            } else {
                target.put(key, value);
            }
        }
    }

    /**
     * Sorts in place: copies the elements into a list, sorts it with the comparator, then
     * overwrites each index. Elements are cast unchecked to T, so a comparator of the wrong type
     * fails with ClassCastException during sorting; JSON nulls reach it as the library's null
     * sentinel.
     */
    public static <T> void sort(JSONArray json, Comparator<T> comparator) {
        try {
            List<T> list = new ArrayList<T>(json.length());
            for (int i = 0, n = json.length(); i < n; i++) {
                list.add((T) json.get(i));
            }
            Collections.sort(list, comparator);
            for (int i = 0, n = json.length(); i < n; i++) {
                json.put(i, list.get(i));
            }
        } catch (JSONException ex) {
            throw new SystemException(BasicExceptionCode.JSON_ASSEMBLE, ex);
        }
    }

    /**
     * Collapses an absent key and a JSON null into Java null; has is needed when the two must be
     * told apart.
     */
    public static Object opt(JSONObject json, String name) {
        return json.has(name) && !json.isNull(name) ? json.opt(name) : null;
    }

    /**
     * Appends each item in the collection's iteration order to a new array.
     */
    public static JSONArray toJsonArray(Iterable<?> collection) {
        JSONArray json = new JSONArray();
        for (Object item : collection) {
            JsonUtil.put(json, item);
        }
        return json;
    }

    /**
     * Builds an object from alternating key/value arguments, e.g. toJsonObject("a", 1, "b", 2)
     * gives {"a":1,"b":2}. An odd count or a non-String key throws a plain RuntimeException, not a
     * SystemException. A repeated key keeps the later value, and a null value leaves its key out.
     */
    public static JSONObject toJsonObject(Object... nameAndValues) {
        if (nameAndValues.length % 2 != 0) {
            throw new RuntimeException("Invalid parameter count.");
        }
        JSONObject json = new JSONObject();
        for (int i = 0; i < nameAndValues.length; i += 2) {
            if (!(nameAndValues[i] instanceof String)) {
                throw new RuntimeException("Key type must be String.");
            }
            json.put((String) nameAndValues[i], nameAndValues[i + 1]);
        }
        return json;
    }

    /**
     * Later arguments win on duplicate keys and null arguments are skipped. The result is a new
     * object, but nested values are shared with the inputs; no arguments give an empty object.
     */
    public static JSONObject merge(JSONObject... others) {
        JSONObject json = new JSONObject();
        for (JSONObject v : others) {
            if (v != null) {
                putAll(json, v);
            }
        }
        return json;
    }

    /**
     * Reads the required property name from each element. Every element must be an object holding
     * it, and the first missing property ends the call with JSON_OBJECT_PROPERTY_MISSING.
     */
    public static boolean[] extractBooleanArray(JSONArray list, String name) {
        boolean[] array = new boolean[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getBoolean(item, name);
        }
        return array;
    }

    /**
     * Same per-element rules as extractBooleanArray, through the required getDate, so a JSON null
     * property gives a null entry.
     */
    public static Date[] extractDateArray(JSONArray list, String name) {
        Date[] array = new Date[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getDate(item, name);
        }
        return array;
    }

    /**
     * Same per-element rules as extractBooleanArray, with getDouble's conversion and type-cast
     * errors.
     */
    public static double[] extractDoubleArray(JSONArray list, String name) {
        double[] array = new double[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getDouble(item, name);
        }
        return array;
    }

    /**
     * Same per-element rules as extractBooleanArray, with getInt's conversion and type-cast
     * errors.
     */
    public static int[] extractIntArray(JSONArray list, String name) {
        int[] array = new int[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getInt(item, name);
        }
        return array;
    }

    /**
     * Same per-element rules as extractBooleanArray, with getLong's conversion and type-cast
     * errors.
     */
    public static long[] extractLongArray(JSONArray list, String name) {
        long[] array = new long[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getLong(item, name);
        }
        return array;
    }

    /**
     * Each property is built through getObject, so type needs a constructor taking one JSONObject,
     * and a JSON null property gives a null entry.
     */
    public static <T> T[] extractObjectArray(JSONArray list, String name, Class<T> type) {
        T[] array = (T[]) Array.newInstance(type, list.length());
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getObject(item, name, type);
        }
        return array;
    }

    /**
     * JSON null properties become null entries; other values are converted to their text.
     */
    public static String[] extractStringArray(JSONArray list, String name) {
        String[] array = new String[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getString(item, name);
        }
        return array;
    }

    /**
     * Same per-element rules as extractBooleanArray; a JSON null property gives a null entry.
     */
    public static UUID[] extractUuidArray(JSONArray list, String name) {
        UUID[] array = new UUID[list.length()];
        for (int i = 0, n = list.length(); i < n; i++) {
            JSONObject item = list.optJSONObject(i);
            array[i] = getUuid(item, name);
        }
        return array;
    }

    /**
     * Uses "xml" as the root element name.
     */
    public static Document toXmlDocument(JSONObject json) {
        return toXmlDocument(json, "xml");
    }

    /**
     * Each top-level key becomes a child of the root, and setXmlElementContent writes its value.
     * For {"a":{"b":1},"c":[2,3]} the result is
     * <xml><a><b>1</b></a><c><item>2</item><item>3</item></c></xml>. Any exception is converted by
     * ExceptionUtil.getRuntimeException and thrown.
     */
    public static Document toXmlDocument(JSONObject json, String rootElementName) {
        try {
            Document document = DocumentHelper.createDocument();
            Element root = document.addElement(rootElementName);
            for (String key : json.keySet()) {
                Element element = root.addElement(key);
                setXmlElementContent(element, json.opt(key));
            }
            return document;
        } catch (Exception ex) {
            throw ExceptionUtil.getRuntimeException(ex);
        }
    }

    /**
     * Recursive: object keys become child elements, each array element becomes a child named item
     * in array order, and any other value becomes the element's text. A JSON null is the library's
     * sentinel, not Java null, so it is written as the text "null"; empty objects and arrays leave
     * the element empty.
     */
    private static void setXmlElementContent(Element element, Object json) {
        if (json instanceof JSONObject) {
            JSONObject obj = (JSONObject) json;
            for (String key : obj.keySet()) {
                Element e = element.addElement(key);
                setXmlElementContent(e, obj.opt(key));
            }
        } else if (json instanceof JSONArray) {
            JSONArray arr = (JSONArray) json;
            for (int i = 0, n = arr.length(); i < n; i++) {
                Element e = element.addElement("item");
                setXmlElementContent(e, arr.opt(i));
            }
        } else if (json != null) {
            element.setText(json.toString());
        }
    }
}
