/*
 * Static holder for the listener that receives transaction execution events. It defaults to a
 * SimpleExecutionListener of type "transaction" and can be replaced, and it forwards commit
 * callbacks to TransactionInterceptor.
 */
package com.melrivex.common.advanced.transaction.monitor;

import com.melrivex.common.advanced.transaction.annotation.TransactionInterceptor;
import com.melrivex.common.advanced.type.ExecutionListener;
import com.melrivex.common.advanced.type.SimpleExecutionListener;

/**
 * 事务监视类
 * 
 */
public class TransactionListenerHome {

    private static ExecutionListener<TransactionInfo> listener = new SimpleExecutionListener<TransactionInfo>("transaction");

    public static ExecutionListener<TransactionInfo> getListener() {
        return listener;
    }

    public static void setListener(ExecutionListener<TransactionInfo> listener) {
        // Replaces the listener for all later callers in the JVM.
        TransactionListenerHome.listener = listener;
    }

    public static void addCurrentTransactionCommitListener(Runnable listener) {
        TransactionInterceptor.addCommitListener(listener);
    }
}
