package com.melrivex.common.advanced.db.interceptor;

import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.basic.util.SqlUtil;

import org.slf4j.Logger;

/**
 * 调用辅助工具
 */
public class InvocationUtil {

	public static boolean ignore(String methodName, Logger logger, Object... arguments) {
		if (!ConnectionHome.isReadOnly())
			return false;
		if (methodName.equals("executeQuery"))
			return false;
		if (methodName.equals("executeUpdate")) {
			logger.debug("[sql ignore] method={}, sql={}", methodName, ((String) arguments[0]).trim());
			return true;
		}
		if (methodName.equals("executeBatch")) {
			logger.debug("[sql ignore] method={}", methodName);
			return true;
		}
		if (methodName.equals("execute")) {
			String sql = ((String) arguments[0]).trim();
			if (SqlUtil.isSelectStatement(sql))
				return false;
			logger.debug("[sql ignore] method={}, sql={}", methodName, sql);
			return true;
		}
		return false;
	}

	public static Object getIgnoreResult(String methodName) {
		if (methodName.equals("executeUpdate"))
			return 0;
		else if (methodName.equals("executeBatch"))
			return new int[0];
		else if (methodName.equals("execute"))
			return false;
		else
			return null;
	}

}
