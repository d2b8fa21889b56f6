package com.melrivex.common.advanced.cache;

/**
 * The interface for data entity to operate before the entity instance is to put into cache.
 *
 * <p>For some entities, some attributes don't need to or can't be cached, so this interface can be implemented to remove those attributes from entity.
 */
public interface CacheSensitive
{
    /**
     * The method to invoke to operate before the entity instance is put into the cache.
     */
    void beforePutToCache();
}
