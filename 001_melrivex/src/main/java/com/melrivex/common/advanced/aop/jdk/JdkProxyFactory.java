/*
 * Creates JDK dynamic proxies over the interfaces ReflectUtil reports for the target. The factory
 * overload resolves interceptors per interface method up front and stores only methods that have
 * some, so other calls go straight to the target; the varargs overload applies one interceptor
 * array to every call.
 */
package com.melrivex.common.advanced.aop.jdk;

import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.advanced.aop.share.ProxyUtil;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;

public class JdkProxyFactory {
    
	public static Object create(Object targetObject, DefaultInterceptorFactory defaultInterceptorFactory) {
		// Keyed by interface Method; the handler looks up the Method object the proxy hands it on
		// each call.
		Map<Method, MethodInterceptor[]> map = new HashMap<Method, MethodInterceptor[]>();
		Class<?>[] interfaces = ReflectUtil.getAllInterfaces(targetObject);
		for (Class<?> iface : interfaces) {
			for (Method method : iface.getMethods()) {
				MethodInterceptor[] interceptors = ProxyUtil.getInterceptors(method, defaultInterceptorFactory);
				// Empty arrays are not stored, so those methods take the direct path in the
				// handler.
				if (interceptors.length > 0) {
					map.put(method, interceptors);
				}
			}
		}
		
		// The target's class loader must be able to see every interface passed to the proxy.
		ClassLoader loader = targetObject.getClass().getClassLoader();
		InvocationHandler handler = new MappedInvocationHandler(targetObject, map);
		return Proxy.newProxyInstance(loader, interfaces, handler);
	}
	
	public static Object create(Object targetObject, MethodInterceptor... interceptors) {
		ClassLoader loader = targetObject.getClass().getClassLoader();
		Class<?>[] interfaces = ReflectUtil.getAllInterfaces(targetObject);
		InvocationHandler handler = new SimpleInvocationHandler(targetObject, interceptors);
		return Proxy.newProxyInstance(loader, interfaces, handler);
	}
	
}
