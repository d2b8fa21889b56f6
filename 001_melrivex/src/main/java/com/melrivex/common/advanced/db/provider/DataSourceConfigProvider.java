package com.melrivex.common.advanced.db.provider;

import com.melrivex.common.advanced.db.config.DataSourceConfig;

/**
 * 数据源配置提供器
 */
public interface DataSourceConfigProvider {

	/**
	 * 获取运行时所用配置
	 * @return 运行时所用配置
	 */
	public DataSourceConfig getRuntimeConfig();

	/**
	 * 获取可保存的配置
	 * @return 可保存的配置
	 */
	public DataSourceConfig getSavableConfig();

}
