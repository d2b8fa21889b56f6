/*
 * Caches values in Redis per region using versioned keys: every data key embeds the region's
 * current version, so clear only increments the version counter and old entries become
 * unreachable, left to expire rather than deleted. A static map remembers the last version seen
 * for each region, letting get fetch version and data in one mget round trip when that guess is
 * right. put reads the version, creating it with INCR (which yields 1) if absent, and writes with
 * the provider's expire.
 */
package com.melrivex.common.advanced.cache.redis;

import com.melrivex.common.advanced.cache.Cache;
import com.melrivex.common.advanced.cache.CacheSensitive;
import com.melrivex.common.advanced.redis.RedisDataSource;
import com.melrivex.common.advanced.redis.RedisDsExecutor;
import com.melrivex.common.advanced.redis.RedisObjectNotation;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RedisCache implements Cache {

	private static final String DELIMITER = ":";
	private static final String PREFIX_VERSION = "version" + DELIMITER;
	private static final String PREFIX_DATA = "data" + DELIMITER;

	private RedisCacheProvider provider;
	private RedisDataSource ds;
	private String region;
	/**
	 * Static, so every RedisCache instance for the same region name shares one remembered version,
	 * even across providers.
	 */
	private static Map<String, Long> versionMap = Collections.synchronizedMap(new HashMap<String, Long>());

	public RedisCache(RedisCacheProvider provider, RedisDataSource ds, String region) {
		this.provider = provider;
		this.ds = ds;
		this.region = region;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T get(String key) {
		Long localVersion = versionMap.get(region);
		// With no remembered version, 1 is guessed, the value INCR gives a fresh counter.
		long expectedVersion = localVersion == null ? 1 : localVersion;

		String versionKey = getVersionKey();
		String dataKey = getDataKey(expectedVersion, key);

		List<String> list = RedisDsExecutor.mget(ds, versionKey, dataKey);
		// No version key means no data key of the region can be reached, so the data half of the
		// mget is ignored.
		if (list.get(0) == null) {
			return null;
		}
		long fetchedVersion = Long.parseLong(list.get(0));
		String value = list.get(1);
		if (localVersion == null || fetchedVersion != localVersion) {
			versionMap.put(region, fetchedVersion);
		}
		// A wrong guess costs a second read: remembered 1, fetched 3, so data:r:1:key from the
		// mget is dropped and data:r:3:key is read instead.
		if (fetchedVersion != expectedVersion) {
			value = RedisDsExecutor.get(ds, getDataKey(fetchedVersion, key));
		}
		return value == null ? null : (T) RedisObjectNotation.toObject(value);
	}

	private long getVersion(boolean initIfNotExists) {
		String versionKey = getVersionKey();
		String strVersion = RedisDsExecutor.get(ds, versionKey);
		if (strVersion == null) {
			if (initIfNotExists) {
				long v = RedisDsExecutor.incr(ds, versionKey);
				versionMap.put(region, v);
				return v;
			} else {
				return 0;
			}
		} else {
			long v = Long.parseLong(strVersion);
			versionMap.put(region, v);
			return v;
		}
	}

	@Override
	public void put(String key, Object value) {
		if (value instanceof CacheSensitive) {
			((CacheSensitive) value).beforePutToCache();
		}
		long version = getVersion(true);
		String dataKey = getDataKey(version, key);
		long expire = provider.getExpire();
		String serializedValue = RedisObjectNotation.toString(value);
		RedisDsExecutor.psetex(ds, dataKey, expire, serializedValue);
	}

	@Override
	public void remove(String key) {
		// Passing false leaves a missing version key uncreated; 0 then means nothing was stored,
		// so remove does nothing.
		long version = getVersion(false);
		if (version > 0) {
			String dataKey = getDataKey(version, key);
			RedisDsExecutor.delWithChildren(ds, dataKey);
		}
	}

	@Override
	public void clear() {
		long version = RedisDsExecutor.incr(ds, getVersionKey());
		versionMap.put(region, version);
	}

	private String getVersionKey() {
		return PREFIX_VERSION + region;
	}

	private String getDataKey(long version, String key) {
		return PREFIX_DATA + region + DELIMITER + version + DELIMITER + key.replace('/', ':');
	}
}
