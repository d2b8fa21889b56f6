package com.melrivex.common.advanced.cache;

/**
 * The cache is used for temporarily object storage.
 * Unlike {@link Basket}, the cache stores objects only with the default expired time, see {@link #put(String, Object)}.
 */
public interface Cache
{
    /**
     * Return the object of the specified key.
     * @param <T> object type.
     * @param key the object key
     * @return T the object of the specified key; return {@code null} if the object is not in the cache, or it's expired
     */
    <T> T get(String key);


    /**
     * Store the object in the cache.
     * The default expired time is depended on implementation of interface {@link CacheProvider}.
     * @param key the object key
     * @param obj the object
     */
    void put(String key, Object obj);


    /**
     * Remove the object from the cache by the specified key.
     * @param key the object key
     */
    void remove(String key);

    /**
     * Removes all mappings from the cache.
     */
    void clear();
}
