/*
 * Mutable holder for what CglibProxyFactory.create needs: the class to subclass, an optional
 * constructor signature with its argument values, a name handed to each interception, and the
 * interceptor factory. Constructor types and arguments are kept as separate lists so they can be
 * set at once or appended piecewise, and they become arrays only when read. Callers must keep the
 * two lists aligned by position themselves.
 */
package com.melrivex.common.advanced.aop.cglib;

import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.basic.util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public class CglibProxyFactoryArguments<T> {
	
	private Class<? extends T> targetClass;
	private List<Class<?>> constructorParameterTypes = new ArrayList<Class<?>>();
	private List<Object> constructorArguments = new ArrayList<Object>();
	private String objectName;
	private DefaultInterceptorFactory defaultInterceptorFactory;
	
	public Class<? extends T> getTargetClass() {
		return targetClass;
	}
	
	public void setTargetClass(Class<? extends T> targetClass) {
		this.targetClass = targetClass;
	}
	
	/**
	 * True only if both lists hold something; types without arguments, or the reverse, falls back
	 * to the no-arg constructor.
	 */
	public boolean hasParameter() {
		return !constructorParameterTypes.isEmpty() && !constructorArguments.isEmpty();
	}
	
	/**
	 * Returns a new array on each call, so changing it does not reach the stored list.
	 */
	public Class<?>[] getConstructorParameterTypes() {
		return constructorParameterTypes.toArray(new Class<?>[constructorParameterTypes.size()]);
	}
	
	/**
	 * Replaces the whole list; use the add method to append instead.
	 */
	public void setConstructorParameterTypes(Class<?>... constructorParameterTypes) {
		this.constructorParameterTypes = ListUtil.toList(constructorParameterTypes);
	}
	
	public void addConstructorParameterTypes(Class<?>... constructorParameterTypes) {
		ListUtil.addItems(this.constructorParameterTypes, constructorParameterTypes);
	}
	
	public Object[] getConstructorArguments() {
		return constructorArguments.toArray(new Object[constructorArguments.size()]);
	}
	
	public void setConstructorArguments(Object... constructorArguments) {
		this.constructorArguments = ListUtil.toList(constructorArguments);
	}
	
	public void addConstructorArguments(Object... constructorArguments) {
		ListUtil.addItems(this.constructorArguments, constructorArguments);
	}
	
	public String getObjectName() {
		return objectName;
	}

	public void setObjectName(String objectName) {
		this.objectName = objectName;
	}

	public DefaultInterceptorFactory getDefaultInterceptorFactory() {
		return defaultInterceptorFactory;
	}
	
	public void setDefaultInterceptorFactory(DefaultInterceptorFactory defaultInterceptorFactory) {
		this.defaultInterceptorFactory = defaultInterceptorFactory;
	}
	
}
