/*
 * Walks an array of interceptors for one call on a cglib proxy, then runs the superclass method
 * once every interceptor has called proceed.
 */
package com.melrivex.common.advanced.aop.cglib;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.MethodProxy;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class CglibMethodInvocation implements MethodInvocation {
	
	private Object object;
	private String objectName;
	private Method method;
	private Object[] arguments;
	private MethodProxy proxy;
	private MethodInterceptor[] interceptors;
	/**
	 * Index of the last interceptor entered, with -1 meaning none yet; it advances on each
	 * proceed, so one instance serves a single call only.
	 */
	private int currentIndex = -1;
	
	public CglibMethodInvocation(
			Object object, String objectName, 
			Method method, Object[] arguments, MethodProxy proxy,
			MethodInterceptor[] interceptors) {
		
		this.object = object;
		this.objectName = objectName;
		this.method = method;
		this.arguments = arguments;
		this.proxy = proxy;
		this.interceptors = interceptors;
	}
	
	public Method getMethod() {
		return method;
	}
	
	public Object[] getArguments() {
		return arguments;
	}
	
	public AccessibleObject getStaticPart() {
		return method;
	}
	
	public Object getThis() {
		return object;
	}
	
	public String getThisName() {
		return objectName;
	}
	
	public Object proceed() throws Throwable {
		// With two interceptors, proceed enters index 0, then index 1, and the third proceed
		// (index 1 equals length minus 1) calls the real method through invokeSuper; an empty
		// array goes straight to the target.
		if (currentIndex == interceptors.length - 1) {
			return proxy.invokeSuper(object, arguments);
		}
		else {
			MethodInterceptor interceptor = interceptors[++currentIndex];
			return interceptor.invoke(this);
		}
	}
  
}
