/*
 * Runs a small guest book against PostgreSQL. It initializes TransactionHome from the classpath
 * datasources file, with host and port in a context map, then hands its provider to
 * ConnectionHome. It recreates the guest_book table, signs two entries and prints the rows, making
 * the calls through a ProxyFactory proxy rather than on DbGuestBook itself. TransactionHome is
 * shut down in a finally block whatever happens.
 */
package com.melrivex.example;

import com.melrivex.common.advanced.aop.DefaultInterceptorFactory;
import com.melrivex.common.advanced.aop.ProxyFactory;
import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.advanced.db.Executor;
import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.advanced.transaction.TransactionHome;
import com.melrivex.common.advanced.transaction.annotation.Transaction;
import com.melrivex.common.advanced.transaction.atomikos.AtomikosNonXaTransactionProvider;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads rows through a transactional service, as a user of the library does first.
 * Arguments: [host [port]] of PostgreSQL, by default 127.0.0.1 55432 (the test servers).
 */
public class Example {

    /** A guest book whose writes run in transactions. */
    public interface GuestBook {
        @Transaction
        void sign(String name, String text);

        @Transaction
        List<Record> read();
    }

    /**
     * Runs plain SQL through the shared Executor and opens no transaction itself.
     */
    public static class DbGuestBook implements GuestBook {
        public void sign(String name, String text) {
            Executor.getInstance().execute("insert into guest_book (name, text) values (?, ?)", name, text);
        }

        public List<Record> read() {
            // Ordering by name makes the output deterministic, with ann before bob.
            return Executor.getInstance().getRecordList("select name, text from guest_book order by name");
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> context = new HashMap<>();
        context.put("host", args.length > 0 ? args[0] : "127.0.0.1");
        context.put("port", args.length > 1 ? args[1] : "55432");
        // new File(URI) accepts only file: URIs, so this works only while the config is a plain
        // file on disk, not an entry inside a jar.
        String config = new File(Example.class.getResource("/example-datasources.xml").toURI()).getPath();

        // The order matters: ConnectionHome is built from the provider that
        // TransactionHome.initialize sets up.
        TransactionHome.initialize(AtomikosNonXaTransactionProvider.class.getName(), config, context);
        ConnectionHome.initialize(TransactionHome.getTransactionProvider());
        try {
            // The table setup runs on Executor directly, outside the proxied service.
            Executor.getInstance().execute("drop table if exists guest_book");
            Executor.getInstance().execute("create table guest_book (name varchar(40), text varchar(200))");

            // The result is cast to GuestBook, and all later calls go through this proxy instead
            // of the DbGuestBook instance.
            GuestBook book = (GuestBook) ProxyFactory.create(new DbGuestBook(), (DefaultInterceptorFactory) null);
            book.sign("ann", "first visit");
            book.sign("bob", "hello from bob");
            for (Record row : book.read()) {
                System.out.println(row.get("name") + ": " + row.get("text"));
            }
        } finally {
            // Runs even if any SQL above fails.
            TransactionHome.shutdown();
        }
    }
}
