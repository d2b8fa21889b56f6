/*
 * Stores cache entries for one region in Redis under keys built from a shared prefix plus the
 * region. Values are turned into strings with RedisObjectNotation on write and back into objects
 * on read. put checks the value and its serialized length through the base class before writing,
 * and clear deletes every key that matches the region's prefix.
 */
package com.melrivex.common.advanced.cache.redis;

import com.melrivex.common.advanced.cache.base.AbstractBasket;
import com.melrivex.common.advanced.redis.RedisDataSource;
import com.melrivex.common.advanced.redis.RedisDsExecutor;
import com.melrivex.common.advanced.redis.RedisObjectNotation;

public class RedisBasket extends AbstractBasket {

	private RedisDataSource dataSource;

	private String region;
	private String prefix;

	public RedisBasket(RedisDataSource dataSource, String region) {
		this.dataSource = dataSource;
		this.region = region;
		// For region "user" the prefix is "Qs:Basket:user:". The trailing colon keeps clear's
		// pattern "Qs:Basket:user:*" from also matching keys of region "user2".
		this.prefix = RedisBasketProvider.PREFIX + region + ":";
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key) {
		String redisKey = toRedisKey(key);
		String value = RedisDsExecutor.get(dataSource, redisKey);
		return value == null ? null : (T) RedisObjectNotation.toObject(value);
	}

	@Override
	public void put(String key, Object value) {
		put(key, value, 0);
	}

	@Override
	public void put(String key, Object value, long timeout) {
		checkSerializable(value);

		String redisKey = toRedisKey(key);
		String serializedValue = RedisObjectNotation.toString(value);
		checkSize(region, key, serializedValue.length());
		// A timeout of zero or less stores the value with no expiry; otherwise the timeout, in
		// seconds as Basket says, is passed to psetex in milliseconds.
		if (timeout <= 0) {
			RedisDsExecutor.set(dataSource, redisKey, serializedValue);
		} else {
			RedisDsExecutor.psetex(dataSource, redisKey, timeout * 1000, serializedValue);
		}
	}

	@Override
	public void remove(String key) {
		String redisKey = toRedisKey(key);
		RedisDsExecutor.del(dataSource, redisKey);
	}

	@Override
	public void clear() {
		RedisDsExecutor.delByPattern(dataSource, prefix + "*");
	}

	private String toRedisKey(String key) {
		// Slashes become colons, so key "a/b" maps to "Qs:Basket:user:a:b"; keys "a/b" and "a:b"
		// therefore share one Redis key.
		return prefix + key.replace('/', ':');
	}
}
