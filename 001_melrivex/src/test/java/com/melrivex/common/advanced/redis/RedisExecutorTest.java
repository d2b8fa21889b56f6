/*
 * Tests RedisExecutor against a running Redis server and its sentinels, with three datasources
 * read from one XML file. "default" uses database 1, "other" uses database 2, and "sentinel" uses
 * database 3 on the master the sentinels name. RedisHome is initialized once for the class and
 * stopped after it. The default database is flushed before each test, so every test starts from an
 * empty database 1. The tests cover strings, keys, hashes, patterns, compare-and-set helpers and
 * the separation of datasources.
 */
package com.melrivex.common.advanced.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrivex.common.advanced.redis.type.CasResult;
import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against the Redis server (and its sentinels) that .ci/servers starts.
 */
public class RedisExecutorTest {

    /**
     * The class rule keeps redis.xml for the whole class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * The port comes from the test.redis.port system property, defaulting to 56379.
     * RedisBigValueCheckerTest reads this same field.
     */
    static final int PORT = Integer.getInteger("test.redis.port", 56379);

    /**
     * getInstance() without an id uses the "default" datasource, which is database 1.
     */
    private final RedisExecutor redis = RedisExecutor.getInstance();

    @BeforeClass
    public static void start() throws Exception {
        String sentinels = "";
        // The sentinels sit on the three ports after PORT, which are 56380 to 56382 with the
        // default port.
        for (int i = 1; i <= 3; i++) {
            sentinels += "<server host=\"127.0.0.1\" port=\"" + (PORT + i) + "\"/>";
        }
        File file = folder.newFile("redis.xml");
        // Only "default" sets an empty password and a pool limit of 4, and only "other" sets an
        // operation timeout. "sentinel" lists sentinel addresses under the master name "mymaster".
        FileUtil.writeTextFile(file.getPath(), "<redis><datasources>"
                + "<datasource><id>default</id><servers><server host=\"127.0.0.1\" port=\"" + PORT + "\"/></servers>"
                + "<database>1</database><password></password><poolConfig><maxTotal>4</maxTotal></poolConfig></datasource>"
                + "<datasource><id>other</id><servers><server host=\"127.0.0.1\" port=\"" + PORT + "\"/></servers>"
                + "<database>2</database><operationTimeout>1000</operationTimeout></datasource>"
                + "<datasource><id>sentinel</id><servers master=\"mymaster\">" + sentinels + "</servers>"
                + "<database>3</database></datasource>"
                + "</datasources></redis>");
        RedisHome.initialize(file.getPath());
    }

    @AfterClass
    public static void stop() {
        RedisHome.stop();
    }

    @Before
    public void flush() {
        // Only database 1 is flushed here, so any test that writes elsewhere clears that database
        // itself.
        redis.flushDb();
    }

    @Test
    public void stringsAndKeys() {
        assertEquals("OK", redis.set("a", "1"));
        assertTrue(redis.exists("a"));
        // The stored "1" is incremented to 2.
        assertEquals(2, redis.incr("a"));
        // mget keeps its positions and returns null for the missing key.
        assertEquals(Arrays.asList("2", null), redis.mget("a", "none"));
        assertEquals("OK", redis.rename("a", "b"));
        assertEquals(new HashSet<>(Arrays.asList("b")), redis.keys("*"));
        redis.psetex("t", 60000, "x");
        assertEquals("x", redis.get("t"));
        assertEquals(1, redis.scan("0", new redis.clients.jedis.ScanParams().match("t")).getResult().size());
        // del counts only the keys that existed, "b" and "t", giving 2.
        assertEquals(2, redis.del("b", "t", "none"));
        // The result is compared with the local clock in milliseconds, within 5 seconds.
        assertTrue(Math.abs(redis.time() - System.currentTimeMillis()) < 5000);
        // incrby on the missing key "n" starts from 0 and returns 3, which comes back as a Long.
        assertEquals(Long.valueOf(3), redis.eval("return redis.call('incrby', KEYS[1], ARGV[1])", new String[] {"n"}, "3"));
    }

    @Test
    public void hashes() {
        // hset returns 1 for a new field, hsetnx then returns 0 because the field exists, and
        // hincrBy turns 1 into 5.
        assertEquals(1, redis.hset("h", "f", "1"));
        assertEquals(0, redis.hsetnx("h", "f", "2"));
        assertEquals(5, redis.hincrBy("h", "f", 4));
        redis.hmset("h", Collections.singletonMap("g", "x"));
        assertTrue(redis.hexists("h", "g"));
        assertEquals("x", redis.hget("h", "g"));
        assertEquals(Arrays.asList("5", "x"), redis.hmget("h", "f", "g"));
        assertEquals(new HashSet<>(Arrays.asList("f", "g")), redis.hkeys("h"));
        assertEquals(2, redis.hgetAll("h").size());
        assertEquals(1, redis.hdel("h", "g"));
    }

    @Test
    public void patternsAndKeyTrees() {
        for (String key : new String[] {"p:1", "p:2", "p:1:x", "q", "p"}) {
            redis.set(key, "v");
        }
        // delWithChildren("p:1") removes "p:1" and "p:1:x" but leaves "p" and "p:2". The missing
        // key adds 0, for a total of 2.
        assertEquals(2, redis.delWithChildren("p:1") + redis.delWithChildren("none"));
        assertEquals(new HashSet<>(Arrays.asList("p", "p:2", "q")), redis.keys("*"));
        // "p*" now matches only "p" and "p:2".
        assertEquals(2, redis.delByPattern("p*"));
        redis.hset("h:1", "a", "1");
        redis.hset("h:1", "b", "2");
        redis.hset("h:2", "a", "3");
        // Field "a" goes from both h:1 and h:2. h:2 is left empty, so Redis drops the key, and
        // only h:1 remains for the pattern read below.
        assertEquals(2, redis.hdelByPattern("h:*", "a"));
        assertEquals(Collections.singletonMap("h:1", Collections.singletonMap("b", "2")), redis.mhgetAllByPattern("h:*"));
        // h:2 no longer exists, so only h:1 is returned.
        assertEquals(1, redis.mhgetAll("h:1", "h:2").size());
    }

    @Test
    public void compareAndSetWhenItAppliesAndWhenNot() {
        // The missing key passes a check against 0 and is incremented to 1. A success carries a
        // null value.
        CasResult<Long> first = redis.checkAndIncr("n", 0);
        assertTrue(first.isSuccess());
        assertNull(first.getValue());
        // n is now 1, so the same check against 0 fails, and the failure reports the current
        // value, 1.
        CasResult<Long> stale = redis.checkAndIncr("n", 0);
        assertFalse(stale.isSuccess());
        assertEquals(Long.valueOf(1), stale.getValue());
        assertTrue(redis.hcheckAndIncr("h", "n", 0).isSuccess());
        assertFalse(redis.hcheckAndIncr("h", "n", 0).isSuccess());
        // The field was incremented only once: the first call succeeded and the second failed.
        assertEquals("1", redis.hget("h", "n"));

        // An expected value of null matches the missing key.
        assertTrue(redis.checkAndSet("s", null, "a").isSuccess());
        // The mismatch returns the stored value, "a".
        CasResult<String> miss = redis.checkAndSet("s", "b", "c");
        assertFalse(miss.isSuccess());
        assertEquals("a", miss.getValue());
        assertTrue(redis.checkAndSet("s", "a", "b").isSuccess());
        assertEquals("b", redis.get("s"));
        assertTrue(redis.hcheckAndSet("h", "s", null, "a").isSuccess());
        assertFalse(redis.hcheckAndSet("h", "s", "x", "y").isSuccess());
        assertEquals("a", redis.hget("h", "s"));

        // The write happens only when the stored value differs: "b" becomes "c", and a second "c"
        // is refused.
        assertTrue(redis.setOnNotEqual("s", "c"));
        assertFalse(redis.setOnNotEqual("s", "c"));
        assertTrue(redis.hsetOnFieldNotEqual("h", "s", "b"));
        assertFalse(redis.hsetOnFieldNotEqual("h", "s", "b"));

        Map<String, String> hash = new HashMap<>();
        hash.put("x", "1");
        // hmsetOnKeyExist writes only into a hash that already exists.
        assertFalse(redis.hmsetOnKeyExist("none", hash));
        assertTrue(redis.hmsetOnKeyExist("h", hash));
        // h.s holds "b", so only the call that expects "b" writes "y".
        assertFalse(redis.hmsetOnFieldEqual("h", "s", "other", Collections.singletonMap("y", "2")));
        assertTrue(redis.hmsetOnFieldEqual("h", "s", "b", Collections.singletonMap("y", "2")));
        assertEquals("2", redis.hget("h", "y"));
        assertFalse(redis.hmincrOnKeyExist("none", Collections.singletonMap("x", 5L)));
        // x goes from "1" to "6". The refused call on "none" leaves that key missing, which the
        // last assert confirms.
        assertTrue(redis.hmincrOnKeyExist("h", Collections.singletonMap("x", 5L)));
        assertEquals("6", redis.hget("h", "x"));
        assertFalse(redis.exists("none"));
    }

    @Test
    public void dataSourcesStayApartAndSentinelFindsTheMaster() {
        // "other" works on database 2, so it neither sees nor clears what "default" stores.
        RedisExecutor other = RedisExecutor.getInstance("other");
        other.flushDb();
        redis.set("k", "default");
        assertNull(other.get("k"));
        RedisExecutor sentinel = RedisExecutor.getInstance("sentinel");
        // The sentinel datasource works on database 3, so its "k" does not overwrite the value in
        // database 1.
        sentinel.set("k", "sentinel");
        assertEquals("sentinel", sentinel.get("k"));
        assertEquals("default", redis.get("k"));
        // The test flushes database 3 itself, because the per-test flush covers only the default
        // database.
        sentinel.flushDb();
    }
}
