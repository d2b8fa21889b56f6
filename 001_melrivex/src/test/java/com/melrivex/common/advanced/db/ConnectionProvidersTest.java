/*
 * Checks that the pooled provider serves one data source added as a DataSourceItem and another
 * added from plain values. It also checks that a default data source that cannot connect makes
 * ConnectionHome.initialize throw.
 */
package com.melrivex.common.advanced.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.config.DataSourceItem;
import com.melrivex.common.advanced.db.provider.C3p0ConnectionProvider;
import com.melrivex.common.advanced.db.provider.SimpleConnectionProvider;
import com.melrivex.common.basic.exception.SystemException;

import org.junit.Test;

/**
 * The pooled provider on PostgreSQL, and a default data source that can't connect.
 */
public class ConnectionProvidersTest {

    @Test
    public void c3p0PoolServesItsDataSources() {
        C3p0ConnectionProvider provider = new C3p0ConnectionProvider();
        DataSourceItem item = new DataSourceItem();
        item.setId("default");
        item.setDriver("org.postgresql.Driver");
        item.setUrl(System.getProperty("test.pg.url"));
        item.setUser("postgres");
        item.setPassword("");
        // Adds the filled item with id default here, and the second source through the five-value
        // shortcut on the next line.
        provider.addDataSource(item);
        provider.addDataSource("maria", "org.mariadb.jdbc.Driver", System.getProperty("test.mariadb.url"), "root", "");
        ConnectionHome.initialize(provider);
        try {
            assertEquals(2, Executor.getInstance().getInt("select 1 + 1"));
            assertEquals(3, Executor.getInstance("maria").getInt("select 1 + 2"));
        } finally {
            // Closes the pool whether or not the assertions passed.
            provider.shutdown();
        }
    }

    @Test
    public void failingDefaultDataSourceStopsInitialization() {
        SimpleConnectionProvider provider = new SimpleConnectionProvider();
        provider.addDataSource("default", "org.postgresql.Driver", "jdbc:postgresql://127.0.0.1:1/none", "x", "");
        try {
            // Expected to throw DB_DATASOURCE_ERROR because the unreachable source is the one with
            // id default. ExecutorTest's unreachable source is not the default, and it fails only
            // when used.
            ConnectionHome.initialize(provider);
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.DB_DATASOURCE_ERROR, e.getCode());
        }
    }
}
