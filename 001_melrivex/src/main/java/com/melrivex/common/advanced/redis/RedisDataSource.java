package com.melrivex.common.advanced.redis;

import redis.clients.jedis.Jedis;

/**
 * Redis数据源
 */
public interface RedisDataSource {
    /**
     * 获取Jedis实例，使用结束后应调用close方法关闭
     */
    public Jedis getJedis();
}
