/*
 * Starts an Infinispan cache manager from a configuration file, wraps its default cache in a tree
 * cache, and hands out per-region InfinispanCache views that all share that one tree. start must
 * run before getCache, clear or getSizeTree. stop shuts down the manager and drops the tree, but
 * views created earlier keep their own reference to it. getSizeTree walks the tree recursively to
 * report entry counts per node.
 */
package com.melrivex.common.advanced.cache.infinispan;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheProvider;
import com.melrivex.common.advanced.cache.CacheSizeNode;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.util.Set;

import org.infinispan.manager.DefaultCacheManager;
import org.infinispan.tree.Node;
import org.infinispan.tree.TreeCache;
import org.infinispan.tree.TreeCacheFactory;

public class InfinispanCacheProvider implements CacheProvider {

    private String configFileName;
    private DefaultCacheManager manager;
    private TreeCache<String, Object> treeCache;

    public InfinispanCacheProvider(String configFileName) {
        this.configFileName = configFileName;
    }

    @Override
    public Cache getCache(String region) {
        // Each call builds a new view over the shared tree, so a view taken before start holds a
        // null tree.
        return new InfinispanCache(treeCache, region);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void start() {
        try {
            manager = new DefaultCacheManager(configFileName);
            org.infinispan.Cache<String, Object> cache = manager.getCache();
            treeCache = new TreeCacheFactory().createTreeCache(cache);
        } catch (Exception e) {
            // Any failure while reading the configuration or creating the caches is rethrown as a
            // SystemException with the cache-init code.
            throw new SystemException(AdvancedExceptionCode.CACHE_INIT_FAILED, e);
        }
    }

    @Override
    public void stop() {
        // The null check makes a second stop, or a stop before start, do nothing.
        if (manager != null) {
            manager.stop();
            manager = null;
            treeCache = null;
        }
    }

    @Override
    public void clear() {
        // Clears the flat cache beneath the tree, which empties every region at once.
        treeCache.getCache().clear();
    }

    @Override
    public CacheSizeNode getSizeTree() {
        return getSizeNode(treeCache.getRoot());
    }

    /**
     * A node's size is its own entry count plus the totals of all its descendants. For example, a
     * node with 2 entries and children reporting 3 and 0 gets 5. The name is the last element of
     * the node's path.
     */
    private CacheSizeNode getSizeNode(Node<String, Object> cacheNode) {
        CacheSizeNode sizeNode = new CacheSizeNode();
        sizeNode.setName(cacheNode.getFqn().getLastElementAsString());
        int size = cacheNode.dataSize();
        Set<Node<String, Object>> cacheChildren = cacheNode.getChildren();
        if (cacheChildren != null && !cacheChildren.isEmpty()) {
            for (Node<String, Object> cacheChild : cacheChildren) {
                CacheSizeNode sizeChild = getSizeNode(cacheChild);
                sizeNode.addChild(sizeChild);
                size += sizeChild.getSize();
            }
        }
        sizeNode.setSize(size);
        return sizeNode;
    }

}
