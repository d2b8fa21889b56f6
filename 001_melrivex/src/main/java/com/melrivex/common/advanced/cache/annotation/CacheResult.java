package com.melrivex.common.advanced.cache.annotation;

import com.melrivex.common.advanced.aop.Advice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * The annotation to indicate the result of the annotated method will be cached to a {@link com.melrivex.common.advanced.cache.Cache} region
 * or to {@link com.melrivex.common.advanced.cache.ThreadCache}, so that next method call with the same input arguments
 * can get the result from cache.
 *
 * <p>The caching key is built up with the value of attribute {@link #key()}, or from the method and its arguments if the key is not set.
 */
@Retention(RetentionPolicy.RUNTIME)
@Advice(CacheResultAnnotationParser.class)
public @interface CacheResult
{
    /**
     * The region of cache storage. The region is used to label the data source for the cached data.
     * This attribute must not be set when attribute {@link #isThreadLevel()} is {@code true}.
     */
    String region() default "";


    /**
     * The key expression to indicate how the key string of the cache entry is built up.
     * If it is empty, the key is built from the method and the text of all its input arguments.
     * Each dynamic key section is enclosed by '&lt;' and '&gt;' character pair.
     *
     * <p>The pattern of key argument is as follows:
     * <ul>
     * <li>&lt;index&gt;: the method's input argument mapped by the index. The index is zero-based.
     * <li>&lt;index.field&gt;: the field of the method's input argument
     * <li>&lt;index.method()&gt;: the bean method of the method's input argument
     * <li>&lt;this.method()&gt;: the bean method of the specified method's owner object
     * </ul>
     */
    String key() default "";


    /**
     * The flag indicating whether the result is stored to {@link com.melrivex.common.advanced.cache.ThreadCache} instead of the cache assigned by attribute {@link #region()}.
     * If attribute {@link #region()} is set at the same time, an exception is thrown.
     */
    boolean isThreadLevel() default false;

    /**
     * The flag indicating whether the result is cached.
     * @return the flag.
     */
    boolean cache() default true;
}
