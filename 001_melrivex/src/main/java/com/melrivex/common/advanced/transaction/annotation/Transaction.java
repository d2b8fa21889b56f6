package com.melrivex.common.advanced.transaction.annotation;

import com.melrivex.common.advanced.aop.Advice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 事务注解。该注解可使用在方法上。用法如下：
 * <ul>
 *     <li><code>@Transaction(propagation=3, isolation=Isolation.READ_COMMITTED, timeout=30)</code>。</li>
 *     <li>还可以根据实际需要设置参数。<code>propagation</code>默认值为<code>0</code>，
 *     <code>isolation</code>默认值为<code>Isolation.DEFAULT</code>，<code>timeout</code>默认值为<code>Timeout.DEFAULT</code>。</li>
 * </ul>
 *
 */
@Advice(TransactionAnnotationParser.class)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transaction {
    /**
     * 事务传播行为
     *
     * @return 事务传播行为
     */
    int propagation() default 0;

    /**
     * 事务隔离级别
     *
     * @return 事务隔离级别
     */
    int isolation() default Isolation.DEFAULT;

    /**
     * 事务超时时间。单位为秒。
     *
     * @return 事务超时时间
     */
    int timeout() default Timeout.DEFAULT;
}
