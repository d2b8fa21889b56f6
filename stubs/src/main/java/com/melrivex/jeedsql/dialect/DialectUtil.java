/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: the dialect of
 * a connection, from the database product name its driver reports.
 */
package com.melrivex.jeedsql.dialect;

import com.melrivex.jeedsql.jdbc.Wrapper;

import java.sql.Connection;
import java.sql.SQLException;

public class DialectUtil {

	private DialectUtil() {
	}

	/**
	 * One of the names in {@link DialectNames}, or the product name in lower case for another
	 * database.
	 */
	public static String getDialectName(Connection cn) {
		try {
			String product = cn.getMetaData().getDatabaseProductName().toLowerCase();
			if (product.contains("postgres"))
				return DialectNames.POSTGRESQL;
			if (product.contains("mariadb"))
				return DialectNames.MARIADB;
			if (product.contains("mysql"))
				return DialectNames.MYSQL;
			if (product.contains("microsoft sql server"))
				return DialectNames.SQLSERVER;
			if (product.contains("oracle"))
				return DialectNames.ORACLE;
			if (product.equals("h2"))
				return DialectNames.H2;
			return product;
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot read the database product name", e);
		}
	}

	/**
	 * The connection without its SQL translating wrapper.
	 */
	public static Connection getRawConnection(Connection cn) {
		return Wrapper.unwrapConnection(cn);
	}
}
