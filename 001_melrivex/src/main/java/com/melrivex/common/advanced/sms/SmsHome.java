/*
 * Holds one process-wide SmsProvider. initialize checks that the config file exists, loads the
 * named class by reflection, and builds it through its single-String constructor with the config
 * file path. getProvider returns whatever initialize or setProvider stored last, and null before
 * either has run.
 */
package com.melrivex.common.advanced.sms;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.Constructor;

/**
 * 短信处理类，保存初始化后的短信实现
 */
public class SmsHome {
    /**
     * Shared static field with no synchronization; each successful initialize and each setProvider
     * call replaces it.
     */
    private static SmsProvider provider;

    /**
     * 初始化短信处理
     *
     * @param smsProviderName 短信实现类名称
     * @param smsConfigFile   短信配置文件
     */
    public static void initialize(String smsProviderName, String smsConfigFile) {
        // 检查短信配置文件
        if (!FileUtil.fileExists(smsConfigFile)) {
            throw new SystemException(AdvancedExceptionCode.SMS_CONFIG_FILE_NOT_EXIST, smsConfigFile);
        }

        // 获取短信实现类的构造函数
        Constructor<? extends SmsProvider> constructor = null;
        try {
            Class<? extends SmsProvider> cls = ReflectUtil.getClass(smsProviderName);
            // The class must declare a constructor taking exactly one String; any failure to find
            // the class or constructor becomes SMS_PROVIDER_INVALID.
            constructor = ReflectUtil.getConstructor(cls, new Class[]{String.class});
        } catch (Exception e) {
            // 类名无效或构造函数不满足要求
            throw new SystemException(AdvancedExceptionCode.SMS_PROVIDER_INVALID, e, smsProviderName);
        }

        // 创建短信实现类，调用其构造函数
        try {
            // An exception from the provider's constructor is wrapped as SMS_INIT_FAILED, and
            // provider keeps its previous value.
            provider = ReflectUtil.newInstance(constructor, smsConfigFile);
        } catch (Exception e) {
            throw new SystemException(AdvancedExceptionCode.SMS_INIT_FAILED, e);
        }
    }

    /**
     * 获取短信提供者的实例
     *
     * @return 短信提供者的实例
     */
    public static SmsProvider getProvider() {
        return provider;
    }

    /**
     * 设置短信提供者的实例
     *
     * @param smsProvider 短信提供者的实例
     */
    public static void setProvider(SmsProvider smsProvider) {
        provider = smsProvider;
    }
}
