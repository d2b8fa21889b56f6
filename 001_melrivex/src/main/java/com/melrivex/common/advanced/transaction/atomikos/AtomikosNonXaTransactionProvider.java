/*
 * Builds one Atomikos non-XA pooled data source for each item of a loaded data source config and
 * registers it under the item's id. After that it registers an Atomikos JMX transaction service on
 * the platform MBean server. A registration failure is only logged, so construction still
 * succeeds.
 */
package com.melrivex.common.advanced.transaction.atomikos;

import com.atomikos.icatch.admin.jmx.JmxTransactionService;
import com.atomikos.jdbc.nonxa.AtomikosNonXADataSourceBean;
import com.melrivex.common.advanced.db.config.DataSourceConfig;
import com.melrivex.common.advanced.db.config.DataSourceConfigManager;
import com.melrivex.common.advanced.db.config.DataSourceItem;

import java.lang.management.ManagementFactory;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Atomikos non-XA事务管理类。数据源来自数据源配置文件。
 */
public class AtomikosNonXaTransactionProvider extends AbstractAtomikosTransactionProvider<AtomikosNonXADataSourceBean> {

    private static final Logger logger = LoggerFactory.getLogger(AtomikosNonXaTransactionProvider.class);

    public AtomikosNonXaTransactionProvider(String fileName) {
        // The context is null here, so the config is loaded without substitution values.
        this(fileName, null);
    }

    public AtomikosNonXaTransactionProvider(String fileName, Map<String, String> context) {
        DataSourceConfig config = DataSourceConfigManager.load(fileName, context);
        for (DataSourceItem model : config.getItems()) {
            AtomikosNonXADataSourceBean ds = new AtomikosNonXADataSourceBean();
            // Uses the DataSourceItem overload below, not the XML-element one from the parent
            // class.
            setDataSourceAttributes(ds, model);
            // Registration keeps config order, which getDataSourceIds later returns.
            addDataSource(model.getId(), ds, model);
        }
        try {
            JmxTransactionService service = new JmxTransactionService();
            MBeanServer jmx = ManagementFactory.getPlatformMBeanServer();
            ObjectName mBeanName = new ObjectName("Atomikos:type=Transactions");
            // Fails if the name is already registered, for example by a second provider in the
            // same JVM; the catch below logs this and continues.
            jmx.registerMBean(service, mBeanName);
            logger.info("Atomikos is registered to JMX. name={}", mBeanName);
        } catch (Exception e) {
            logger.error("Unable to register atomikos to JMX", e);
        }
    }

    /**
     * Every field is copied unconditionally, so pool sizes and isolation come straight from the
     * item with no fallback here.
     */
    protected void setDataSourceAttributes(AtomikosNonXADataSourceBean ds, DataSourceItem item) {
        ds.setUniqueResourceName(item.getId());
        ds.setDriverClassName(item.getDriver());
        ds.setUrl(item.getUrl());
        ds.setUser(item.getUser());
        ds.setPassword(item.getPassword());
        ds.setMinPoolSize(item.getMinPoolSize());
        ds.setMaxPoolSize(item.getMaxPoolSize());
        ds.setDefaultIsolationLevel(item.getDefaultIsolationLevel());
        ds.setReadOnly(item.isReadOnly());
    }
}
