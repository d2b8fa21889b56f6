/*
 * Wraps LookupService in interface proxies made by ProxyFactory and checks what @CacheResult does.
 * Repeated calls come from the cache, null results are cached under Infinispan and memcached, key
 * templates build the cache key, and thread-level results stay with their thread. A region
 * combined with thread level is refused when the proxy is made. Infinispan is started once for the
 * class, and each LookupService counts its real calls, so a test can tell a cached result from a
 * fresh one.
 */
package com.melrivex.common.advanced.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.advanced.aop.ProxyFactory;
import com.melrivex.common.advanced.cache.annotation.CacheResult;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * @CacheResult on an interface proxy, over the embedded Infinispan cache (and memcached for null
 * results).
 */
public class CacheResultTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Argument type for the keyed template: <1.name> reads its public field, and <1.getAge()>
     * calls its method, which always returns 7.
     */
    public static class Person {
        public String name;

        Person(String name) {
            this.name = name;
        }

        public int getAge() {
            return 7;
        }
    }

    public interface Lookup {
        @CacheResult(region = "r")
        String plain(String a, int b);

        /**
         * For keyed("x", p) on LookupService this yields k/x/, then p's name, /7/ and svc, the
         * last from getName() on the target service.
         */
        @CacheResult(region = "r", key = "k/<0>/<1.name>/<1.getAge()>/<this.getName()>")
        String keyed(String a, Person p);

        @CacheResult(region = "r")
        String nothing(String a);

        @CacheResult(isThreadLevel = true)
        String threadLevel(String a);

        String getName();
    }

    public interface Refused {
        @CacheResult(region = "r", isThreadLevel = true)
        String both();
    }

    public static class RefusedService implements Refused {
        public String both() {
            return null;
        }
    }

    public static class LookupService implements Lookup {
        /**
         * Counts real invocations; the results embed the count after #, so a cached value repeats
         * an old count.
         */
        final AtomicInteger calls = new AtomicInteger();

        public String plain(String a, int b) {
            return a + b + "#" + calls.incrementAndGet();
        }

        public String keyed(String a, Person p) {
            return "keyed#" + calls.incrementAndGet();
        }

        public String nothing(String a) {
            calls.incrementAndGet();
            return null;
        }

        public String threadLevel(String a) {
            return a + "#" + calls.incrementAndGet();
        }

        public String getName() {
            return "svc";
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        CacheProvidersTest.initialize(folder, CacheProvidersTest.INFINISPAN, CacheProvidersTest.INFINISPAN_CONFIG);
    }

    @AfterClass
    public static void stop() {
        CacheHome.shutdown();
    }

    @Test
    public void secondCallWithSameArgumentsComesFromTheCache() {
        LookupService service = new LookupService();
        // "a1#1" is a, then 1, then # and the first count. The repeat keeps count 1, and the new
        // argument 2 makes a real call with count 2.
        Lookup lookup = (Lookup) ProxyFactory.create(service, (DefaultInterceptorFactory) null);
        assertEquals("a1#1", lookup.plain("a", 1));
        assertEquals("a1#1", lookup.plain("a", 1));
        assertEquals("a2#2", lookup.plain("a", 2));
        assertEquals(2, service.calls.get());
    }

    @Test
    public void nullResultIsCachedUnderInfinispanAndMemcached() throws Exception {
        assertNullResultIsCached();
        // Swaps the class's Infinispan provider for memcached; the finally block restores
        // Infinispan so later tests in this class still have their provider.
        CacheHome.shutdown();
        CacheProvidersTest.initialize(folder, CacheProvidersTest.MEMCACHED, CacheProvidersTest.MEMCACHED_CONFIG);
        try {
            assertNullResultIsCached();
        } finally {
            CacheHome.shutdown();
            start();
        }
    }

    private static void assertNullResultIsCached() {
        LookupService service = new LookupService();
        Lookup lookup = (Lookup) ProxyFactory.create(service, (DefaultInterceptorFactory) null);
        assertNull(lookup.nothing("x"));
        assertNull(lookup.nothing("x"));
        // The second null must come from the cache, so the service ran only once.
        assertEquals(1, service.calls.get());
    }

    @Test
    public void keyExpressionBuildsTheKey() {
        Lookup lookup = (Lookup) ProxyFactory.create(new LookupService(), (DefaultInterceptorFactory) null);
        assertEquals("keyed#1", lookup.keyed("x", new Person("bob")));
        // Reads the entry straight from region r, under the key the template built.
        assertEquals("keyed#1", CacheHome.getCache("r").get("k/x/bob/7/svc"));
        // A different name gives a different key, so the service is called again.
        assertEquals("keyed#2", lookup.keyed("x", new Person("ann")));
    }

    @Test
    public void threadLevelResultsStayWithTheirThread() throws Exception {
        LookupService service = new LookupService();
        final Lookup lookup = (Lookup) ProxyFactory.create(service, (DefaultInterceptorFactory) null);
        assertEquals("t#1", lookup.threadLevel("t"));
        assertEquals("t#1", lookup.threadLevel("t"));
        final String[] other = new String[1];
        // The one-slot array lets the lambda hand back its result, and join makes that write
        // visible before the assertion. The new thread does not see the first thread's cached
        // value, so it calls the service and gets count 2.
        Thread thread = new Thread(() -> other[0] = lookup.threadLevel("t"));
        thread.start();
        thread.join();
        assertEquals("t#2", other[0]);
    }

    @Test
    public void regionWithThreadLevelIsRefused() {
        try {
            // The annotation is refused when the proxy is created, not when both() is called. The
            // message names the interface's binary class name and the method.
            ProxyFactory.create(new RefusedService(), (DefaultInterceptorFactory) null);
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.CACHE_THREAD_WITH_REGION, e.getCode());
            assertEquals("Cache annotation error in method '" + Refused.class.getName() + ".both': cannot specify region for thread level cache.", e.getMessage());
        }
    }
}
