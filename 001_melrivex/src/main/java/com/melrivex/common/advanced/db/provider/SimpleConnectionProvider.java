package com.melrivex.common.advanced.db.provider;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.config.DataSourceItem;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.jeedsql.jdbc.Wrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

/**
 * 简单数据库连接提供器
 */
public class SimpleConnectionProvider implements ConnectionProvider {

	private Map<String, DataSourceItem> map = new HashMap<String, DataSourceItem>();

	public Connection getConnection(String dataSourceId) {
		DataSourceItem ds = map.get(dataSourceId);
		if (ds == null)
			throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED);
		try {
			Connection cn = DriverManager.getConnection(ds.getUrl(), ds.getUser(), ds.getPassword());
			return Wrapper.wrapConnection(cn, ds.isTranslateSql());
		} catch (Exception e) {
			throw new SystemException(AdvancedExceptionCode.DB_GET_CONNECTION_FAILED, e);
		}
	}

	public int getDefaultIsolationLevel(String dataSourceId) {
		DataSourceItem item = map.get(dataSourceId);
		return (item == null) ? Connection.TRANSACTION_READ_UNCOMMITTED : item.getDefaultIsolationLevel();
	}

	public String[] getDataSourceIds() {
		return ArrayUtil.toStringArray(map.keySet());
	}

	public void addDataSource(String name, String driverClass, String url, String user, String password) {
		try {
			Class.forName(driverClass);
			DataSourceItem model = new DataSourceItem();
			model.setId(name);
			model.setDriver(driverClass);
			model.setUrl(url);
			model.setUser(user);
			model.setPassword(password);
			map.put(name, model);
		} catch (ClassNotFoundException e) {
			throw new SystemException(AdvancedExceptionCode.DB_DATASOURCE_ERROR, e);
		}
	}

	public void shutdown() {
	}

}
