package com.melrivex.common.advanced.aop.jdk;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * Walks the interceptor chain once, then calls the method on the target; an instance must not be
 * reused across calls since currentIndex only moves forward.
 */
public class JdkMethodInvocation implements MethodInvocation {

	private Object target;
	private Method method;
	private Object[] arguments;
	private MethodInterceptor[] interceptors;
	/**
	 * -1 means no interceptor has run yet; the first proceed() moves to index 0.
	 */
	private int currentIndex = -1;

	public JdkMethodInvocation(Object target, Method method, Object[] arguments, MethodInterceptor[] interceptors) {
		this.target = target;
		this.method = method;
		this.arguments = arguments;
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
		return target;
	}

	/**
	 * Each call advances one step; after the last interceptor the target's method runs, and the
	 * interceptors see its own exception, not the reflection wrapper.
	 */
	public Object proceed() throws Throwable {
		// With no interceptors the index starts at -1, which equals length - 1, so the target runs
		// at once. Once the last interceptor has run the index stays there, so every further
		// proceed() calls the target again.
		if (currentIndex == interceptors.length - 1) {
			try {
				return method.invoke(target, arguments);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}
		// Pre-increment: the index names the interceptor now running, which is what the check
		// above compares against.
		MethodInterceptor interceptor = interceptors[++currentIndex];
		return interceptor.invoke(this);
	}

}
