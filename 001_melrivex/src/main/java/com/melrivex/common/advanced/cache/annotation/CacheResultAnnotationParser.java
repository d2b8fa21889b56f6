/*
 * Turns a CacheResult annotation into a CacheResultInterceptor for the method, or into null when
 * its cache flag is false, which ProxyUtil.getInterceptors then leaves out of the chain.
 */
package com.melrivex.common.advanced.cache.annotation;

import com.melrivex.common.advanced.aop.AnnotationParser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;

public class CacheResultAnnotationParser implements AnnotationParser
{
    @Override
    public MethodInterceptor parse(Method method, Annotation annotation)
    {
        CacheResult cacheResult = (CacheResult) annotation;
        return cacheResult.cache() ? new CacheResultInterceptor(method, annotation) : null;
    }
}
