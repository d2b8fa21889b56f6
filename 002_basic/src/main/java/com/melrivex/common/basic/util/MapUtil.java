/*
 * Helpers for copying, building and inverting maps and for reading typed values from them. Each
 * pair of getters shares one private method. The form without a default treats the key as required
 * and throws SystemException MAP_KEY_MISSING; the form with a default returns that default
 * instead. Values are converted through Cast, and conversion failures are rethrown as
 * MAP_VALUE_TYPE_CAST carrying the key, the value and the target type name.
 */
package com.melrivex.common.basic.util;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MapUtil {
    /**
     * Makes a shallow copy into a HashMap: the entries are shared rather than copied, and any
     * ordering of the source is lost; null in gives null out.
     */
    public static <K,V> Map<K, V> clone(Map<K, V> source) {
        if (source == null) {
            return null;
        }
        Map<K, V> map = new HashMap<>();
        for (Map.Entry<K, V> entry : source.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    public static boolean getBoolean(Map<?, ?> map, Object key) {
        // This is the required form; the false passed as default is never returned, because a
        // missing key throws.
        return getBoolean(map, key, true, false);
    }

    public static boolean getBoolean(Map<?, ?> map, Object key, boolean defaultValue) {
        return getBoolean(map, key, false, defaultValue);
    }

    private static boolean getBoolean(Map<?, ?> map, Object key, boolean required, boolean defaultValue) {
        // A key mapped to null counts the same as an absent key, since get cannot tell the two
        // apart.
        Object value = map.get(key);
        if (value == null) {
            if (required) {
                throw new SystemException(BasicExceptionCode.MAP_KEY_MISSING, key);
            } else {
                return defaultValue;
            }
        }
        try {
            return Cast.toBoolean(value);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.MAP_VALUE_TYPE_CAST, e, key, value, "boolean");
        }
    }

    public static int getInt(Map<?, ?> map, Object key) {
        return getInt(map, key, true, 0);
    }

    public static int getInt(Map<?, ?> map, Object key, int defaultValue) {
        return getInt(map, key, false, defaultValue);
    }

    private static int getInt(Map<?, ?> map, Object key, boolean required, int defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            if (required) {
                throw new SystemException(BasicExceptionCode.MAP_KEY_MISSING, key);
            } else {
                return defaultValue;
            }
        }
        try {
            return Cast.toInt(value);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.MAP_VALUE_TYPE_CAST, e, key, value, "int");
        }
    }

    public static long getLong(Map<?, ?> map, Object key) {
        return getLong(map, key, true, 0);
    }

    public static long getLong(Map<?, ?> map, Object key, long defaultValue) {
        return getLong(map, key, false, defaultValue);
    }

    private static long getLong(Map<?, ?> map, Object key, boolean required, long defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            if (required) {
                throw new SystemException(BasicExceptionCode.MAP_KEY_MISSING, key);
            } else {
                return defaultValue;
            }
        }
        try {
            return Cast.toLong(value);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.MAP_VALUE_TYPE_CAST, e, key, value, "long");
        }
    }

    public static String getString(Map<?, ?> map, Object key) {
        return getString(map, key, true, null);
    }

    public static String getString(Map<?, ?> map, Object key, String defaultValue) {
        return getString(map, key, false, defaultValue);
    }

    private static String getString(Map<?, ?> map, Object key, boolean required, String defaultValue) {
        Object value = map.get(key);
        // Unlike the other getters, a failing Cast.toString is not wrapped, so its exception
        // reaches the caller as thrown.
        if (value != null) {
            return Cast.toString(value);
        } else if (!required) {
            return defaultValue;
        } else {
            throw new SystemException(BasicExceptionCode.MAP_KEY_MISSING, key);
        }
    }

    public static UUID getUuid(Map<?, ?> map, Object key) {
        return getUuid(map, key, true, null);
    }

    public static UUID getUuid(Map<?, ?> map, Object key, UUID defaultValue) {
        return getUuid(map, key, false, defaultValue);
    }

    private static UUID getUuid(Map<?, ?> map, Object key, boolean required, UUID defaultValue) {
        Object value = map.get(key);
        if (value == null) {
            if (required) {
                throw new SystemException(BasicExceptionCode.MAP_KEY_MISSING, key);
            } else {
                return defaultValue;
            }
        }
        try {
            return Cast.toUuid(value);
        } catch (Exception e) {
            throw new SystemException(BasicExceptionCode.MAP_VALUE_TYPE_CAST, e, key, value, "UUID");
        }
    }

    /**
     * 创建一个Map
     * 示例:
     * Map<?, ?> map = MapUtil.newMap("param1", "value1", "param2", "value2");
     *
     * @param pairs 设定的数据（必须成对）
     * @return Map
     */
    public static Map<?, ?> newMap(Object... pairs) {
        // Pairs are read as key, value, key, value. An odd count throws
        // ArrayIndexOutOfBoundsException on the missing last value, and a repeated key keeps its
        // last value.
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * 反转一个Map的Key和Value
     *
     * @param <T1> 目标的Key类型
     * @param <T2> 目标的Value类型
     * @param map  目标
     * @return 反转后的Map
     */
    public static <T1, T2> Map<T2, T1> revertMap(Map<T1, T2> map) {
        // Values become keys, so entries sharing a value collapse to one and keep whichever key
        // the source iterates last; {a=1, b=1} becomes {1=a} or {1=b}.
        Map<T2, T1> result = new HashMap<>();
        for (Map.Entry<T1, T2> entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }
}
