/*
 * Connection provider that also exposes a JTA transaction manager and redeclares shutdown from
 * ConnectionProvider.
 */
package com.melrivex.common.advanced.transaction.provider;

import com.melrivex.common.advanced.db.provider.ConnectionProvider;

import javax.transaction.TransactionManager;

/**
 * 事务提供者。
 * 
 */
public interface TransactionProvider extends ConnectionProvider {
    /**
     * 取得事务管理器
     */
    TransactionManager getTransactionManager();

    @Override
    void shutdown();

}
