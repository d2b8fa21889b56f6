package com.melrivex.common.advanced.cache;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entrance of cache operation.
 */
public class CacheHome
{
    private static final Logger logger = LoggerFactory.getLogger(CacheHome.class);


    private static CacheProvider provider = null;


    /**
     * Initialize the cache module.
     * @param providerClassName the provider class name.
     * @param configFileName the configuration file name.
     */
    public static void initialize(String providerClassName, String configFileName)
    {
        // The configuration file must exist before the provider class is even resolved.
        if (!FileUtil.fileExists(configFileName))
            throw new SystemException(AdvancedExceptionCode.CACHE_CONFIG_FILE_NOT_EXIST, configFileName);

        // Resolution errors and construction errors are caught separately so that each is reported
        // with its own exception code.
        Constructor<? extends CacheProvider> constructor = null;
        try
        {
            Class<? extends CacheProvider> providerClass = ReflectUtil.getClass(providerClassName);
            // The provider class must declare a constructor that takes the configuration file name
            // as a single String.
            constructor = ReflectUtil.getConstructor(providerClass, String.class);
        }
        catch(Exception e)
        {
            throw new SystemException(AdvancedExceptionCode.CACHE_PROVIDER_INVALID, e, providerClassName);
        }

        try
        {
            // The field is assigned before start runs, so if start throws, a provider that never
            // started stays installed.
            CacheHome.provider = ReflectUtil.newInstance(constructor, configFileName);
            provider.start();
            logger.info("Cache initialized. class={}", provider.getClass().getName());
        }
        catch (Exception e)
        {
            throw new SystemException(AdvancedExceptionCode.CACHE_INIT_FAILED, e);
        }
    }


    /**
     * Shutdown the cache module.
     */
    public static void shutdown()
    {
        // shutdown, clear and getCache all dereference the provider, so they require initialize to
        // have succeeded first.
        provider.stop();
    }


    /**
     * Remove all objects from the cache.
     */
    public static void clear()
    {
        provider.clear();
    }


    /**
     * Return the cache of the specified region.
     * @param region the region
     * @return the cache
     */
    public static Cache getCache(String region)
    {
        return provider.getCache(region);
    }


    /**
     * Return the cache provider.
     * @return the cache provider
     */
    public static CacheProvider getProvider()
    {
        return provider;
    }
}
