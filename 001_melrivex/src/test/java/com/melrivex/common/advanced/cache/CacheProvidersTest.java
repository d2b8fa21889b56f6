/*
 * Runs the same cache tests once for each provider row in providers(). Each test writes its
 * provider's XML to a temporary file and starts CacheHome with it, and shutdown() stops CacheHome
 * after every test so the next test starts clean. The tests check that regions keep their keys
 * apart, that entries expire, that hit and miss statistics are counted, and that a DataSet read
 * from PostgreSQL survives a put and a get. Behaviour that one provider lacks is skipped with
 * assumeFalse rather than failed.
 */
package com.melrivex.common.advanced.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assume.assumeFalse;

import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.advanced.db.Executor;
import com.melrivex.common.advanced.db.dataset.DataSet;
import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.advanced.db.dataset.StaticDataSet;
import com.melrivex.common.advanced.db.provider.SimpleConnectionProvider;
import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

/**
 * Each region cache provider against its server: Infinispan embedded, memcached, Redis and
 * PostgreSQL from .ci/servers.
 */
@RunWith(Parameterized.class)
public class CacheProvidersTest {

    /**
     * Class-level, so the config files from every test and parameter run stay until the class
     * finishes.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final String INFINISPAN = "com.melrivex.common.advanced.cache.infinispan.InfinispanCacheProvider";
    static final String INFINISPAN_CONFIG = "<infinispan xmlns=\"urn:infinispan:config:9.4\"><cache-container default-cache=\"default\">"
            + "<local-cache name=\"default\"><transaction mode=\"BATCH\"/></local-cache></cache-container></infinispan>";
    static final String MEMCACHED = "com.melrivex.common.advanced.cache.memcached.MemcachedCacheProvider";
    static final String MEMCACHED_CONFIG = "<memcached><timeout>2</timeout><servers><server host=\"127.0.0.1\" port=\""
            + System.getProperty("test.memcached.port") + "\"/></servers></memcached>";

    @Parameters(name = "{0}")
    public static List<Object[]> providers() {
        // Each row holds the provider class, its config XML and the milliseconds the expiry test
        // sleeps, which must outlast the configured expiry. Infinispan's 0 is never used because
        // that test is skipped for it.
        return Arrays.asList(new Object[][] {
                {INFINISPAN, INFINISPAN_CONFIG, 0},
                {MEMCACHED, MEMCACHED_CONFIG, 3000},
                {"com.melrivex.common.advanced.cache.redis.RedisCacheProvider",
                        "<redis><expire>400</expire><servers><server host=\"127.0.0.1\" port=\""
                                + System.getProperty("test.redis.port") + "\"/></servers><database>6</database></redis>", 900}});
    }

    private final String provider;
    private final String config;
    private final long expireWait;

    public CacheProvidersTest(String provider, String config, long expireWait) {
        this.provider = provider;
        this.config = config;
        this.expireWait = expireWait;
    }

    /**
     * Writes the XML to a new file in the given folder and starts CacheHome from its path. Every
     * caller here shuts CacheHome down before it initializes again.
     */
    static void initialize(TemporaryFolder folder, String provider, String config) throws Exception {
        File file = folder.newFile();
        FileUtil.writeTextFile(file.getPath(), config);
        CacheHome.initialize(provider, file.getPath());
    }

    @BeforeClass
    public static void database() {
        SimpleConnectionProvider connections = new SimpleConnectionProvider();
        connections.addDataSource("pg", "org.postgresql.Driver", System.getProperty("test.pg.url"), "postgres", "");
        ConnectionHome.initialize(connections);
    }

    @After
    public void shutdown() {
        // Stops the provider this test started, so the next test or parameter run can initialize
        // CacheHome with a fresh config.
        CacheHome.shutdown();
    }

    @Test
    public void regionsKeepTheirEntriesApart() throws Exception {
        initialize(folder, provider, config);
        Cache a = CacheHome.getCache("a"), b = CacheHome.getCache("b");
        HashMap<String, Integer> value = new HashMap<>();
        value.put("n", 1);
        // The same key k goes into regions a and b with different values, and a key containing a
        // slash goes into a, to show that each is stored and read as its own entry.
        a.put("k", value);
        a.put("x/y", "deep");
        b.put("k", "in b");
        assertEquals(value, a.get("k"));
        assertEquals("deep", a.get("x/y"));
        assertEquals("in b", b.get("k"));
        a.remove("k");
        assertNull(a.get("k"));
        // clear empties only region a, and b's entry is checked right after; CacheHome.clear then
        // empties every region, b included.
        a.clear();
        assertNull(a.get("x/y"));
        assertEquals("in b", b.get("k"));
        CacheHome.clear();
        assertNull(CacheHome.getCache("b").get("k"));
    }

    @Test
    public void entriesExpireAsTheConfigSays() throws Exception {
        // The assumption marks the run as skipped for Infinispan before any cache is started.
        assumeFalse("Infinispan's tree nodes carry no configured expiry", provider.equals(INFINISPAN));
        initialize(folder, provider, config);
        Cache cache = CacheHome.getCache("e");
        cache.put("k", "v");
        assertEquals("v", cache.get("k"));
        // Redis sleeps 900 ms and memcached 3000 ms; after that the entry must be gone.
        Thread.sleep(expireWait);
        assertNull(cache.get("k"));
    }

    @Test
    public void statisticsCountHitsAndMisses() throws Exception {
        assumeFalse("the Redis cache keeps no statistics", provider.endsWith("RedisCacheProvider"));
        initialize(folder, provider, config);
        // The flag is global, so it is on only for the put and the two gets below, and off again
        // before the rows are read.
        CacheStatistics.setStatisticsFlag(true);
        String region = "s" + provider.hashCode(); // statistics are kept across providers
        Cache cache = CacheHome.getCache(region);
        cache.put("k", "v");
        cache.get("k");
        cache.get("none");
        CacheStatistics.setStatisticsFlag(false);
        Record row = null;
        for (Record r : CacheStatistics.getData()) {
            if (region.equals(r.get("region"))) {
                row = r;
            }
        }
        // Only the two gets count as visits: one hit on k and one miss on none, so the rate is 1
        // of 2, or 50.0.
        assertEquals(2L, row.get("visit"));
        assertEquals(1L, row.get("hit"));
        assertEquals(50.0, row.get("rate"));
        if (provider.equals(INFINISPAN)) {
            // Only Infinispan's provider is checked for a size tree here, with size 1 at the root
            // and this run's region as its first child.
            CacheSizeNode root = CacheHome.getProvider().getSizeTree();
            assertEquals(1, root.getSize());
            assertEquals(region, root.getChildren().get(0).getName());
        }
    }

    @Test
    public void dataSetFromTheDatabaseIsPutAndReadBack() throws Exception {
        initialize(folder, provider, config);
        // A two-row query ordered by n is copied into a StaticDataSet, and that copy goes into the
        // cache, so index 1 on read-back is the row named two.
        DataSet<Record> rows = StaticDataSet.create(Executor.getInstance("pg").getDataSet(
                "select 1 as n, 'one' as name union all select 2, 'two' order by n"), 10);
        Cache cache = CacheHome.getCache("d");
        cache.put("rows", rows);
        DataSet<Record> read = cache.get("rows");
        assertEquals(2, read.size());
        assertEquals("two", read.get(1).get("name"));
    }
}
