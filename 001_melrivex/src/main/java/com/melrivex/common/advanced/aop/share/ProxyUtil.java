package com.melrivex.common.advanced.aop.share;

import com.melrivex.common.advanced.aop.Advice;
import com.melrivex.common.advanced.aop.AnnotationParser;
import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * The utility class for building method interceptors of proxies.
 */
public class ProxyUtil
{
    /**
     * Return true if the specified method has an annotation marked with {@link Advice}.
     * @param method the method.
     * @return the method has interceptors.
     */
    public static boolean hasInterceptor(Method method)
    {
        // Only meta-annotations are checked: the method's own annotation must itself carry Advice,
        // so Advice placed directly on a method does not count.
        for (Annotation annotation : method.getAnnotations())
        {
            Class<? extends Annotation> annotationType = annotation.annotationType();
            if (annotationType.isAnnotationPresent(Advice.class))
                return true;
        }

        return false;
    }


    /**
     * Return the interceptors for the specified method.
     * @param method the method.
     * @param factory the default interceptor factory.
     * @return the interceptors.
     */
    public static MethodInterceptor[] getInterceptors(Method method, DefaultInterceptorFactory factory)
    {
        List<MethodInterceptor> list = new LinkedList<MethodInterceptor>();

        Set<Class<?>> annotationClasses = new HashSet<Class<?>>();

        // Add interceptor from annotations
        for (Annotation annotation : method.getAnnotations())
        {
            Class<? extends Annotation> annotationType = annotation.annotationType();
            if (annotationType.isAnnotationPresent(Advice.class))
            {
                // Each Advice-marked annotation names its parser class, and a new parser instance
                // is created on every call.
                Class<? extends AnnotationParser> cls = annotationType.getAnnotation(Advice.class).value();
                AnnotationParser parser = ReflectUtil.newInstance(cls);
                MethodInterceptor interceptor = parser.parse(method, annotation);

                // A parser may return null to disable interception for this annotation, but its
                // type is still recorded below, so the factory treats it as present.
                if (interceptor != null)
                    list.add(interceptor);

                annotationClasses.add(annotationType);
            }
        }

        // The factory receives the set of Advice-marked annotation types found on the method,
        // including those whose parser returned null.
        if (factory != null)
        {
            MethodInterceptor[] defaultInterceptors = factory.getInterceptors(method, annotationClasses);
            if (defaultInterceptors != null)
            {
                // Walking backwards while inserting at index 0 keeps the factory's order and puts
                // all default interceptors ahead of the annotation ones. For example, defaults [A,
                // B] with annotation list [X] give [A, B, X].
                for (int i = defaultInterceptors.length - 1; i >= 0; i--)
                    list.add(0, defaultInterceptors[i]);
            }
        }

        return list.toArray(new MethodInterceptor[list.size()]);
    }
}
