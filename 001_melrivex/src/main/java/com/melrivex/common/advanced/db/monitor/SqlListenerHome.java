package com.melrivex.common.advanced.db.monitor;

import com.melrivex.common.advanced.type.ExecutionListener;
import com.melrivex.common.advanced.type.SimpleExecutionListener;

/**
 * SQL Listener Home
 */
public class SqlListenerHome {

	private static ExecutionListener<SqlInfo> listener = new SimpleExecutionListener<SqlInfo>("sql");

	/**
	 * 获取Listener
	 * @return Listener
	 */
	public static ExecutionListener<SqlInfo> getListener() {
		return listener;
	}

	/**
	 * 设置Listener
	 * @param listener Listener
	 */
	public static void setListener(ExecutionListener<SqlInfo> listener) {
		SqlListenerHome.listener = listener;
	}

}
