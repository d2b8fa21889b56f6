package com.melrivex.common.advanced.db.interceptor;

import com.melrivex.common.advanced.aop.ProxyFactory;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接拦截器
 */
public class ConnectionInterceptor implements MethodInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(ConnectionInterceptor.class);

	public Object invoke(MethodInvocation invocation) throws Throwable {
		String methodName = invocation.getMethod().getName();
		if (methodName.equals("createStatement")) {
			logger.trace("create statement");
			return ProxyFactory.create(invocation.proceed(), new StatementInterceptor());
		} else if (methodName.equals("prepareStatement") || methodName.equals("prepareCall")) {
			String sql = (String) invocation.getArguments()[0];
			logger.trace("prepare statement: sql={}", sql);
			return ProxyFactory.create(invocation.proceed(), new PreparedStatementInterceptor(sql));
		} else {
			return invocation.proceed();
		}
	}

}
