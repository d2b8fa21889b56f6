/*
 * Emulates a region-scoped hierarchical cache on flat memcached keys. Each branch of a slash path
 * is stored as an entry that links it to its parent's random id. A leaf key combines the id of the
 * deepest branch with the last path segment, so deleting a branch entry orphans everything beneath
 * it. Every call fetches the client and timeout from the current provider, which must be a started
 * MemcachedCacheProvider.
 */
package com.melrivex.common.advanced.cache.memcached;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheHome;
import com.melrivex.common.advanced.cache.CacheSensitive;
import com.melrivex.common.advanced.cache.CacheStatistics;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.UuidUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.spy.memcached.MemcachedClient;

public class MemcachedCache implements Cache {

    private static final String PREFIX_BRANCH = "B";
    private static final String PREFIX_LEAF = "L";

    private String region;

    public MemcachedCache(String region) {
        this.region = region;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String key) {
        MemcachedCacheProvider provider = (MemcachedCacheProvider) CacheHome.getProvider();
        MemcachedClient client = provider.getClient();
        String leafKey = getLeafKey(key, false);
        // When the branch chain is broken, no read is made and the lookup counts as a miss.
        Object value = (leafKey == null) ? null : client.get(escape(leafKey));
        CacheStatistics.add(region, value != null);
        // A stored null marker counts as a hit, yet the caller receives null.
        return (value instanceof Null) ? null : (T) value;
    }

    @Override
    public void put(String key, Object value) {
        if (value instanceof CacheSensitive) {
            ((CacheSensitive) value).beforePutToCache();
        }
        MemcachedCacheProvider provider = (MemcachedCacheProvider) CacheHome.getProvider();
        MemcachedClient client = provider.getClient();
        String leafKey = getLeafKey(key, true);
        // Null is replaced by a marker so that a cached null is distinguishable from an absent
        // key. The leaf uses the same provider timeout as its branches.
        client.set(escape(leafKey), provider.getTimeout(), (value == null) ? Null.INSTANCE : value);
    }

    @Override
    public void remove(String key) {
        MemcachedCacheProvider provider = (MemcachedCacheProvider) CacheHome.getProvider();
        MemcachedClient client = provider.getClient();
        String leafKey = getLeafKey(key, false);
        if (leafKey != null) {
            // A broken chain means nothing under this key is reachable, so there is nothing to
            // delete.
            client.delete(escape(leafKey));
        }
    }

    @Override
    public void clear() {
        MemcachedCacheProvider provider = (MemcachedCacheProvider) CacheHome.getProvider();
        MemcachedClient client = provider.getClient();
        // Deletes only the region's branch entry. The next put creates a fresh id for it, so old
        // branches and leaves under it become unreachable and later expire.
        client.delete(escape(PREFIX_BRANCH + "/" + region));
    }

    static void clearAll(MemcachedCacheProvider provider) {
        MemcachedClient client = provider.getClient();
        // "B" is the first link of every chain, so deleting it detaches all regions.
        client.delete(escape(MemcachedCache.PREFIX_BRANCH));
    }

    private String getLeafKey(String key, boolean buildBranch) {
        MemcachedCacheProvider provider = (MemcachedCacheProvider) CacheHome.getProvider();
        MemcachedClient client = provider.getClient();
        // For region "r" and key "a/b", the path is "B/r/a/b". The branches are "B", "B/r" and
        // "B/r/a", and "b" is the leaf name.
        String path = PREFIX_BRANCH + "/" + this.region + "/" + key;
        // 获取缓存中已有的分支节点
        List<String> branches = new ArrayList<String>(8);
        for (int index = path.indexOf('/'); index != -1; index = path.indexOf('/', index + 1)) {
            branches.add(escape(path.substring(0, index)));
        }
        // All branch entries are fetched in one bulk request instead of one round trip each.
        Map<String, Object> map = client.getBulk(branches);
        String parent = "";
        for (String branch : branches) {
            String s = (String) map.get(branch);
            String[] pair = (s == null) ? null : StringUtil.split(s, "-");
            // A branch value has the form parentId-id, and it is accepted only if its parent part
            // equals the id found for the branch above. The top branch's expected parent is the
            // empty string.
            if (pair != null && pair.length == 2 && parent.equals(pair[0])) {
                parent = pair[1];
            } else {
                // 如果中间分支还不存在，则创建中间分支
                if (!buildBranch) {
                    parent = null;
                    break;
                }
                // A new id here forces new ids for every branch below it, because their stored
                // parent part no longer matches.
                String uuid = UuidUtil.compact(UuidUtil.randomUuid());
                client.set(branch, provider.getTimeout(), parent + "-" + uuid);
                parent = uuid;
            }
        }
        String lastPart = path.substring(path.lastIndexOf('/') + 1);
        // Continuing the example with branch ids x, y and z, the result is "L/z/b".
        return (parent == null) ? null : (PREFIX_LEAF + "/" + parent + "/" + lastPart);
    }

    /**
     * Replaces backslash, newline, carriage return, NUL and space with two-character escapes,
     * since memcached keys may not contain whitespace or control characters. Doubling the
     * backslash keeps a literal backslash-s distinct from an escaped space.
     */
    private static String escape(String key) {
        // The initial capacity leaves about 20% room for escapes.
        StringBuilder sb = new StringBuilder(key.length() * 6 / 5);
        for (int i = 0, n = key.length(); i < n; i++) {
            char c = key.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c == '\0') {
                sb.append("\\0");
            } else if (c == ' ') {
                sb.append("\\s");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Marker stored in place of null. It is Serializable so the client can transcode it.
     */
    private static class Null implements Serializable {

        private static final Null INSTANCE = new Null();

    }

}
