/*
 * Keeps three collections in step through addDataSource: ids in registration order, id to data
 * source, and id to config item. Lookups by id serve subclasses and the TransactionProvider
 * queries.
 */
package com.melrivex.common.advanced.transaction.provider;

import com.melrivex.common.advanced.db.config.DataSourceItem;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractTransactionProvider<T> implements TransactionProvider {

    private Map<String, T> dsMap = new HashMap<String, T>();

    private Map<String, DataSourceItem> modelMap = new HashMap<String, DataSourceItem>();

    /**
     * If an id is registered twice, it appears twice here while both maps keep only the last
     * entry.
     */
    private List<String> dsIds = new ArrayList<String>();

    @Override
    public int getDefaultIsolationLevel(String dataSourceId) {
        DataSourceItem item = modelMap.get(dataSourceId);
        // An unknown id falls back to READ_UNCOMMITTED instead of failing.
        return (item == null) ? Connection.TRANSACTION_READ_UNCOMMITTED : item.getDefaultIsolationLevel();
    }

    @Override
    public String[] getDataSourceIds() {
        // Returns a new array each call, so callers cannot change the list.
        return dsIds.toArray(new String[dsIds.size()]);
    }

    protected void addDataSource(String dataSourceId, T dataSource, DataSourceItem model) {
        dsIds.add(dataSourceId);
        dsMap.put(dataSourceId, dataSource);
        modelMap.put(dataSourceId, model);
    }

    protected T getDataSource(String dataSourceId) {
        return dsMap.get(dataSourceId);
    }

    protected boolean isTranslateSql(String dataSourceId) {
        // An unknown id has no item, so this throws a NullPointerException.
        return modelMap.get(dataSourceId).isTranslateSql();
    }
}
