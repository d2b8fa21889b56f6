package com.melrivex.common.advanced.redis;

import com.melrivex.common.advanced.redis.type.CasResult;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

/**
 * Redis执行器
 */
public class RedisExecutor {
	/**
	 * The datasource is resolved again on every call, so an executor stays valid across RedisHome
	 * restarts.
	 */
	private String dataSourceId;
	/**
	 * One executor is cached per datasource id; the map is concurrent, and concurrent first calls
	 * may each create an instance, of which the later put stays.
	 */
	private static Map<String, RedisExecutor> instances = new ConcurrentHashMap<>();

	public static RedisExecutor getInstance() {
		return getInstance(RedisHome.DATASOURCE_DEFAULT);
	}

	/**
	 * A null id means the default datasource.
	 */
	public static RedisExecutor getInstance(String dataSourceId) {
		if (dataSourceId == null) {
			dataSourceId = RedisHome.DATASOURCE_DEFAULT;
		}
		RedisExecutor instance = instances.get(dataSourceId);
		if (instance == null) {
			instance = new RedisExecutor(dataSourceId);
			instances.put(dataSourceId, instance);
		}
		return instance;
	}

	private RedisExecutor(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * Returns null for an unknown id; RedisDsExecutor receives that null as is.
	 */
	private RedisDataSource getDataSource() {
		return RedisHome.getDataSource(dataSourceId);
	}

	/**
	 * 检查key是否存在
	 * @param key
	 * @return
	 */
	public boolean exists(String key) {
		return RedisDsExecutor.exists(getDataSource(), key);
	}

	/**
	 * 删除键
	 * @param keys
	 * @return
	 */
	public long del(String... keys) {
		return RedisDsExecutor.del(getDataSource(), keys);
	}

	/**
	 * 重命名key
	 * @param oldKey
	 * @param newKey
	 * @return
	 */
	public String rename(String oldKey, String newKey) {
		return RedisDsExecutor.rename(getDataSource(), oldKey, newKey);
	}

	/**
	 * 按模式查找所有keys
	 * @param pattern
	 * @return
	 */
	public Set<String> keys(String pattern) {
		return RedisDsExecutor.keys(getDataSource(), pattern);
	}

	/**
	 * 按模式遍历所有keys（hash表结构）
	 * @param cursor
	 * @param params
	 * @return
	 */
	public ScanResult<String> scan(String cursor, ScanParams params) {
		return RedisDsExecutor.scan(getDataSource(), cursor, params);
	}

	/**
	 * 获取指定key对应的value
	 * @param key
	 * @return
	 */
	public String get(String key) {
		return RedisDsExecutor.get(getDataSource(), key);
	}

	/**
	 * 获取给定keys对应的所有values
	 * @param keys
	 * @return
	 */
	public List<String> mget(String... keys) {
		return RedisDsExecutor.mget(getDataSource(), keys);
	}

	/**
	 * 将key的value值设为给定值
	 * @param key
	 * @param value
	 * @return
	 */
	public String set(String key, String value) {
		return RedisDsExecutor.set(getDataSource(), key, value);
	}
	
	/**
	 * 将key的value值加一，若key不存在，则以0作为初始值递增
	 * @param key
	 * @return
	 */
	public long incr(String key) {
		return RedisDsExecutor.incr(getDataSource(), key);
	}
	
	/**
	 * 将key的value值设为给定的value，并且设置超时时间(毫秒)
	 * @param key
	 * @param expire
	 * @param value
	 * @return
	 */
	public String psetex(String key, long expire, String value) {
		return RedisDsExecutor.psetex(getDataSource(), key, expire, value);
	}
	
	/**
	 * 判断key的hash表field是否存在
	 * @param key
	 * @param field
	 * @return
	 */
	public boolean hexists(String key, String field) {
		return RedisDsExecutor.hexists(getDataSource(), key, field);
	}
		
	/**
	 * 获取key的hash表field的值
	 * @param key
	 * @param field
	 * @return
	 */
	public String hget(String key, String field) {
		return RedisDsExecutor.hget(getDataSource(), key, field);
	}
	
	/**
	 * 获取指定key的hash表全部键值对
	 * @param key
	 * @return
	 */
	public Map<String, String> hgetAll(String key) {
		return RedisDsExecutor.hgetAll(getDataSource(), key);
	}
	
	/**
	 * 获取指定key的hash表多个field的值
	 * @param key
	 * @param fields
	 * @return
	 */
	public List<String> hmget(String key, String... fields) {
		return RedisDsExecutor.hmget(getDataSource(), key, fields);
	}
	
	/**
	 * 设置指定key的hash表field的值
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public long hset(String key, String field, String value) {
		return RedisDsExecutor.hset(getDataSource(), key, field, value);
	}
	
	/**
	 * 设置指定key的hash表field的值(仅当field原值不存在)
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public long hsetnx(String key, String field, String value) {
		return RedisDsExecutor.hsetnx(getDataSource(), key, field, value);
	}

	/**
	 * 设置指定key的hash表的多个field的值
	 * @param key
	 * @param hash
	 * @return
	 */
	public String hmset(String key, Map<String, String> hash) {
		return RedisDsExecutor.hmset(getDataSource(), key, hash);
	}
	
	/**
	 * 删除指定key的hash表的多个field
	 * @param key
	 * @param fields
	 * @return
	 */
	public long hdel(String key, String... fields) {
		return RedisDsExecutor.hdel(getDataSource(), key, fields);
	}
	
	/**
	 * 对指定key的hash表field的value递增指定值
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public long hincrBy(String key, String field, long value) {
		return RedisDsExecutor.hincrBy(getDataSource(), key, field, value);
	}
	
	/**
	 * 获取指定key的hash表全部field
	 * @param key
	 * @return
	 */
	public Set<String> hkeys(String key) {
		return RedisDsExecutor.hkeys(getDataSource(), key);
	}
	
	/**
	 * 执行给定的脚本
	 * @param script
	 * @param keys
	 * @param args
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <T> T eval(String script, String[] keys, String... args) {
		// The return type is unchecked; T has to match what the script actually returns, or a
		// ClassCastException occurs at the caller.
		return (T)RedisDsExecutor.eval(getDataSource(), script, keys, args);
	}

	/**
	 * 清空当前数据库
	 * @return
	 */
	public String flushDb() {
		return RedisDsExecutor.flushDb(getDataSource());
	}

	/**
	 * 获取Redis服务器时间(毫秒)
	 * @return
	 */
	public long time() {
		return RedisDsExecutor.time(getDataSource());
	}
	
	/**
	 * 自动查找并删除指定模式下所有key
	 * @param pattern
	 * @return
	 */
	public long delByPattern(String pattern) {
		return RedisDsExecutor.delByPattern(getDataSource(), pattern);
	}
	
	/**
	 * 递归删除指定key下所有children
	 * @param pattern
	 * @return
	 */
	public long delWithChildren(String pattern) {
		// The parameter is passed through as the parent key whose children are deleted.
		return RedisDsExecutor.delWithChildren(getDataSource(), pattern);
	}
	
	/**
	 * 删除指定key的指定模式下所有field
	 * @param keyPattern
	 * @param fields
	 * @return
	 */
	public long hdelByPattern(String keyPattern, String... fields) {
		return RedisDsExecutor.hdelByPattern(getDataSource(), keyPattern, fields);
	}
	
	/**
	 * 对数字类型的key进行CAS操作
	 * @param key
	 * @param oldValue
	 * @return
	 */
	public CasResult<Long> checkAndIncr(String key, long oldValue) {
		// Returns a CasResult rather than throwing when the current value differs from oldValue.
		return RedisDsExecutor.checkAndIncr(getDataSource(), key, oldValue);
	}
	
	/**
	 * 对数字类型的key中指定field进行CAS操作
	 * @param key
	 * @param field
	 * @param oldValue
	 * @return
	 */
	public CasResult<Long> hcheckAndIncr(String key, String field, long oldValue) {
		return RedisDsExecutor.hcheckAndIncr(getDataSource(), key, field, oldValue);
	}
	
	/**
	 * 对指定key进行CAS操作
	 * @param key
	 * @param oldValue
	 * @param newValue
	 * @return
	 */
	public CasResult<String> checkAndSet(String key, String oldValue, String newValue) {
		return RedisDsExecutor.checkAndSet(getDataSource(), key, oldValue, newValue);
	}
	
	/**
	 * 对字符串类型的key中指定field进行CAS操作
	 * @param key
	 * @param field
	 * @param oldValue
	 * @param newValue
	 * @return
	 */
	public CasResult<String> hcheckAndSet(String key, String field, String oldValue, String newValue) {
		return RedisDsExecutor.hcheckAndSet(getDataSource(), key, field, oldValue, newValue);
	}

	/**
	 * 将key的value值设为给定值，如果当前值与给定值相等，不修改
	 * @param key
	 * @param value
	 * @return true - 成功
	 */
	public boolean setOnNotEqual(String key, String value) {
		// Returns true on success.
		return RedisDsExecutor.setOnNotEqual(getDataSource(), key, value);
	}

	/**
	 * 将key的hash表的field值设为给定值，如果当前值与给定值相等，不修改
	 * @param key
	 * @param field
	 * @param value
	 * @return
	 */
	public boolean hsetOnFieldNotEqual(String key, String field, String value) {
		return RedisDsExecutor.hsetOnFieldNotEqual(getDataSource(), key, field, value);
	}
	
	/**
	 * 获取多个key的hash表全部键值对
	 * @param keys
	 * @return
	 */
	public Map<String, Map<String, String>> mhgetAll(String... keys) {
		return RedisDsExecutor.mhgetAll(getDataSource(), keys);
	}

	/**
	 * 按模式获取匹配的key的hash表全部键值对
	 * @param pattern
	 * @return
	 */
	public Map<String, Map<String, String>> mhgetAllByPattern(String pattern) {
		return RedisDsExecutor.mhgetAllByPattern(getDataSource(), pattern);
	}

	

	/**
	 * 仅当key存在时，设置指定key的hash表的多个field的值
	 * @param key
	 * @param hash
	 * @return
	 */
	public boolean hmsetOnKeyExist(String key, Map<String, String> hash) {
		// Returns false when the key is absent.
		return RedisDsExecutor.hmsetOnKeyExist(getDataSource(), key, hash);
	}
	
	/**
	 * 仅当key的某field值为指定值时，设置指定key的hash表的多个field的值
	 * @param key
	 * @param testField
	 * @param testValue
	 * @param hash
	 * @return
	 */
	public boolean hmsetOnFieldEqual(String key, String testField, String testValue, Map<String, String> hash) {
		// Writes only if testField currently equals testValue.
		return RedisDsExecutor.hmsetOnFieldEqual(getDataSource(), key, testField, testValue, hash);
	}
	
	/**
	 * 仅当key存在时，对指定key的hash表的多个field的值递增指定增量值
	 * @param key
	 * @param incrMap
	 * @return
	 */
	public boolean hmincrOnKeyExist(String key, Map<String, Long> incrMap) {
		// Applies the increments only when the key exists.
		return RedisDsExecutor.hmincrOnKeyExist(getDataSource(), key, incrMap);
	}

}
