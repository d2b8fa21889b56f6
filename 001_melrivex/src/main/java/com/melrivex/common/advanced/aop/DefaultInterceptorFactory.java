/*
 * Contract for supplying the interceptors for a method, given a set of annotation types.
 */
package com.melrivex.common.advanced.aop;

import java.lang.reflect.Method;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;

public interface DefaultInterceptorFactory {
	
	MethodInterceptor[] getInterceptors(Method method, Set<Class<?>> annotationTypes);
	
}
