/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: the dialect
 * names it reports and how each orders UUIDs.
 */
package com.melrivex.jeedsql.dialect;

import com.melrivex.common.basic.util.UuidUtil;

public class DialectNames {
	public static final String POSTGRESQL = "postgresql";
	public static final String MYSQL = "mysql";
	public static final String MARIADB = "mariadb";
	public static final String SQLSERVER = "sqlserver";
	public static final String ORACLE = "oracle";
	public static final String H2 = "h2";

	private DialectNames() {
	}

	/**
	 * SQL Server compares UUIDs from their last bytes; the others byte by byte from the first.
	 */
	public static int getUuidSortType(String dialectName) {
		return SQLSERVER.equals(dialectName) ? UuidUtil.SORT_TYPE_LAST_BYTES_FIRST : UuidUtil.SORT_TYPE_NORMAL;
	}
}
