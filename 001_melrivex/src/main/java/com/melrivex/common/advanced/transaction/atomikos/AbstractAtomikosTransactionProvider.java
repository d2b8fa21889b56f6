/*
 * Base for Atomikos-backed transaction providers: each instance owns one Atomikos transaction
 * manager and hands out connections from data source beans that subclasses register by id through
 * the parent class. Connections come from the bean's pool and are wrapped with that source's SQL
 * translation flag. The XML overload of setDataSourceAttributes copies optional pool and timeout
 * settings from a configuration element onto a bean. shutdown does nothing.
 */
package com.melrivex.common.advanced.transaction.atomikos;

import com.atomikos.icatch.jta.UserTransactionManager;
import com.atomikos.jdbc.AbstractDataSourceBean;
import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.transaction.annotation.Isolation;
import com.melrivex.common.advanced.transaction.provider.AbstractTransactionProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.XmlUtil;
import com.melrivex.jeedsql.jdbc.Wrapper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import javax.transaction.TransactionManager;

import org.dom4j.Element;

public abstract class AbstractAtomikosTransactionProvider<T extends AbstractDataSourceBean> extends AbstractTransactionProvider<T> {

    /**
     * Created once per provider and returned as the plain JTA TransactionManager, so callers do
     * not depend on the Atomikos type.
     */
    private TransactionManager transactionManager = new UserTransactionManager();

    public TransactionManager getTransactionManager() {
        return transactionManager;
    }

    /**
     * Each call borrows a connection from the bean's pool; an SQLException is rethrown as
     * SystemException with DB_GET_CONNECTION_FAILED.
     */
    public Connection getConnection(String dataSourceId) {
        try {
            // An id with no registered data source gives null here, so the call fails with a
            // NullPointerException rather than a SystemException.
            Connection cn = getDataSource(dataSourceId).getConnection();
            return Wrapper.wrapConnection(cn, isTranslateSql(dataSourceId));
        } catch (SQLException e) {
            throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED, e);
        }
    }

    public void shutdown() {
    }

    /**
     * Each optional element is applied only when non-empty, so an absent element keeps the bean's
     * own default. A missing default-isolation-level becomes READ_UNCOMMITTED, the same fallback
     * that getDefaultIsolationLevel in the base class uses for unknown ids. An SQLException from
     * the setters is wrapped as DB_ERROR.
     */
    protected void setDataSourceAttributes(T ds, Element config, Map<String, String> args) {
        try {
            // The id element becomes the bean's unique resource name, which is set before the
            // other settings.
            ds.setUniqueResourceName(config.elementText("id"));
            if (!XmlUtil.isEmpty(config, "max-pool-size")) {
                ds.setMaxPoolSize(XmlUtil.getInt(config, "max-pool-size"));
            }
            if (!XmlUtil.isEmpty(config, "min-pool-size")) {
                ds.setMinPoolSize(XmlUtil.getInt(config, "min-pool-size"));
            }
            if (!XmlUtil.isEmpty(config, "borrow-connection-timeout")) {
                ds.setBorrowConnectionTimeout(XmlUtil.getInt(config, "borrow-connection-timeout"));
            }
            if (!XmlUtil.isEmpty(config, "login-timeout")) {
                ds.setLoginTimeout(XmlUtil.getInt(config, "login-timeout"));
            }
            if (!XmlUtil.isEmpty(config, "maintenance-interval")) {
                ds.setMaintenanceInterval(XmlUtil.getInt(config, "maintenance-interval"));
            }
            if (!XmlUtil.isEmpty(config, "max-idle-time")) {
                ds.setMaxIdleTime(XmlUtil.getInt(config, "max-idle-time"));
            }
            if (!XmlUtil.isEmpty(config, "reap-timeout")) {
                ds.setReapTimeout(XmlUtil.getInt(config, "reap-timeout"));
            }
            if (XmlUtil.isEmpty(config, "default-isolation-level")) {
                ds.setDefaultIsolationLevel(Connection.TRANSACTION_READ_UNCOMMITTED);
            } else {
                ds.setDefaultIsolationLevel(Isolation.parse(config.elementText("default-isolation-level")));
            }
        } catch (SQLException e) {
            throw new SystemException(AdvancedExceptionCode.DB_ERROR, e);
        }
    }
}
