/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: a table column
 * as JDBC DatabaseMetaData reports it.
 */
package com.melrivex.jeedsql.type;

public class DatabaseColumn {
	private final String table;
	private final String name;
	private final int sqlType;
	private final String typeName;
	private final int size;
	private final boolean nullable;

	public DatabaseColumn(String table, String name, int sqlType, String typeName, int size, boolean nullable) {
		this.table = table;
		this.name = name;
		this.sqlType = sqlType;
		this.typeName = typeName;
		this.size = size;
		this.nullable = nullable;
	}

	public String getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public int getSqlType() {
		return sqlType;
	}

	public String getTypeName() {
		return typeName;
	}

	public int getSize() {
		return size;
	}

	public boolean isNullable() {
		return nullable;
	}

	public String toString() {
		return table + "." + name + " " + typeName;
	}
}
