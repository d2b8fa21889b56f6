package com.melrivex.common.advanced.redis;

import java.util.LinkedHashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * Server-wide Redis reports on a pool.
 */
public class RedisPoolExecutor {

	private RedisPoolExecutor() {
	}

	/**
	 * The whole INFO reply as name/value pairs.
	 */
	public static Map<String, String> getInfoMap(Pool<Jedis> pool) {
		try (Jedis jedis = pool.getResource()) {
			return parseInfo(jedis.info());
		}
	}

	/**
	 * One section of the INFO reply, such as "keyspace", as name/value pairs.
	 */
	public static Map<String, String> getInfoMap(Pool<Jedis> pool, String section) {
		try (Jedis jedis = pool.getResource()) {
			return parseInfo(jedis.info(section));
		}
	}

	/**
	 * The keys of the database whose value, in its serialized (DUMP) form, is longer than sizeBound
	 * bytes, with that length.
	 */
	public static Map<String, Long> getBigValues(Pool<Jedis> pool, int db, long sizeBound) {
		try (Jedis jedis = pool.getResource()) {
			// the pool selects its own database again when the connection is next borrowed
			jedis.select(db);
			Map<String, Long> map = new LinkedHashMap<>();
			for (String key : RedisDsExecutor.scanAll(jedis, "*")) {
				// DUMP gives the length of the serialized value, not its memory use; null means
				// the key vanished after the scan.
				byte[] dump = jedis.dump(key);
				if (dump != null && dump.length > sizeBound) {
					map.put(key, (long) dump.length);
				}
			}
			return map;
		}
	}

	private static Map<String, String> parseInfo(String info) {
		Map<String, String> map = new LinkedHashMap<>();
		// INFO separates lines with CRLF. Lines starting with "#" are section headers and blank
		// lines have no colon, so both are skipped.
		for (String line : info.split("\r?\n")) {
			int index = line.indexOf(':');
			if (!line.startsWith("#") && index > 0) {
				// Splits at the first colon only, so values that contain colons stay whole.
				map.put(line.substring(0, index), line.substring(index + 1).trim());
			}
		}
		return map;
	}
}
