/*
 * JOTM-based provider over enhydra XA data sources. Each thread caches one XA connection per data
 * source id, and every getConnection call asks that cached XA connection for a logical connection,
 * wrapped with the source's SQL translation flag. Both constructors throw.
 */
package com.melrivex.common.advanced.transaction.jotm;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.transaction.provider.AbstractTransactionProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.jeedsql.jdbc.Wrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.TransactionManager;

import org.enhydra.jdbc.standard.StandardXADataSource;
import org.objectweb.jotm.Jotm;

public class JotmTransactionProvider extends AbstractTransactionProvider<StandardXADataSource> {

    private Jotm jotm;

    /**
     * Lazily created per thread on the first getConnection call; entries are never removed here.
     */
    private ThreadLocal<Map<String, XAConnection>> xaConnections = new ThreadLocal<Map<String, XAConnection>>(); // key=dataSourceId

    public JotmTransactionProvider(String fileName) {
        this(fileName, null);
    }

    public JotmTransactionProvider(String fileName, Map<String, String> args) {
        throw new RuntimeException("JotmTransactionProvider is NOT supported now");
    }

    public TransactionManager getTransactionManager() {
        return jotm.getTransactionManager();
    }

    public void shutdown() {
    }

    /**
     * On a thread's first call for an id, an XA connection is opened and cached; later calls on
     * that thread reuse it. An unknown id gives a null data source and a NullPointerException.
     */
    public Connection getConnection(String dataSourceId) {
        try {
            Map<String, XAConnection> map = xaConnections.get();
            if (map == null) {
                map = new HashMap<String, XAConnection>();
                xaConnections.set(map);
            }
            XAConnection xcn = map.get(dataSourceId);
            if (xcn == null) {
                XADataSource xds = getDataSource(dataSourceId);
                xcn = xds.getXAConnection();
                map.put(dataSourceId, xcn);
            }

            Connection cn = xcn.getConnection();
            return Wrapper.wrapConnection(cn, isTranslateSql(dataSourceId));
        } catch (SQLException e) {
            throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED, e);
        }
    }
}
