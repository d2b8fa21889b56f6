/*
 * Turns a @Transaction annotation on a method into a TransactionInterceptor for that method.
 * Propagation 6 is rejected while parsing, so the error appears when the advice is built, not on
 * the first call.
 */
package com.melrivex.common.advanced.transaction.annotation;

import com.melrivex.common.advanced.aop.AnnotationParser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInterceptor;

/**
 * com.melrivex.common.advanced.transaction.annotation.Transaction注解解析类
 *
 */
public class TransactionAnnotationParser implements AnnotationParser {

    @Override
    public MethodInterceptor parse(Method method, Annotation annotation) {
        // The cast holds only while this parser is registered solely through @Advice on
        // Transaction.
        Transaction transaction = (Transaction) annotation;
        // 6：嵌套事务
        if (transaction.propagation() == 6) {
            throw new RuntimeException("Nested transaction is not supported currently.");
        }
        return new TransactionInterceptor(method, annotation);
    }
}
