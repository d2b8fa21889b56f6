/*
 * Builds a Jedis connection pool from an XML config element. If the servers element has a
 * non-empty master attribute it makes a sentinel pool, and otherwise a single-server pool. Either
 * way it then checks the server by sending INFO server through RedisDsExecutor and logs its
 * version, OS and architecture. getPoolConfig maps an optional poolConfig child onto
 * JedisPoolConfig, and getServerProperty pulls single fields out of the INFO text. The caller owns
 * the returned pool; if the check fails, the pool is destroyed and the exception is passed on.
 */
package com.melrivex.common.advanced.redis;

import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSentinelPool;
import redis.clients.util.Pool;

/**
 * Redis连接池工厂
 */
public class RedisPoolFactory {
    private static final Logger logger = LoggerFactory.getLogger(RedisPoolFactory.class);

    /**
     * 创建Redis连接池
     *
     * @param config 配置
     * @param prefix 日志前缀
     * @return Redis连接池
     */
    public static Pool<Jedis> create(Element config, String prefix) {
        Element serverEle = XmlUtil.getElement(config, "servers");
        // A missing or empty master attribute selects standalone mode; any other value is used as
        // the sentinel master name.
        String masterService = serverEle.attributeValue("master");
        int db = XmlUtil.getInt(config, "database");
        String password = StringUtil.firstNonEmpty(XmlUtil.getString(config, "password", null), null);
        // Defaults to 2000 when operationTimeout is absent; Jedis takes this value in milliseconds
        // for both connect and socket timeouts.
        int timeout = XmlUtil.getInt(config, "operationTimeout", 2000);
        JedisPoolConfig poolConfig = getPoolConfig(config);

        List<HostAndPort> servers = new ArrayList<>();
        // Each server child must carry host and port attributes, and the list keeps their document
        // order.
        for (Element serverItem : serverEle.elements("server")) {
            String host = XmlUtil.getStringAttr(serverItem, "host");
            int port = XmlUtil.getIntAttr(serverItem, "port");
            servers.add(new HostAndPort(host, port));
        }

        Pool<Jedis> pool;
        if (StringUtil.isEmpty(masterService)) {
            // Standalone mode
            if (servers.size() != 1) {
                throw new RuntimeException("For standalone mode, server count should be 1.");
            }
            HostAndPort server = servers.get(0);
            String host = server.getHost();
            int port = server.getPort();
            logger.info("{}: mode=standalone, host={}, port={}, database={}", prefix, host, port, db);
            pool = new JedisPool(poolConfig, host, port, timeout, password, db);
        } else {
            // Sentinel mode
            if (servers.size() < 3) {
                throw new RuntimeException("For sentinel mode, server count should be 3 or greater.");
            }
            logger.info("{}: mode=sentinel, master={}, database={}", prefix, masterService, db);
            // Sentinels are passed as host:port strings, and the HashSet keeps one copy of a
            // repeated pair, so the same host and port listed three times passes the count check
            // but yields a single sentinel.
            Set<String> sentinels = new HashSet<>();
            for (HostAndPort server : servers) {
                String host = server.getHost();
                int port = server.getPort();
                logger.info("    sentinel: host={}, port={}", host, port);
                sentinels.add(host + ":" + port);
            }
            pool = new JedisSentinelPool(masterService, sentinels, poolConfig, timeout, password, db);
        }

        // log server information; a pool whose server does not answer is destroyed before the
        // error goes on
        try {
            // The INFO call borrows a connection from the new pool, so an unreachable server fails
            // here instead of at first use.
            String info = RedisDsExecutor.info(new RedisPoolDataSource(pool), "server");
            String version = getServerProperty(info, "redis_version");
            String os = getServerProperty(info, "os");
            String bits = getServerProperty(info, "arch_bits");
            logger.info("Redis server information: version={}, os={}, arch={}bit", version, os, bits);
        } catch (RuntimeException e) {
            // The pool is destroyed before rethrowing so that a failed create does not leave
            // pooled connections or sentinel listeners behind.
            pool.destroy();
            throw e;
        }

        return pool;
    }

    private static String getServerProperty(String info, String name) {
        // MULTILINE lets ^ and $ match at each line of the INFO reply, so "os:..." is found
        // wherever it appears; group 1 is the text after the colon, trimmed, and "unknown" is
        // returned when the field is absent.
        Matcher m = Pattern.compile("^" + name + ":(.*)$", Pattern.MULTILINE).matcher(info);
        return m.find() ? m.group(1).trim() : "unknown";
    }

    /**
     * 从XML节点中获取连接池配置信息
     *
     * @param parent 父节点
     * @return 连接池配置信息
     */
    private static JedisPoolConfig getPoolConfig(Element parent) {
        JedisPoolConfig pc = new JedisPoolConfig();
        Element config = parent.element("poolConfig");
        // Without a poolConfig child, the JedisPoolConfig defaults are used unchanged; with one,
        // each absent setting falls back to the default written beside it here.
        if (config != null) {
            pc.setMaxTotal(XmlUtil.getInt(config, "maxTotal", 8));
            pc.setMaxIdle(XmlUtil.getInt(config, "maxIdle", 8));
            pc.setMinIdle(XmlUtil.getInt(config, "minIdle", 0));
            pc.setLifo(XmlUtil.getBoolean(config, "lifo", true));
            // In commons-pool2, a negative wait means a borrow blocks with no time limit when the
            // pool is exhausted and blockWhenExhausted is true.
            pc.setMaxWaitMillis(XmlUtil.getLong(config, "maxWaitMillis", -1));
            // 30 * 60 * 1000 = 1,800,000 ms, which is thirty minutes of idleness before an object
            // may be evicted.
            pc.setMinEvictableIdleTimeMillis(XmlUtil.getLong(config, "minEvictableIdleTimeMillis", 30 * 60 * 1000));
            pc.setSoftMinEvictableIdleTimeMillis(XmlUtil.getLong(config, "softMinEvictableIdleTimeMillis", -1));
            pc.setNumTestsPerEvictionRun(XmlUtil.getInt(config, "numTestsPerEvictionRun", 3));
            pc.setTestOnCreate(XmlUtil.getBoolean(config, "testOnCreate", false));
            pc.setTestOnBorrow(XmlUtil.getBoolean(config, "testOnBorrow", false));
            pc.setTestOnReturn(XmlUtil.getBoolean(config, "testOnReturn", false));
            pc.setTestWhileIdle(XmlUtil.getBoolean(config, "testWhileIdle", false));
            // In commons-pool2, a non-positive value starts no evictor thread, so the
            // idle-eviction and testWhileIdle settings above only take effect once this is set
            // positive.
            pc.setTimeBetweenEvictionRunsMillis(XmlUtil.getLong(config, "timeBetweenEvictionRunsMillis", -1));
            pc.setEvictionPolicyClassName(XmlUtil.getString(config, "evictionPolicyClassName",
                    "org.apache.commons.pool2.impl.DefaultEvictionPolicy"));
            pc.setBlockWhenExhausted(XmlUtil.getBoolean(config, "blockWhenExhausted", true));
            pc.setJmxEnabled(XmlUtil.getBoolean(config, "jmxEnabled", true));
            pc.setJmxNamePrefix(XmlUtil.getString(config, "jmxNamePrefix", "pool"));
            // jmxNameBase is set only when the element is present and non-empty; otherwise the
            // pool's own JMX naming applies.
            if (!XmlUtil.isEmpty(config, "jmxNameBase")) {
                pc.setJmxNameBase(XmlUtil.getString(config, "jmxNameBase"));
            }
        }
        return pc;
    }
}
