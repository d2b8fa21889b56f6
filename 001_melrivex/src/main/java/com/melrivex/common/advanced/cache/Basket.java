package com.melrivex.common.advanced.cache;

/**
 * The basket is named data container.
 * The main difference from the {@link Cache} interface is that a basket can store an object with an expired time, see {@link #put(String, Object, long)}.
 */
public interface Basket
{
    /**
     * Return the object of the specified key.
     * @param      <T>  the return object
     * @param key the object key
     * @return T the object
     */
    <T> T get(String key);


    /**
     * Store the object in the basket for the specified key and with the default expired time.
     * @param key the object key
     * @param obj the object
     */
    void put(String key, Object obj);


    /**
     * Store the object in the basket for the specified key and expired time.
     * @param key the object key
     * @param obj the object
     * @param seconds the expired time. The time unit is second.
     */
    void put(String key, Object obj, long seconds);

    /**
     * Remove the object from the basket of the specified key.
     * @param key the object key
     */
    void remove(String key);


    /**
     * Removes all mappings from the basket.
     */
    void clear();
}
