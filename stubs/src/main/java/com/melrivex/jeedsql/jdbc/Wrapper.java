/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: the members
 * the library calls, written from its callers. SQL translation covers what the library itself
 * emits that differs by dialect: the paging clause "offset N limit M" that data sets append
 * becomes "limit M offset N" on MySQL and MariaDB; other SQL passes unchanged.
 */
package com.melrivex.jeedsql.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.melrivex.jeedsql.dialect.DialectNames;
import com.melrivex.jeedsql.dialect.DialectUtil;

public class Wrapper {

	private static final Pattern PAGING = Pattern.compile("(?i)\\boffset\\s+(\\d+)\\s+limit\\s+(\\d+)\\s*$");

	private Wrapper() {
	}

	/**
	 * A connection that passes every call to cn; with translateSql, the SQL given to
	 * prepareStatement and prepareCall is translated first, and that of a Statement's execute
	 * methods too.
	 */
	public static Connection wrapConnection(Connection cn, boolean translateSql) {
		return (Connection) Proxy.newProxyInstance(Wrapper.class.getClassLoader(),
				new Class<?>[] { Connection.class }, new Handler(cn, translateSql));
	}

	/**
	 * The connection under a wrapper, or cn itself when it is not one.
	 */
	public static Connection unwrapConnection(Connection cn) {
		if (cn != null && Proxy.isProxyClass(cn.getClass()) && Proxy.getInvocationHandler(cn) instanceof Handler) {
			return ((Handler) Proxy.getInvocationHandler(cn)).target;
		}
		return cn;
	}

	static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	private static class Handler implements InvocationHandler {
		private final Connection target;
		private final boolean translateSql;
		private String dialect;

		Handler(Connection target, boolean translateSql) {
			this.target = target;
			this.translateSql = translateSql;
		}

		/**
		 * The SQL in the dialect of the database behind the connection, read once.
		 */
		String translate(String sql) {
			if (dialect == null)
				dialect = DialectUtil.getDialectName(target);
			if (DialectNames.MYSQL.equals(dialect) || DialectNames.MARIADB.equals(dialect)) {
				Matcher m = PAGING.matcher(sql);
				if (m.find())
					return sql.substring(0, m.start()) + "limit " + m.group(2) + " offset " + m.group(1);
			}
			return sql;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			String name = method.getName();
			if (translateSql && args != null && args.length > 0 && args[0] instanceof String
					&& (name.equals("prepareStatement") || name.equals("prepareCall"))) {
				args[0] = translate((String) args[0]);
			}
			Object result = Wrapper.invoke(target, method, args);
			if (translateSql && name.equals("createStatement")) {
				result = Proxy.newProxyInstance(Wrapper.class.getClassLoader(), new Class<?>[] { java.sql.Statement.class },
						new StatementHandler(this, result));
			}
			return result;
		}
	}

	private static class StatementHandler implements InvocationHandler {
		private final Handler connection;
		private final Object target;

		StatementHandler(Handler connection, Object target) {
			this.connection = connection;
			this.target = target;
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (method.getName().startsWith("execute") || method.getName().equals("addBatch"))) {
				args[0] = connection.translate((String) args[0]);
			}
			return Wrapper.invoke(target, method, args);
		}
	}
}
