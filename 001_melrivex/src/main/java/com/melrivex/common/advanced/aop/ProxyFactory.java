/*
 * Static entry point for proxying an object; both overloads hand straight to the JDK dynamic proxy
 * factory, so the object's interfaces define what the proxy exposes.
 */
package com.melrivex.common.advanced.aop;

import com.melrivex.common.advanced.aop.jdk.JdkProxyFactory;

import org.aopalliance.intercept.MethodInterceptor;

public class ProxyFactory {
	
	public static Object create(Object targetObject, DefaultInterceptorFactory defaultInterceptorFactory) {
		return JdkProxyFactory.create(targetObject, defaultInterceptorFactory);
	}
	
	public static Object create(Object targetObject, MethodInterceptor... interceptors) {
		return JdkProxyFactory.create(targetObject, interceptors);
	}
}
