/*
 * Runs the transaction annotations end to end against a real database. setUp starts the
 * transaction provider from a data-source file, hands that provider to ConnectionHome, and builds
 * two proxies over AccountService: one from an instance through the Accounts interface and one
 * from the class itself. Before every test the accounts table is dropped and recreated, so names()
 * returns only rows written during that test. The service methods insert a row, throw after
 * inserting, or call back through the proxy passed as self. The tests then compare the committed
 * names, the exception codes, and what the commit and monitor listeners recorded.
 */
package com.melrivex.common.advanced.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.aop.Advice;
import com.melrivex.common.advanced.aop.AnnotationParser;
import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.advanced.aop.ProxyFactory;
import com.melrivex.common.advanced.aop.cglib.CglibProxyFactory;
import com.melrivex.common.advanced.aop.cglib.CglibProxyFactoryArguments;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.advanced.db.Executor;
import com.melrivex.common.advanced.transaction.annotation.Isolation;
import com.melrivex.common.advanced.transaction.annotation.Transaction;
import com.melrivex.common.advanced.transaction.monitor.TransactionInfo;
import com.melrivex.common.advanced.transaction.monitor.TransactionListenerHome;
import com.melrivex.common.advanced.type.ExecutionListener;
import com.melrivex.common.basic.exception.SystemException;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * @Transaction on proxied services, with Atomikos over PostgreSQL from .ci/servers.
 */
public class TransactionTest {

    /**
     * The JDK proxy takes its annotations from this interface. Each method here pairs with an
     * AccountService method that writes, throws after writing, or calls back into the proxy.
     */
    public interface Accounts {
        @Transaction
        void add(String name);

        @Transaction
        void addThenFail(String name);

        @Transaction
        void addAndNested(String name, Accounts self);

        @Transaction(propagation = 3)
        void addInNew(String name);

        @Transaction(propagation = 3)
        void addInNewThenFail(String name);

        @Transaction(propagation = 2)
        void mandatory();

        @Transaction(propagation = 5)
        void never();

        @Transaction(isolation = Isolation.SERIALIZABLE)
        int isolation();

        @Transaction
        void addNotSupportedThenFail(String name, Accounts self);

        @Transaction(propagation = 4)
        void addNotSupported(String name);

        @Transaction
        void neverInside(Accounts self);

        @Transaction
        void addWithCommitListener(String name, List<String> log, boolean fail);

        /**
         * slowAdd sleeps 1500 ms inside this transaction, and timeoutRollsBackASlowTransaction
         * expects the call to fail and leave no row.
         */
        @Transaction(timeout = 1)
        void slowAdd(String name) throws InterruptedException;

        /**
         * Not a transaction annotation: TracedParser turns it into an interceptor, which is how
         * traced("x") comes back as "traced(x)".
         */
        @Traced
        String traced(String value);
    }

    /** An advice of the caller's own, with its own parser. */
    @Advice(TracedParser.class)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Traced {
        /**
         * This value is the tag that the interceptor writes around the method's result.
         */
        String value() default "traced";
    }

    /**
     * The tag is read once, when the annotation is parsed, and the lambda captures it, so each
     * call only formats tag(result) around invocation.proceed(). With the default tag and result
     * "x" that gives "traced(x)".
     */
    public static class TracedParser implements AnnotationParser {
        public MethodInterceptor parse(Method method, Annotation annotation) {
            final String tag = ((Traced) annotation).value();
            return invocation -> tag + "(" + invocation.proceed() + ")";
        }
    }

    /**
     * Only add and addThenFail repeat the annotations here, and those are the only two methods the
     * tests call through cglibProxy.
     */
    public static class AccountService implements Accounts {
        /**
         * addAndNested appends "inner failed" here when its nested call throws.
         */
        public final List<String> log = new ArrayList<>();

        /**
         * Every writing method goes through this one insert, so each call adds exactly one row
         * holding its argument.
         */
        private static void insert(String name) {
            Executor.getInstance().execute("insert into accounts (name) values (?)", name);
        }

        // a class proxy reads the annotations of the class's own methods
        @Transaction
        public void add(String name) {
            insert(name);
        }

        @Transaction
        public void addThenFail(String name) {
            insert(name);
            throw new IllegalStateException("fail after " + name);
        }

        /**
         * The nested calls go through self, the proxy, rather than this, so their annotations are
         * intercepted; a plain this-call would skip the proxy. The test expects "outer" and
         * "outer-joined" to remain but not "outer-inner": the inner failure rolled back only its
         * own row and did not stop the later work.
         */
        public void addAndNested(String name, Accounts self) {
            insert(name);
            try {
                self.addInNewThenFail(name + "-inner");
            } catch (IllegalStateException expected) {
                log.add("inner failed");
            }
            self.add(name + "-joined");
        }

        public void addInNew(String name) {
            insert(name);
        }

        public void addInNewThenFail(String name) {
            insert(name);
            throw new IllegalStateException("fail after " + name);
        }

        public void mandatory() {
        }

        public void never() {
        }

        /**
         * The test expects only "outer-outside" to remain: the row from the nested call survives
         * even though the throw below rolls back "outer".
         */
        public void addNotSupportedThenFail(String name, Accounts self) {
            insert(name);
            self.addNotSupported(name + "-outside");
            throw new IllegalStateException("fail after " + name);
        }

        public void addNotSupported(String name) {
            insert(name);
        }

        /**
         * never() is called from inside a transactional method here; the test expects
         * DB_TRANSACTION_UNEXPECTED, while calling never() directly succeeds.
         */
        public void neverInside(Accounts self) {
            self.never();
        }

        public void addWithCommitListener(String name, List<String> log, boolean fail) {
            insert(name);
            // The listener is registered before the possible throw. Its "committed" entry appears
            // only after the method returns, so the log reads "wrote a" before "committed a", and
            // for "b" the rollback means it never runs.
            TransactionListenerHome.addCurrentTransactionCommitListener(() -> log.add("committed " + name));
            log.add("wrote " + name);
            if (fail) {
                throw new IllegalStateException("fail after " + name);
            }
        }

        public void slowAdd(String name) throws InterruptedException {
            Thread.sleep(1500);
            insert(name);
        }

        public String traced(String value) {
            return value;
        }

        /**
         * Reads the level of the connection that ConnectionHome hands out during this call. The
         * connection is closed in finally, and a failed close is swallowed so it cannot replace
         * the result.
         */
        public int isolation() {
            Connection cn = ConnectionHome.getConnection();
            try {
                return cn.getTransactionIsolation();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                try {
                    cn.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Static so that both proxies are built once in setUp and shared by every test.
     */
    private static Accounts jdkProxy;
    private static Accounts cglibProxy;

    @BeforeClass
    public static void setUp() throws Exception {
        // The first five characters of the property are dropped so that URI.create sees a URL
        // whose host and port it can parse.
        URI url = URI.create(System.getProperty("test.pg.url").substring(5));
        Map<String, String> context = new HashMap<>();
        // Host and port are passed with the data-source file as a context map, next to the file
        // path.
        context.put("host", url.getHost());
        context.put("port", String.valueOf(url.getPort()));
        String file = TransactionTest.class.getResource("/tx-datasources.xml").getFile();
        TransactionHome.initialize("com.melrivex.common.advanced.transaction.atomikos.AtomikosNonXaTransactionProvider", file, context);
        // ConnectionHome takes its provider from TransactionHome, so the transaction side must be
        // initialized first.
        ConnectionHome.initialize(TransactionHome.getTransactionProvider());
        // An instance proxied through the Accounts interface, as opposed to cglibProxy below,
        // which is built from the class.
        jdkProxy = (Accounts) ProxyFactory.create(new AccountService(), (DefaultInterceptorFactory) null);
        CglibProxyFactoryArguments<AccountService> args = new CglibProxyFactoryArguments<>();
        args.setTargetClass(AccountService.class);
        cglibProxy = CglibProxyFactory.create(args);
    }

    @AfterClass
    public static void tearDown() {
        TransactionHome.shutdown();
    }

    @Before
    public void createTable() {
        Executor.getInstance().execute("drop table if exists accounts");
        Executor.getInstance().execute("create table accounts (name varchar(40))");
    }

    private static List<String> names() {
        // Sorted by name so the tests can compare against fixed-order lists.
        return Executor.getInstance().getStringList("select name from accounts order by name");
    }

    @Test
    public void commitsAndRollsBackThroughBothProxies() {
        // Each proxy commits "kept" and fails on "lost", so the expected result is two "kept" rows
        // and no "lost" row.
        for (Accounts accounts : new Accounts[] {jdkProxy, cglibProxy}) {
            accounts.add("kept");
            try {
                accounts.addThenFail("lost");
                fail();
            } catch (IllegalStateException expected) {
            }
        }
        assertEquals(java.util.Arrays.asList("kept", "kept"), names());
    }

    @Test
    public void requiresNewIsIndependentOfTheOuterTransaction() {
        jdkProxy.addAndNested("outer", jdkProxy);
        assertEquals(java.util.Arrays.asList("outer", "outer-joined"), names());
    }

    @Test
    public void mandatoryAndNeverRefuse() {
        try {
            // Called with no transaction open, this must be refused with DB_TRANSACTION_MANDATORY,
            // while never() just below must run without error.
            jdkProxy.mandatory();
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.DB_TRANSACTION_MANDATORY, e.getCode());
        }
        jdkProxy.never();
    }

    @Test
    public void notSupportedSuspendsAndNeverRefusesInsideATransaction() {
        try {
            jdkProxy.addNotSupportedThenFail("outer", jdkProxy);
            fail();
        } catch (IllegalStateException expected) {
        }
        assertEquals(java.util.Arrays.asList("outer-outside"), names());
        try {
            jdkProxy.neverInside(jdkProxy);
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.DB_TRANSACTION_UNEXPECTED, e.getCode());
        }
    }

    @Test
    public void commitListenersRunAfterCommitOnly() {
        List<String> log = new ArrayList<>();
        jdkProxy.addWithCommitListener("a", log, false);
        try {
            jdkProxy.addWithCommitListener("b", log, true);
            fail();
        } catch (IllegalStateException expected) {
        }
        // "committed b" is absent because the second call threw, which shows the listener runs
        // only after a commit.
        assertEquals(java.util.Arrays.asList("wrote a", "committed a", "wrote b"), log);
    }

    @Test
    public void timeoutRollsBackASlowTransaction() throws Exception {
        try {
            jdkProxy.slowAdd("late");
            fail();
        } catch (Exception expected) {
            // the transaction outlived its timeout, so its commit failed
        }
        // An empty table shows the row inserted after the sleep was not kept.
        assertEquals(0, names().size());
    }

    @Test
    public void ownAdviceReachesItsInterceptor() {
        assertEquals("traced(x)", jdkProxy.traced("x"));
    }

    @Test
    public void isolationReachesTheConnection() {
        assertEquals(Connection.TRANSACTION_SERIALIZABLE, jdkProxy.isolation());
        // A direct call bypasses the proxy, so the connection keeps its default level instead of
        // the annotated SERIALIZABLE.
        assertEquals(Connection.TRANSACTION_READ_COMMITTED, ((AccountService) new AccountService()).isolation());
    }

    @Test
    public void listenerSeesEachTransactionEndAsItEnded() {
        final List<String> events = new ArrayList<>();
        // The listener is replaced for this test and restored in finally, so later tests get the
        // previous one back even if a call throws unexpectedly.
        ExecutionListener<TransactionInfo> old = TransactionListenerHome.getListener();
        TransactionListenerHome.setListener(new ExecutionListener<TransactionInfo>() {
            public long onBegin(TransactionInfo info) {
                events.add("begin " + info);
                // The serial returned here is handed back to onSuccess or onError. This test
                // ignores it, so a fixed 1 is enough.
                return 1;
            }

            public void onSuccess(long serial) {
                events.add("success");
            }

            public void onError(long serial, Throwable t) {
                events.add("error");
            }
        });
        try {
            jdkProxy.add("a");
            try {
                cglibProxy.addThenFail("b");
            } catch (IllegalStateException expected) {
            }
        } finally {
            TransactionListenerHome.setListener(old);
        }
        // Four events means a begin and a success for add through the JDK proxy, then a begin and
        // an error for addThenFail through the class proxy, whose info names AccountService's
        // class.
        assertEquals(4, events.size());
        assertTrue(events.get(0), events.get(0).contains("method=add,"));
        assertEquals("success", events.get(1));
        assertTrue(events.get(2), events.get(2).contains("class=" + AccountService.class.getName()));
        assertEquals("error", events.get(3));
    }
}
