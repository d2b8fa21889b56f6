/*
 * A LinkedHashMap capped at maxSize, which drops its eldest entry once a put pushes the size past
 * the cap.
 */
package com.melrivex.common.basic.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class LimitedMap<K, V> extends LinkedHashMap<K, V> {
    public static final int LRU = 1; // LEAST RECENTLY USED
    public static final int FIFO = 2; // FIRST IN FIRST OUT
    private static final long serialVersionUID = 1L;
    private static final float LOAD_FACTOR = 0.6F;
    private int maxSize;

    public LimitedMap(int maxSize, int algorithm) {
        // Only LRU turns on access order, where get moves an entry to the end; any other value
        // keeps insertion order. Capacity is maxSize/0.6, so 100 gives 167.
        super((int) Math.ceil(maxSize / LOAD_FACTOR), LOAD_FACTOR, algorithm == LRU); // true: LRU; false: FIFO
        this.maxSize = maxSize;
    }

    public static <A, B> Map<A, B> createSynchronizedMap(int maxSize, int algorithm) {
        return Collections.synchronizedMap(new LimitedMap<>(maxSize, algorithm));
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxSize;
    }
}
