package com.melrivex.common.advanced.cache;

/**
 * The cache provider is used for the implementation of {@link Cache} interface.
 * The provider class implements this interface, and is initialized by method {@link com.melrivex.common.advanced.cache.CacheHome#initialize(String, String)}
 */
public interface CacheProvider
{
    /**
     * Return the cache instance by the specified region.
     * @param region the region
     * @return the cache
     */
    Cache getCache(String region);


    /**
     * Start the cache provider.
     */
    void start();


    /**
     * Stop the cache provider.
     */
    void stop();


    /**
     * Remove all objects from the cache.
     */
    void clear();


    /**
     * Return the size tree structure of the cache. The size tree's name is <i>root</i>, and the first level
     * sub nodes are regions in the cache.
     *
     * @return the root node of the size tree.
     * @see CacheSizeNode
     */
    CacheSizeNode getSizeTree();
}
