/*
 * Keeps a string-keyed map of values for each thread, created on first use; a value put on one
 * thread is never seen by another, and the class offers no way to remove an entry.
 */
package com.melrivex.common.advanced.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Values cached for the current thread only; a null value is cached too.
 */
public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> maps = new ThreadLocal<Map<String, Object>>() {
        @Override
        protected Map<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };

    private ThreadCache() {
    }

    /**
     * Use this to tell a cached null from a missing key, since get returns null for both.
     */
    public static boolean containsKey(String key) {
        return maps.get().containsKey(key);
    }

    public static Object get(String key) {
        return maps.get().get(key);
    }

    public static void put(String key, Object value) {
        maps.get().put(key, value);
    }

}
