/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: a primary
 * (type 1) or unique (type 2) key of a table.
 */
package com.melrivex.jeedsql.type;

import java.util.Arrays;

public class DatabaseKey {
	public static final int PRIMARY = 1;
	public static final int UNIQUE = 2;

	private final String table;
	private final String name;
	private final int type;
	private final String[] columns;

	public DatabaseKey(String table, String name, int type, String[] columns) {
		this.table = table;
		this.name = name;
		this.type = type;
		this.columns = columns;
	}

	public String getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String[] getColumns() {
		return columns.clone();
	}

	public String toString() {
		return table + "." + name + Arrays.toString(columns);
	}
}
