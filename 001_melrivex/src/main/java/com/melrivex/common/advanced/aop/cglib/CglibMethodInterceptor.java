/*
 * Adapts a cglib callback to an AOP Alliance interceptor chain: each intercepted call builds a
 * fresh invocation over the shared interceptor array and runs it.
 */
package com.melrivex.common.advanced.aop.cglib;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.aopalliance.intercept.MethodInvocation;

public class CglibMethodInterceptor implements MethodInterceptor {
	
	private String objectName;
	private org.aopalliance.intercept.MethodInterceptor[] interceptors;
	
	public CglibMethodInterceptor(String objectName, org.aopalliance.intercept.MethodInterceptor[] interceptors) {
		this.objectName = objectName;
		this.interceptors = interceptors;
	}
	
	public Object intercept(Object object, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		try {
			// A new invocation is needed on every call because the invocation keeps its chain
			// position as mutable state.
			MethodInvocation invocation = new CglibMethodInvocation(object, objectName, method, args, proxy, interceptors);
			return invocation.proceed();
		}
		catch (InvocationTargetException e) {
			// Unwraps the reflective wrapper so callers see the exception the target method threw.
			throw e.getCause();
		}
	}
  
}
