/*
 * Dispatches proxy calls by method: a call with an entry in the map runs through a fresh
 * interceptor chain over the target, and any other call reaches the target directly by reflection.
 */
package com.melrivex.common.advanced.aop.jdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class MappedInvocationHandler implements InvocationHandler {
	
	private Object target;
	private Map<Method, MethodInterceptor[]> interceptorMap;
	
	public MappedInvocationHandler(Object target, Map<Method, MethodInterceptor[]> interceptorMap) {
		this.target = target;
		this.interceptorMap = interceptorMap;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			MethodInterceptor[] interceptors = interceptorMap.get(method);
			if (interceptors == null) {
				// Methods without an entry, such as toString sent through the proxy, skip
				// interception entirely.
				return method.invoke(target, args);
			}
			MethodInvocation invocation = new JdkMethodInvocation(target, method, args, interceptors);
			return invocation.proceed();
		}
		catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so the caller gets the target's own exception.
			throw e.getCause();
		}
	}
	
}
