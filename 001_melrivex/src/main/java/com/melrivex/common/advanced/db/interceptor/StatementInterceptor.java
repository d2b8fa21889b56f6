package com.melrivex.common.advanced.db.interceptor;

import com.melrivex.common.advanced.db.monitor.SqlInfo;
import com.melrivex.common.advanced.db.monitor.SqlListenerHome;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement拦截器
 */
public class StatementInterceptor implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(StatementInterceptor.class);

	private int batchSize = 0;
	private String lastBatchSql = null;

	public Object invoke(MethodInvocation invocation) throws Throwable {
		String methodName = invocation.getMethod().getName();
		Object[] arguments = invocation.getArguments();

		if (InvocationUtil.ignore(methodName, logger, arguments))
			return InvocationUtil.getIgnoreResult(methodName);

		if (methodName.equals("executeBatch")) {
			long serial = SqlListenerHome.getListener().onBegin(new SqlInfo(methodName, lastBatchSql, batchSize));
			try {
				Object result = invocation.proceed();
				SqlListenerHome.getListener().onSuccess(serial);
				return result;
			} catch (Throwable e) {
				SqlListenerHome.getListener().onError(serial, e);
				throw e;
			} finally {
				this.batchSize = 0;
				this.lastBatchSql = null;
			}
		} else if (methodName.startsWith("execute")) {
			String sql = ((String) arguments[0]).trim();
			arguments[0] = sql;
			long serial = SqlListenerHome.getListener().onBegin(new SqlInfo(methodName, sql));
			try {
				Object result = invocation.proceed();
				SqlListenerHome.getListener().onSuccess(serial);
				return result;
			} catch (Throwable e) {
				SqlListenerHome.getListener().onError(serial, e);
				throw e;
			}
		} else if (methodName.equals("addBatch")) {
			String sql = ((String) arguments[0]).trim();
			this.batchSize++;
			arguments[0] = sql;
			this.lastBatchSql = sql;
			return invocation.proceed();
		} else if (methodName.equals("clearBatch")) {
			this.batchSize = 0;
			this.lastBatchSql = null;
			return invocation.proceed();
		} else {
			return invocation.proceed();
		}
	}

}
