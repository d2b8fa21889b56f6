/*
 * Holds Jedis connection pools by datasource id, built from the datasource elements of an XML file
 * through RedisPoolFactory. getDataSource wraps the pool for an id in a new RedisPoolDataSource on
 * each call, and stop destroys every pool and empties the map. A null id always means the default
 * datasource.
 */
package com.melrivex.common.advanced.redis;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import redis.clients.jedis.Jedis;
import redis.clients.util.Pool;

/**
 * Redis管理类
 */
public class RedisHome {
	public final static String DATASOURCE_DEFAULT = "default";
	private static Map<String, Pool<Jedis>> poolMap = new HashMap<>();
	
	/**
	 * The map is not cleared first, so each call adds to what earlier calls loaded, and a repeated
	 * id replaces the earlier map entry.
	 */
	public static synchronized void initialize(String configFileName) {
		try (InputStream in = new FileInputStream(configFileName)) {
			SAXReader reader = new SAXReader();
			Document document = reader.read(in);
			Element root = document.getRootElement();

			//读取数据源
			for (Element item: (List<Element>) (List<?>) root.selectNodes("datasources/datasource")) {
				String id = XmlUtil.getString(item, "id");
				poolMap.put(id, RedisPoolFactory.create(item, "Redis database '" + id + "'"));
			}
		} catch (Exception e) {
			throw new SystemException(AdvancedExceptionCode.CACHE_INIT_FAILED, e);
		}
	}
	
	public static void stop() {
		for (Pool<Jedis> pool: poolMap.values()) {
			pool.destroy();
		}
		poolMap.clear();
	}
	
	@Deprecated
	public static Pool<Jedis> getPool() {
		return getPool(DATASOURCE_DEFAULT);
	}
	
	@Deprecated
	public static Pool<Jedis> getPool(String dataSourceId) {
		if (dataSourceId == null) {
			dataSourceId = DATASOURCE_DEFAULT;
		}
		return poolMap.get(dataSourceId);
	}

	public static RedisDataSource getDataSource() {
		return getDataSource(DATASOURCE_DEFAULT);
	}

	public static RedisDataSource getDataSource(String dataSourceId) {
		if (dataSourceId == null) {
			dataSourceId = DATASOURCE_DEFAULT;
		}
		Pool<Jedis> pool = poolMap.get(dataSourceId);
		// An unknown id yields null rather than an exception, so callers must check the result
		// before calling getJedis.
		return pool == null ? null : new RedisPoolDataSource(pool);
	}

}
