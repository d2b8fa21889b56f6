/*
 * Contract for turning one annotation found on a method into the interceptor that applies it.
 */
package com.melrivex.common.advanced.aop;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;

public interface AnnotationParser {
	
	MethodInterceptor parse(Method method, Annotation annotation);
	
}
