/*
 * Hands out connections for named data sources from a static provider that initialize stores and
 * uses to probe each source once at startup. Each connection has an isolation level applied before
 * it is returned: the calling thread's override, or otherwise the provider's default for that
 * source. It is then wrapped through JdkProxyFactory with a new ConnectionInterceptor. Isolation
 * overrides are kept per thread, but the read-only flag is one static value shared by all threads.
 * initialize must run first, because the connection getters and getIsolationLevel(String)
 * dereference the provider.
 */
package com.melrivex.common.advanced.db;

import com.melrivex.common.advanced.aop.jdk.JdkProxyFactory;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.interceptor.ConnectionInterceptor;
import com.melrivex.common.advanced.db.provider.ConnectionProvider;
import com.melrivex.common.advanced.transaction.annotation.Isolation;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.jeedsql.dialect.DialectUtil;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import org.aopalliance.intercept.MethodInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionHome {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionHome.class);

    public static final String DATASOURCE_DEFAULT = "default";

    private static ConnectionProvider connectionProvider;
    /**
     * Holds the per-thread override; an empty entry means the provider's default applies.
     */
    private static ThreadLocal<Integer> isolationLevel = new ThreadLocal<Integer>();
    /**
     * Plain static, not thread-local, so setReadOnly changes the value every thread sees; here it
     * is only stored and returned.
     */
    private static boolean readOnly = false;

    public static void initialize(ConnectionProvider connectionProvider) {
        ConnectionHome.connectionProvider = connectionProvider;

        // initialize the datasources
        String[] dataSourceIds = connectionProvider.getDataSourceIds();
        for (String dataSourceId : dataSourceIds) {
            Connection cn = null;
            try {
                cn = connectionProvider.getConnection(dataSourceId);

                DatabaseMetaData dbmd = cn.getMetaData();
                String name = dbmd.getDatabaseProductName();
                String version = dbmd.getDatabaseProductVersion();
                String url = dbmd.getURL();
                logger.info("DataSource '{}': type={}, version={}, url={}",
                        dataSourceId, name, version, url);

                DatabaseInspector.getInstance(cn).initilize();
            } catch (Exception e) {
                // A failure on the "default" source aborts startup with SystemException; failures
                // on other sources are logged and the loop moves to the next id.
                if (dataSourceId.equals(DATASOURCE_DEFAULT)) {
                    throw new SystemException(AdvancedExceptionCode.DB_DATASOURCE_ERROR, e);
                } else {
                    logger.error("Cannot initialize datasource \"" + dataSourceId + "\"!", e);
                }
            } finally {
                // The probe connection is closed whether the metadata and inspector steps
                // succeeded or threw.
                Closer.close(cn);
            }
        }
    }

    public static boolean isInitialized() {
        return connectionProvider != null;
    }

    public static Connection getConnection() {
        Connection cn = getConnectionWithIsolationLevel(DATASOURCE_DEFAULT);
        return wrap(cn);
    }

    public static Connection getConnection(String dataSourceId) {
        Connection cn = getConnectionWithIsolationLevel(dataSourceId);
        return wrap(cn);
    }

    public static Connection getRawConnection() {
        Connection cn = getConnectionWithIsolationLevel(DATASOURCE_DEFAULT);
        // Wraps the result of DialectUtil.getRawConnection rather than the provider's connection,
        // so the new proxy sits over the unwrapped one.
        return wrap(DialectUtil.getRawConnection(cn));
    }

    public static Connection getRawConnection(String dataSourceId) {
        Connection cn = getConnectionWithIsolationLevel(dataSourceId);
        return wrap(DialectUtil.getRawConnection(cn));
    }

    private static Connection getConnectionWithIsolationLevel(String dataSourceId) {
        // A null id falls back to "default", matching the no-argument overloads.
        if (dataSourceId == null) {
            dataSourceId = DATASOURCE_DEFAULT;
        }
        Connection cn = connectionProvider.getConnection(dataSourceId);
        // The thread's level, else the data source's default, is applied to the connection.
        int level = getIsolationLevel(dataSourceId);
        try {
            // Example: with a thread override of 2 and a connection already at 2, no setter call
            // is made; a level equal to Isolation.DEFAULT leaves the connection's setting
            // untouched.
            if (level != Isolation.DEFAULT && cn.getTransactionIsolation() != level) {
                cn.setTransactionIsolation(level);
            }
        } catch (SQLException e) {
            // The connection is closed before rethrowing so that one which could not take the
            // level is not left open.
            Closer.close(cn);
            throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED, e);
        }
        return cn;
    }

    public static int getIsolationLevel(String dataSourceId) {
        Integer value = isolationLevel.get();
        // Example: a thread that never called setIsolationLevel gets the provider's default for
        // this dataSourceId.
        return value == null ? connectionProvider.getDefaultIsolationLevel(dataSourceId) : value;
    }

    /**
     * Returns Isolation.DEFAULT when the thread has no override, matching the value
     * setIsolationLevel treats as "clear".
     */
    public static int getIsolationLevel() {
        Integer value = isolationLevel.get();
        return value == null ? Isolation.DEFAULT : value;
    }

    /**
     * Passing Isolation.DEFAULT removes the thread-local entry instead of storing it, so later
     * reads fall back to the default.
     */
    public static void setIsolationLevel(int isolationLevel) {
        if (isolationLevel == Isolation.DEFAULT) {
            ConnectionHome.isolationLevel.remove();
        } else {
            ConnectionHome.isolationLevel.set(isolationLevel);
        }
    }

    public static boolean isReadOnly() {
        return readOnly;
    }

    public static void setReadOnly(boolean readOnly) {
        ConnectionHome.readOnly = readOnly;
    }

    private static Connection wrap(Connection cn) {
        // A new interceptor is created for each connection, so interceptor state is never shared
        // between connections.
        MethodInterceptor interceptor = new ConnectionInterceptor();
        return (Connection) JdkProxyFactory.create(cn, interceptor);
    }
}
