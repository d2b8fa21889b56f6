package com.melrivex.common.advanced.db.provider;

import java.sql.Connection;

/**
 * 数据库连接提供器
 */
public interface ConnectionProvider {

	/**
	 * 获取数据库连接
	 * @param dataSourceId 数据源ID
	 * @return 数据库连接
	 */
	public Connection getConnection(String dataSourceId);

	/**
	 * 获取默认隔离级别
	 * @param dataSourceId 数据源ID
	 * @return 默认隔离级别
	 */
	public int getDefaultIsolationLevel(String dataSourceId);

	/**
	 * 获取数据源ID
	 * @return 数据源ID
	 */
	public String[] getDataSourceIds();

	/**
	 * 关闭
	 */
	public void shutdown();

}
