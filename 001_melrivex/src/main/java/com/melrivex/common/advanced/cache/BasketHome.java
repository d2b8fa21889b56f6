package com.melrivex.common.advanced.cache;

import com.melrivex.common.advanced.cache.map.MapBasketProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entrance for named data container.
 */
public class BasketHome
{
    private static final Logger logger = LoggerFactory.getLogger(BasketHome.class);


    /**
     * This is null until initialize is called, and getBasket dereferences it without checking.
     */
    private static BasketProvider provider;

    /**
     * Initialize basket.
     * @param provider the basket provider.
     */
    public static void initialize(BasketProvider provider)
    {
        BasketHome.provider = provider;
        logger.info("Basket provider is set to {}", provider.getClass());

        // Only the map-based provider gets the background cleaner, and the call replaces any
        // schedule that is already running.
        if (provider instanceof MapBasketProvider)
            BasketCleaner.start();
    }


    /**
     * Return the basket provider.
     * @return the basket provider
     */
    public static BasketProvider getProvider()
    {
        return provider;
    }


    /**
     * Return the basket of the specified name space.
     *
     * @param nameSpace the basket name space.
     * @return the basket.
     */
    public static Basket getBasket(String nameSpace)
    {
        return provider.getBasket(nameSpace);
    }
}
