/*
 * Runs one shared scenario on two basket providers, Redis and in-memory maps, both reached through
 * BasketHome. It checks that values come back equal, that baskets with different names stay apart,
 * that remove and clear act on one basket only, and that a timed entry ends after its seconds
 * pass. The map test also reads the provider's private entry map to check that the background
 * cleaner drops expired entries by itself.
 */
package com.melrivex.common.advanced.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melrivex.common.advanced.cache.map.MapBasketProvider;
import com.melrivex.common.advanced.cache.redis.RedisBasketProvider;
import com.melrivex.common.advanced.redis.RedisPoolDataSource;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Map baskets in memory, Redis baskets against the server from .ci/servers.
 */
public class BasketTest {

    /**
     * Port from the test.redis.port system property, a 2000 ms timeout, no password and database
     * 7; the Redis test clears the provider before use.
     */
    private static final JedisPool pool = new JedisPool(new JedisPoolConfig(), "127.0.0.1",
            Integer.getInteger("test.redis.port"), 2000, null, 7);

    @AfterClass
    public static void close() {
        // Stops the basket cleaner first, then closes the pool's connections.
        BasketCleaner.stop();
        pool.destroy();
    }

    private static void putGetRemoveClearAndExpire(Basket a, Basket b) throws Exception {
        Date date = new Date(123456789L);
        a.put("k", date);
        a.put("n", 42L);
        b.put("k", "other");
        assertEquals(date, a.get("k"));
        assertEquals(Long.valueOf(42), a.get("n"));
        a.remove("n");
        assertNull(a.get("n"));
        a.clear();
        assertNull(a.get("k"));
        assertEquals("other", b.get("k"));
        // A one-second entry is still there after 400 ms and gone after about 1300 ms, while the
        // 30-second one stays.
        b.put("ttl", "short", 1);
        b.put("long", "long", 30);
        Thread.sleep(400);
        assertEquals("short", b.get("ttl"));
        Thread.sleep(900);
        assertNull(b.get("ttl"));
        assertEquals("long", b.get("long"));
    }

    @Test
    public void redisBaskets() throws Exception {
        BasketHome.initialize(new RedisBasketProvider(new RedisPoolDataSource(pool)));
        BasketHome.getProvider().clear();
        putGetRemoveClearAndExpire(BasketHome.getBasket("a"), BasketHome.getBasket("b"));
    }

    @Test
    public void mapBasketsAndTheirCleaner() throws Exception {
        // A 200 ms interval lets the cleaner run at least twice during the 500 ms wait below.
        BasketCleaner.setInterval(200);
        BasketHome.initialize(MapBasketProvider.getInstance());
        putGetRemoveClearAndExpire(BasketHome.getBasket("a"), BasketHome.getBasket("b"));
        // Reflection reads the stored entries themselves, so the check sees what the cleaner
        // removed rather than what get returns.
        Field field = MapBasketProvider.class.getDeclaredField("map");
        field.setAccessible(true);
        Map<?, ?> entries = (Map<?, ?>) field.get(MapBasketProvider.getInstance());
        Thread.sleep(500);
        assertEquals(2, entries.size()); // "ttl" is gone, "b/k" and "b/long" stay
    }
}
