/*
 * Adapts a Jedis pool to RedisDataSource; each getJedis borrows a resource from the pool, which
 * the caller must close.
 */
package com.melrivex.common.advanced.redis;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * 基于Redis连接池的数据源
 */
public class RedisPoolDataSource implements RedisDataSource {
    private Pool<Jedis> pool;

    public RedisPoolDataSource(Pool<Jedis> pool) {
        this.pool = pool;
    }

    @Override
    public Jedis getJedis() {
        return pool.getResource();
    }
}
