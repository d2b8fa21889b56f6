/*
 * Sends every proxy call through the same interceptor array, building a new invocation per call;
 * with no array it calls the target directly.
 */
package com.melrivex.common.advanced.aop.jdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class SimpleInvocationHandler implements InvocationHandler {
	
	private Object target;
	private MethodInterceptor[] interceptors;
	
	public SimpleInvocationHandler(Object target, MethodInterceptor[] interceptors) {
		this.target = target;
		this.interceptors = interceptors;
	}
	
	/**
	 * Exposes the unproxied object behind the proxy.
	 */
	public Object getTarget() {
		return target;
	}
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		try {
			// Only null selects the direct path; an empty array still goes through
			// JdkMethodInvocation.
			if (interceptors == null) {
				return method.invoke(target, args);
			}
			MethodInvocation invocation = new JdkMethodInvocation(target, method, args, interceptors);
			return invocation.proceed();
		}
		catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
	
}
