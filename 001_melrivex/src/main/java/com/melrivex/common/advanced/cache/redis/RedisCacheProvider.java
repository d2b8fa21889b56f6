/*
 * Reads an XML config file in start, taking expire (default 2000) and a Jedis pool from its root
 * element, then wraps the pool in the data source passed to each RedisCache it creates. start must
 * run before getCache, since ds is null until then. clear flushes the whole Redis database, not
 * only cache keys.
 */
package com.melrivex.common.advanced.cache.redis;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheProvider;
import com.melrivex.common.advanced.cache.CacheSizeNode;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.redis.RedisDsExecutor;
import com.melrivex.common.advanced.redis.RedisPoolDataSource;
import com.melrivex.common.advanced.redis.RedisPoolFactory;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

public class RedisCacheProvider implements CacheProvider{
	private String configFileName;

	private Pool<Jedis> pool;
	private RedisPoolDataSource ds;
	private int expire;
	
	public RedisCacheProvider(String configFileName) {
		this.configFileName = configFileName;
	}
	
	@Override
	public Cache getCache(String region) {
		return new RedisCache(this, ds, region);
	}

	@Override
	public void start() {
		try(InputStream in = new FileInputStream(configFileName)){
			SAXReader reader = new SAXReader();
			Document document = reader.read(in);
			Element root = document.getRootElement();
			
			// This value goes straight to psetex in RedisCache.put, so it is in milliseconds: 2000
			// keeps an entry for two seconds.
			expire = XmlUtil.getInt(root, "expire", 2000);
			
			pool = RedisPoolFactory.create(root, "Redis cache");
			ds = new RedisPoolDataSource(pool);
			clear();
		} catch (Exception e) {
			// Any failure, whether I/O, XML or Redis, surfaces as CACHE_INIT_FAILED with the cause
			// attached.
			throw new SystemException(AdvancedExceptionCode.CACHE_INIT_FAILED, e);
		}
	}

	@Override
	public void stop() {
		pool.destroy();
	}

	@Override
	public void clear() {
		RedisDsExecutor.flushDb(ds);
	}

	@Override
	public CacheSizeNode getSizeTree() {
		return null;
	}

	public int getExpire() {
		return expire;
	}
	
}
