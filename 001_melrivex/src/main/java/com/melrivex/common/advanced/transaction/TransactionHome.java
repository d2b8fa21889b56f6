/*
 * Keeps one static TransactionProvider, built by reflection from a class name through a (String,
 * Map) constructor that receives the config file path and optional extra settings.
 * getTransactionManager and shutdown delegate to that provider. They throw NullPointerException
 * until initialize has succeeded. TransactionInterceptor fetches the manager through here on every
 * intercepted call.
 */
package com.melrivex.common.advanced.transaction;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.transaction.provider.TransactionProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.Constructor;
import java.util.Map;

import javax.transaction.TransactionManager;

/**
 * 事务实现类，保存初始化后的事务实现
 */
public class TransactionHome {
    /**
     * Set only by initialize; a failed initialize leaves the previous provider in place.
     */
    private static TransactionProvider transactionProvider;

    /**
     * 初始化事务服务
     *
     * @param className        事务服务实现类全名
     * @param transactionFile  事务配置文件
     */
    public static void initialize(String className, String transactionFile) {
        // Passes a null map, so a provider's constructor must accept null for the additional
        // configs.
        initialize(className, transactionFile, null);
    }

    /**
     * 初始化事务服务
     *
     * @param className          事务服务实现类全名
     * @param transactionFile    事务配置文件
     * @param additionalConfigs  额外的配置信息
     */
    public static void initialize(String className, String transactionFile, Map<String, String> additionalConfigs) {
        // The file check comes first, so a missing file is reported before the provider class is
        // loaded.
        if (!FileUtil.fileExists(transactionFile)) {
            throw new SystemException(AdvancedExceptionCode.DB_TRANSACTION_CONFIG_FILE_NOT_EXIST, transactionFile);
        }

        Constructor<? extends TransactionProvider> constructor = null;
        try {
            Class<? extends TransactionProvider> cls = ReflectUtil.getClass(className);
            // Only a constructor declared exactly as (String, Map) is accepted; any lookup failure
            // is reported as DB_TRANSACTION_PROVIDER_INVALID with the class name.
            constructor = ReflectUtil.getConstructor(cls, new Class[]{String.class, Map.class});
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.DB_TRANSACTION_PROVIDER_INVALID, e,
                    className);
        }

        try {
            // The config file path and the map are passed positionally in the constructor's
            // parameter order.
            transactionProvider = ReflectUtil.newInstance(constructor, transactionFile,
                    additionalConfigs);
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.DB_TRANSACTION_INIT_FAILED, e);
        }
    }

    /**
     * 获取事务服务的提供者
     *
     * @return 事务服务提供者
     */
    public static TransactionProvider getTransactionProvider() {
        return transactionProvider;
    }

    /**
     * 获取事务管理器实例
     *
     * @return 事务管理器实例
     */
    public static TransactionManager getTransactionManager() {
        // Throws NullPointerException if initialize has not succeeded yet.
        return transactionProvider.getTransactionManager();
    }

    /**
     * 关闭事务服务
     */
    public static void shutdown() {
        transactionProvider.shutdown();
    }
}
