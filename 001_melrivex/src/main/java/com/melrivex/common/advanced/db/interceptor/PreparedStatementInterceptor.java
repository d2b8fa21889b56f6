package com.melrivex.common.advanced.db.interceptor;

import com.melrivex.common.advanced.db.monitor.SqlInfo;
import com.melrivex.common.advanced.db.monitor.SqlListenerHome;
import com.melrivex.common.basic.util.ListUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PreparedStatement拦截器
 */
public class PreparedStatementInterceptor implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(PreparedStatementInterceptor.class);

	private String sql = null;
	private List<Object> parameters = new ArrayList<Object>();
	private int batchSize = 0;

	public PreparedStatementInterceptor(String sql) {
		this.sql = sql.trim();
	}

	public Object invoke(MethodInvocation invocation) throws Throwable {
		Method method = invocation.getMethod();
		Object[] args = invocation.getArguments();
		String methodName = method.getName();

		if (InvocationUtil.ignore(methodName, logger, sql))
			return InvocationUtil.getIgnoreResult(methodName);

		if (methodName.equals("setNull")) {
			int index = (Integer) args[0] - 1;
			ListUtil.setItem(parameters, index, "<NULL>", "[N/A]");
			return invocation.proceed();
		} else if (methodName.startsWith("set") && args.length >= 2 && method.getParameterTypes()[0] == int.class) {
			int index = (Integer) args[0] - 1;
			Object value = args[1];
			ListUtil.setItem(parameters, index, value, "[N/A]");
			return invocation.proceed();
		} else if (methodName.startsWith("execute")) {
			boolean isBatch = methodName.equals("executeBatch");
			SqlInfo info = new SqlInfo(methodName, sql, parameters, isBatch ? this.batchSize : -1);
			long serial = SqlListenerHome.getListener().onBegin(info);
			try {
				Object result = invocation.proceed();
				SqlListenerHome.getListener().onSuccess(serial);
				return result;
			} catch (Throwable e) {
				SqlListenerHome.getListener().onError(serial, e);
				throw e;
			} finally {
				if (isBatch)
					this.batchSize = 0;
			}
		} else if (methodName.equals("addBatch")) {
			this.batchSize++;
			return invocation.proceed();
		} else if (methodName.equals("clearBatch")) {
			this.batchSize = 0;
			return invocation.proceed();
		} else {
			return invocation.proceed();
		}

	}

}
