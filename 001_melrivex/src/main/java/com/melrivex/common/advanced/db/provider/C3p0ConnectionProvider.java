package com.melrivex.common.advanced.db.provider;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.config.DataSourceItem;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.jeedsql.jdbc.Wrapper;
import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

/**
 * 基于C3P0实现的数据库连接提供器
 */
public class C3p0ConnectionProvider implements ConnectionProvider {

	private Map<String, DataSource> map = new HashMap<String, DataSource>();
	private Map<String, DataSourceItem> modelMap = new HashMap<String, DataSourceItem>();

	public Connection getConnection(String dataSourceId) {
		DataSource ds = map.get(dataSourceId);
		if (ds == null)
			throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED);
		try {
			DataSourceItem item = modelMap.get(dataSourceId);
			return Wrapper.wrapConnection(ds.getConnection(), item.isTranslateSql());
		} catch (Exception e) {
			throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED, e);
		}
	}

	public int getDefaultIsolationLevel(String dataSourceId) {
		DataSourceItem item = modelMap.get(dataSourceId);
		return (item == null) ? Connection.TRANSACTION_READ_UNCOMMITTED : item.getDefaultIsolationLevel();
	}

	public String[] getDataSourceIds() {
		return ArrayUtil.toStringArray(map.keySet());
	}

	public void addDataSource(String id, String driverClass, String url, String user, String password) {
		DataSourceItem item = new DataSourceItem();
		item.setId(id);
		item.setDriver(driverClass);
		item.setUrl(url);
		item.setUser(user);
		item.setPassword(password);
		addDataSource(item);
	}

	public void addDataSource(DataSourceItem item) {
		try {
			ComboPooledDataSource ds = new ComboPooledDataSource();
			ds.setDriverClass(item.getDriver());
			ds.setJdbcUrl(item.getUrl());
			ds.setUser(item.getUser());
			ds.setPassword(item.getPassword());
			if (item.getMinPoolSize() >= 0)
				ds.setMinPoolSize(item.getMinPoolSize());
			if (item.getMaxPoolSize() >= 0)
				ds.setMaxPoolSize(item.getMaxPoolSize());
			map.put(item.getId(), ds);
			modelMap.put(item.getId(), item);
		} catch (PropertyVetoException e) {
			throw new SystemException(AdvancedExceptionCode.DB_DATASOURCE_ERROR, e);
		}
	}

	public void shutdown() {
		for (DataSource ds : map.values()) {
			((ComboPooledDataSource) ds).close();
		}
	}

}
