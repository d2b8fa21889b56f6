/*
 * Builds a plain-text memory report for one Redis server and prints it when run from the command
 * line. getSizeInfo reads the server's INFO output for total memory and per-database key counts,
 * then orders the databases by key count. For each database it lists the entries that
 * RedisPoolExecutor.getBigValues returns for the given size bound. Database and Item exist only so
 * those two lists can be sorted.
 */
package com.melrivex.common.advanced.redis.tool;

import com.melrivex.common.advanced.redis.RedisPoolExecutor;
import com.melrivex.common.basic.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.util.Pool;

public class RedisBigValueChecker {
    private static class Database implements Comparable<Database> {
        private int index;
        private int keyCount;

        public Database(int index, int keyCount) {
            this.index = index;
            this.keyCount = keyCount;
        }

        /**
         * Sorts ascending by key count, so the database with the fewest keys is reported first:
         * counts of 42 and 5 print the 5 line before the 42 line.
         */
        @Override
        public int compareTo(Database db) {
            return this.keyCount - db.keyCount;
        }
    }

    private static class Item implements Comparable<Item> {
        private String key;
        private long size;

        public Item(String key, long size) {
            this.key = key;
            this.size = size;
        }

        // largest values first
        @Override
        public int compareTo(Item item) {
            return Long.valueOf(item.size).compareTo(Long.valueOf(this.size));
        }
    }

    public static void main(String[] args) {
        String host = "127.0.0.1";
        int port = 6379;
        int timeout = 10000;
        int sizeBound = 10000;
        if (args.length >= 1) {
            String[] pair = StringUtil.split(args[0], ":");
            host = pair[0];
            // A bare host with no colon keeps port 6379.
            if (pair.length > 1) {
                port = Integer.parseInt(pair[1]);
            }
        }
        if (args.length >= 2) {
            timeout = Integer.parseInt(args[1]);
        }
        if (args.length >= 3) {
            sizeBound = Integer.parseInt(args[2]);
        }
        String info = getSizeInfo(host, port, timeout, sizeBound);
        System.out.println(info);
    }

    public static String getSizeInfo(String host, int port, int timeout, int sizeBound) {
        GenericObjectPoolConfig config = new GenericObjectPoolConfig();
        // The pool is created here for the whole report, every getInfoMap and getBigValues call
        // shares it, and it is destroyed when the report is done.
        Pool<Jedis> pool = new JedisPool(config, host, port, timeout);
        try {
            Map<String, String> allMap = RedisPoolExecutor.getInfoMap(pool);
            StringBuilder sb = new StringBuilder();
            sb.append("Memory: ").append(allMap.get("used_memory_human")).append('\n');
            Map<String, String> ksMap = RedisPoolExecutor.getInfoMap(pool, "keyspace");
            // Captures the first key count in a keyspace value such as
            // "keys=42,expires=3,avg_ttl=0", giving 42.
            Pattern pattern = Pattern.compile("keys=(\\d+)");
            List<Database> databases = new ArrayList<Database>();
            for (Map.Entry<String, String> entry : ksMap.entrySet()) {
                // keyspace keys look like "db0"
                int db = Integer.parseInt(entry.getKey().substring(2));
                Matcher matcher = pattern.matcher(entry.getValue());
                // If the value has no keys= field, find() fails and group(1) throws
                // IllegalStateException, which aborts the whole report.
                matcher.find();
                int keyCount = Integer.parseInt(matcher.group(1));
                databases.add(new Database(db, keyCount));
            }
            Collections.sort(databases);
            for (Database db : databases) {
                sb.append('#').append(db.index).append(": ").append(db.keyCount).append('\n');
                // One call is made per database, in ascending key-count order, with the same
                // sizeBound each time.
                Map<String, Long> bigValues = RedisPoolExecutor.getBigValues(pool, db.index, sizeBound);
                List<Item> items = new ArrayList<Item>();
                for (Map.Entry<String, Long> entry : bigValues.entrySet()) {
                    items.add(new Item(entry.getKey(), entry.getValue()));
                }
                Collections.sort(items);
                for (Item item : items) {
                    // Keys are indented four spaces under their "#index: count" header line.
                    sb.append("    ").append(item.key).append(": ").append(item.size).append('\n');
                }
            }
            return sb.toString();
        } finally {
            // Runs both on success and when any call throws, so the pool is released either way.
            pool.destroy();
        }
    }
}
