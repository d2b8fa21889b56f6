/*
 * Static wrappers around Jedis commands, plus pattern-based bulk operations and conditional
 * writes. The pattern methods first gather every matching key with a full SCAN loop on one
 * connection, then act on that list with the same connection. The conditional writes pass their
 * arguments to a Lua script through eval and turn the script's reply into a boolean or a
 * CasResult.
 */
package com.melrivex.common.advanced.redis;

import com.melrivex.common.advanced.redis.type.CasResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Redis commands on a data source: each call borrows a Jedis, runs its command and gives the Jedis
 * back. The check-and-act commands run as one Lua script, so no other client acts in between.
 */
public class RedisDsExecutor {

	/**
	 * Used both as the SCAN COUNT hint and as the batch size for DEL in delByPattern, so one DEL
	 * carries at most 1000 keys.
	 */
	private static final int SCAN_COUNT = 1000;

	/**
	 * Replies {1, old} when the number matched and was incremented, else {0, old}. tonumber
	 * compares numerically, so a stored "05" matches 5. When the key is missing the old value is
	 * nil, and Redis cuts the reply array at the first nil, leaving a one-element list.
	 */
	private static final String CHECK_AND_INCR = "local v = redis.call('get', KEYS[1]) "
			+ "if tonumber(v or '0') == tonumber(ARGV[1]) then redis.call('incr', KEYS[1]) return {1, v} end "
			+ "return {0, v}";

	/**
	 * Same check on one hash field: ARGV[1] is the field, ARGV[2] the expected number.
	 */
	private static final String HCHECK_AND_INCR = "local v = redis.call('hget', KEYS[1], ARGV[1]) "
			+ "if tonumber(v or '0') == tonumber(ARGV[2]) then redis.call('hincrby', KEYS[1], ARGV[1], 1) return {1, v} end "
			+ "return {0, v}";

	// ARGV[1] is '1' when the old value is null, that is when the key must be missing
	private static final String CHECK_AND_SET = "local v = redis.call('get', KEYS[1]) "
			+ "if (ARGV[1] == '1' and not v) or (ARGV[1] == '0' and v == ARGV[2]) then redis.call('set', KEYS[1], ARGV[3]) return {1, v} end "
			+ "return {0, v}";

	/**
	 * The field is passed last as ARGV[4], so ARGV[1] to ARGV[3] mean the same here as in
	 * CHECK_AND_SET.
	 */
	private static final String HCHECK_AND_SET = "local v = redis.call('hget', KEYS[1], ARGV[4]) "
			+ "if (ARGV[1] == '1' and not v) or (ARGV[1] == '0' and v == ARGV[2]) then redis.call('hset', KEYS[1], ARGV[4], ARGV[3]) return {1, v} end "
			+ "return {0, v}";

	/**
	 * Returns 0 without writing when the stored value already equals the new one; a missing key
	 * reads as nil, never equal, so it is set.
	 */
	private static final String SET_ON_NOT_EQUAL = "if redis.call('get', KEYS[1]) == ARGV[1] then return 0 end "
			+ "redis.call('set', KEYS[1], ARGV[1]) return 1";

	/**
	 * Same rule for one hash field: ARGV[1] is the field, ARGV[2] the value.
	 */
	private static final String HSET_ON_FIELD_NOT_EQUAL = "if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then return 0 end "
			+ "redis.call('hset', KEYS[1], ARGV[1], ARGV[2]) return 1";

	// ARGV holds field, value pairs
	private static final String HMSET_ON_KEY_EXIST = "if redis.call('exists', KEYS[1]) == 0 then return 0 end "
			+ "redis.call('hmset', KEYS[1], unpack(ARGV)) return 1";

	// ARGV[1] and ARGV[2] are the test field and value, then field, value pairs
	private static final String HMSET_ON_FIELD_EQUAL = "if redis.call('hget', KEYS[1], ARGV[1]) ~= ARGV[2] then return 0 end "
			+ "redis.call('hmset', KEYS[1], unpack(ARGV, 3)) return 1";

	// ARGV holds field, increment pairs
	private static final String HMINCR_ON_KEY_EXIST = "if redis.call('exists', KEYS[1]) == 0 then return 0 end "
			+ "for i = 1, #ARGV, 2 do redis.call('hincrby', KEYS[1], ARGV[i], ARGV[i + 1]) end return 1";

	private RedisDsExecutor() {
	}

	public static boolean exists(RedisDataSource ds, String key) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.exists(key);
		}
	}

	public static long del(RedisDataSource ds, String... keys) {
		// Returns before borrowing a connection, since DEL needs at least one key.
		if (keys.length == 0) {
			return 0;
		}
		try (Jedis jedis = ds.getJedis()) {
			return jedis.del(keys);
		}
	}

	public static String rename(RedisDataSource ds, String oldKey, String newKey) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.rename(oldKey, newKey);
		}
	}

	/**
	 * KEYS walks the whole keyspace in one command; the scan-based methods below spread that work
	 * over many calls.
	 */
	public static Set<String> keys(RedisDataSource ds, String pattern) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.keys(pattern);
		}
	}

	/**
	 * Returns a single page; the caller goes on with the returned cursor until it is "0" again.
	 */
	public static ScanResult<String> scan(RedisDataSource ds, String cursor, ScanParams params) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.scan(cursor, params);
		}
	}

	public static String get(RedisDataSource ds, String key) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.get(key);
		}
	}

	public static List<String> mget(RedisDataSource ds, String... keys) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.mget(keys);
		}
	}

	public static String set(RedisDataSource ds, String key, String value) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.set(key, value);
		}
	}

	public static long incr(RedisDataSource ds, String key) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.incr(key);
		}
	}

	/**
	 * Sets the value with a time to live in milliseconds.
	 */
	public static String psetex(RedisDataSource ds, String key, long milliseconds, String value) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.psetex(key, milliseconds, value);
		}
	}

	public static boolean hexists(RedisDataSource ds, String key, String field) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hexists(key, field);
		}
	}

	public static String hget(RedisDataSource ds, String key, String field) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hget(key, field);
		}
	}

	public static Map<String, String> hgetAll(RedisDataSource ds, String key) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hgetAll(key);
		}
	}

	public static List<String> hmget(RedisDataSource ds, String key, String... fields) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hmget(key, fields);
		}
	}

	public static long hset(RedisDataSource ds, String key, String field, String value) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hset(key, field, value);
		}
	}

	public static long hsetnx(RedisDataSource ds, String key, String field, String value) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hsetnx(key, field, value);
		}
	}

	public static String hmset(RedisDataSource ds, String key, Map<String, String> hash) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hmset(key, hash);
		}
	}

	public static long hdel(RedisDataSource ds, String key, String... fields) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hdel(key, fields);
		}
	}

	public static long hincrBy(RedisDataSource ds, String key, String field, long value) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hincrBy(key, field, value);
		}
	}

	public static Set<String> hkeys(RedisDataSource ds, String key) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.hkeys(key);
		}
	}

	/**
	 * Keys and arguments reach the script separately as KEYS and ARGV; every script in this class
	 * touches only KEYS[1].
	 */
	public static Object eval(RedisDataSource ds, String script, String[] keys, String... args) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.eval(script, Arrays.asList(keys), Arrays.asList(args));
		}
	}

	public static String flushDb(RedisDataSource ds) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.flushDB();
		}
	}

	/**
	 * The server's time in milliseconds.
	 */
	public static long time(RedisDataSource ds) {
		try (Jedis jedis = ds.getJedis()) {
			List<String> time = jedis.time();
			// TIME replies seconds and microseconds as text: 12 seconds and 345678 microseconds
			// give 12000 + 345 = 12345 milliseconds, the sub-millisecond part dropped.
			return Long.parseLong(time.get(0)) * 1000 + Long.parseLong(time.get(1)) / 1000;
		}
	}

	public static String info(RedisDataSource ds, String section) {
		try (Jedis jedis = ds.getJedis()) {
			return jedis.info(section);
		}
	}

	/**
	 * Deletes every key that matches the pattern, found with SCAN; returns how many were deleted.
	 */
	public static long delByPattern(RedisDataSource ds, String pattern) {
		// The scan and every delete use this one connection.
		try (Jedis jedis = ds.getJedis()) {
			List<String> keys = scanAll(jedis, pattern);
			long count = 0;
			// Deletes in slices of SCAN_COUNT: 2500 keys give DEL calls of 1000, 1000 and 500. DEL
			// counts only keys that still existed, so a key removed between scan and delete, or
			// listed twice by SCAN, adds nothing.
			for (int i = 0; i < keys.size(); i += SCAN_COUNT) {
				List<String> part = keys.subList(i, Math.min(i + SCAN_COUNT, keys.size()));
				count += jedis.del(part.toArray(new String[part.size()]));
			}
			return count;
		}
	}

	/**
	 * Deletes the key and the keys below it, those that start with the key and a colon.
	 */
	public static long delWithChildren(RedisDataSource ds, String key) {
		// The key itself is deleted by name and its children by pattern, with glob characters in
		// the key escaped first, so "a*" looks for "a\*:*" and matches only keys starting with the
		// literal "a*:". The two deletes run as separate commands.
		return del(ds, key) + delByPattern(ds, escapePattern(key) + ":*");
	}

	/**
	 * Deletes the fields from every hash whose key matches the pattern; returns how many fields
	 * were deleted.
	 */
	public static long hdelByPattern(RedisDataSource ds, String keyPattern, String... fields) {
		try (Jedis jedis = ds.getJedis()) {
			long count = 0;
			for (String key : scanAll(jedis, keyPattern)) {
				// HDEL returns how many of the fields existed in that hash, so the total counts
				// removed fields, not keys.
				count += jedis.hdel(key, fields);
			}
			return count;
		}
	}

	/**
	 * Increments the number when it equals oldValue (a missing key counts as 0).
	 */
	public static CasResult<Long> checkAndIncr(RedisDataSource ds, String key, long oldValue) {
		// The expected value goes as decimal text and is compared numerically by the script.
		return toLongResult(eval(ds, CHECK_AND_INCR, new String[] {key}, Long.toString(oldValue)));
	}

	/**
	 * A missing field counts as 0, as a missing key does in checkAndIncr.
	 */
	public static CasResult<Long> hcheckAndIncr(RedisDataSource ds, String key, String field, long oldValue) {
		return toLongResult(eval(ds, HCHECK_AND_INCR, new String[] {key}, field, Long.toString(oldValue)));
	}

	/**
	 * Sets newValue when the value equals oldValue; a null oldValue means the key must be missing.
	 */
	public static CasResult<String> checkAndSet(RedisDataSource ds, String key, String oldValue, String newValue) {
		// Arguments are the flag, the comparison value and the new value. With a null oldValue the
		// flag is "1" and the second argument is ignored by the script; so oldValue "" expects an
		// existing empty value, while null expects no key at all.
		return toStringResult(eval(ds, CHECK_AND_SET, new String[] {key}, oldValue == null ? "1" : "0",
				oldValue == null ? "" : oldValue, newValue));
	}

	public static CasResult<String> hcheckAndSet(RedisDataSource ds, String key, String field, String oldValue,
			String newValue) {
		// Arguments are flag, old, new and field, matching ARGV[1] to ARGV[4] of HCHECK_AND_SET.
		return toStringResult(eval(ds, HCHECK_AND_SET, new String[] {key}, oldValue == null ? "1" : "0",
				oldValue == null ? "" : oldValue, newValue, field));
	}

	/**
	 * True only when the script wrote, that is when the key was missing or held a different value.
	 */
	public static boolean setOnNotEqual(RedisDataSource ds, String key, String value) {
		return isOne(eval(ds, SET_ON_NOT_EQUAL, new String[] {key}, value));
	}

	public static boolean hsetOnFieldNotEqual(RedisDataSource ds, String key, String field, String value) {
		return isOne(eval(ds, HSET_ON_FIELD_NOT_EQUAL, new String[] {key}, field, value));
	}

	/**
	 * The hashes of the keys, in one round trip; keys with no hash are left out.
	 */
	public static Map<String, Map<String, String>> mhgetAll(RedisDataSource ds, String... keys) {
		try (Jedis jedis = ds.getJedis()) {
			return mhgetAll(jedis, Arrays.asList(keys));
		}
	}

	/**
	 * The scan and the pipelined reads share one connection; a key deleted in between comes back
	 * with an empty hash and is left out.
	 */
	public static Map<String, Map<String, String>> mhgetAllByPattern(RedisDataSource ds, String pattern) {
		try (Jedis jedis = ds.getJedis()) {
			return mhgetAll(jedis, scanAll(jedis, pattern));
		}
	}

	public static boolean hmsetOnKeyExist(RedisDataSource ds, String key, Map<String, String> hash) {
		// The map is flattened to field, value, field, value and so on, with values sent through
		// String.valueOf.
		return isOne(eval(ds, HMSET_ON_KEY_EXIST, new String[] {key}, pairs(new ArrayList<String>(), hash)));
	}

	public static boolean hmsetOnFieldEqual(RedisDataSource ds, String key, String testField, String testValue,
			Map<String, String> hash) {
		// The test field and value lead the list, so the script's unpack(ARGV, 3) passes only the
		// pairs to HMSET.
		return isOne(eval(ds, HMSET_ON_FIELD_EQUAL, new String[] {key},
				pairs(new ArrayList<String>(Arrays.asList(testField, testValue)), hash)));
	}

	public static boolean hmincrOnKeyExist(RedisDataSource ds, String key, Map<String, Long> incrMap) {
		// Increments go as decimal text; the script applies them one field at a time within the
		// same call.
		return isOne(eval(ds, HMINCR_ON_KEY_EXIST, new String[] {key}, pairs(new ArrayList<String>(), incrMap)));
	}

	private static Map<String, Map<String, String>> mhgetAll(Jedis jedis, List<String> keys) {
		// Queues one HGETALL per key and sends them together; responses can be read only after
		// sync, and come in the same order as keys.
		Pipeline pipeline = jedis.pipelined();
		List<Response<Map<String, String>>> responses = new ArrayList<>();
		for (String key : keys) {
			responses.add(pipeline.hgetAll(key));
		}
		pipeline.sync();
		Map<String, Map<String, String>> map = new LinkedHashMap<>();
		for (int i = 0; i < keys.size(); i++) {
			Map<String, String> hash = responses.get(i).get();
			// HGETALL gives an empty map for a missing key, so empty results are dropped; the
			// result keeps the input order of the keys.
			if (!hash.isEmpty()) {
				map.put(keys.get(i), hash);
			}
		}
		return map;
	}

	/**
	 * Package-private so RedisPoolExecutor can reuse it. Follows the cursor until the server
	 * returns "0"; SCAN may list a key more than once, and this list keeps such repeats.
	 */
	static List<String> scanAll(Jedis jedis, String pattern) {
		ScanParams params = new ScanParams().match(pattern).count(SCAN_COUNT);
		List<String> keys = new ArrayList<>();
		String cursor = ScanParams.SCAN_POINTER_START;
		do {
			ScanResult<String> result = jedis.scan(cursor, params);
			keys.addAll(result.getResult());
			cursor = result.getStringCursor();
		} while (!cursor.equals(ScanParams.SCAN_POINTER_START));
		return keys;
	}

	private static String escapePattern(String key) {
		// Puts a backslash before each of * ? [ ] and backslash itself, so "a[1]" becomes
		// "a\[1\]".
		return key.replaceAll("([*?\\[\\]\\\\])", "\\\\$1");
	}

	/**
	 * Appends key and String.valueOf(value) for each entry after whatever the list already holds,
	 * then returns the whole list as an array.
	 */
	private static String[] pairs(List<String> list, Map<String, ?> map) {
		for (Map.Entry<String, ?> entry : map.entrySet()) {
			list.add(entry.getKey());
			list.add(String.valueOf(entry.getValue()));
		}
		return list.toArray(new String[list.size()]);
	}

	private static boolean isOne(Object result) {
		// Lua integers come back from eval as Long, so only Long 1 counts; a String "1" or an
		// Integer 1 would not.
		return Long.valueOf(1).equals(result);
	}

	private static CasResult<Long> toLongResult(Object result) {
		// The reply is {flag} or {flag, old}; a one-element reply means no old value and gives
		// null. A stored value that is not a whole number makes Long.valueOf throw
		// NumberFormatException.
		List<?> list = (List<?>) result;
		String value = list.size() > 1 ? (String) list.get(1) : null;
		return new CasResult<Long>(isOne(list.get(0)), value == null ? null : Long.valueOf(value));
	}

	private static CasResult<String> toStringResult(Object result) {
		List<?> list = (List<?>) result;
		return new CasResult<String>(isOne(list.get(0)), list.size() > 1 ? (String) list.get(1) : null);
	}
}
