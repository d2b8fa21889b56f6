/*
 * Maps flat string keys onto an Infinispan tree cache under one region node. The text after the
 * last slash becomes the data key, and anything before it becomes child nodes below the region.
 * Reads record hit or miss statistics, and a null key makes every operation do nothing.
 */
package com.melrivex.common.advanced.cache.infinispan;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheSensitive;
import com.melrivex.common.advanced.cache.CacheStatistics;

import org.infinispan.tree.TreeCache;

public class InfinispanCache implements Cache {

    private TreeCache<String, Object> cache;
    private String region;

    public InfinispanCache(TreeCache<String, Object> cache, String region) {
        this.cache = cache;
        this.region = region;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        if (key == null) {
            return null;
        }
        String[] pair = getFqnAndKey(key);
        T value = (T) cache.get(pair[0], pair[1]);
        // A null result, whether absent or stored as null, is counted as a miss.
        CacheStatistics.add(region, value != null);
        return value;
    }

    @Override
    public void put(String key, Object value) {
        if (key == null) {
            return;
        }
        if (value instanceof CacheSensitive) {
            ((CacheSensitive) value).beforePutToCache();
        }
        String[] pair = getFqnAndKey(key);
        cache.put(pair[0], pair[1], value);
    }

    @Override
    public void remove(String key) {
        if (key == null) {
            return;
        }
        String[] pair = getFqnAndKey(key);
        cache.remove(pair[0], pair[1]);
        // Also drops any node whose path is the full key, so removing "a" clears both entry "a" in
        // the region node and a subtree stored at region/a.
        cache.removeNode(pair[0] + "/" + pair[1]);
    }

    @Override
    public void clear() {
        // Removing the region node discards every entry and child node stored under this region.
        cache.removeNode(region);
    }

    /**
     * For region "r", key "a/b/c" gives node "r/a/b" and data key "c", while key "c" gives node
     * "r" and data key "c".
     */
    private String[] getFqnAndKey(String key) {
        int index = key.lastIndexOf("/");
        if (index == -1) {
            return new String[] { region, key };
        } else {
            return new String[] { region + "/" + key.substring(0, index), key.substring(index + 1) };
        }
    }

}
