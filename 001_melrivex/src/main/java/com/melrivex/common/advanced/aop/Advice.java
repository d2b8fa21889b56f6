/*
 * Runtime-retained meta-annotation that marks an annotation type with the parser class that turns
 * its uses into interceptors.
 */
package com.melrivex.common.advanced.aop;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface Advice {
	
	Class<? extends AnnotationParser> value();
	
}
