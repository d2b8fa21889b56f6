/*
 * Gives basket implementations two checks on stored values. One rejects a non-null value that is
 * not Serializable with an IllegalArgumentException. The other only logs a warning, naming the
 * region and key, when a value is too long.
 */
package com.melrivex.common.advanced.cache.base;

import com.melrivex.common.advanced.cache.Basket;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存篮子基础类
 */
public abstract class AbstractBasket implements Basket {

    private static final Logger logger = LoggerFactory.getLogger(AbstractBasket.class);

    /**
     * 存入缓存的内容太长时记录警告日志的阈值
     */
    private static final int WARNING_SIZE = 100000;

    protected void checkSerializable(Object value) {
        if (value != null && !(value instanceof Serializable)) {
            String message = "Failed to put value to Basket: class '" + value.getClass() + "' is not serializable";
            throw new IllegalArgumentException(message);
        }
    }

    protected void checkSize(String region, String key, int size) {
        // The comparison is strictly greater, so a size of exactly 100000 logs nothing, while
        // 100001 logs a warning.
        if (size > WARNING_SIZE) {
            logger.warn("Basket value is too long. region={}, key={}, valueLength={}", region, key, size);
        }
    }

}
