package com.melrivex.common.advanced.transaction.annotation;

/**
 * 事务超时时间
 */
public class Timeout {
    /**
     * 使用默认事务超时时间
     */
    public static final int DEFAULT = -1;
}
