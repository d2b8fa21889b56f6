/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: an index of a
 * table, and whether it backs the primary key or a unique constraint.
 */
package com.melrivex.jeedsql.type;

import java.util.Arrays;
import java.util.Objects;

public class DatabaseIndex {
	private final String table;
	private final String name;
	private final boolean unique;
	private final String[] columns;
	private final boolean primaryKey;
	private final boolean uniqueConstraint;

	public DatabaseIndex(String table, String name, boolean unique, String[] columns, boolean primaryKey,
			boolean uniqueConstraint) {
		this.table = table;
		this.name = name;
		this.unique = unique;
		this.columns = columns;
		this.primaryKey = primaryKey;
		this.uniqueConstraint = uniqueConstraint;
	}

	public String getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public boolean isUnique() {
		return unique;
	}

	public String[] getColumns() {
		return columns.clone();
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	public boolean isUniqueConstraint() {
		return uniqueConstraint;
	}

	public boolean equals(Object o) {
		if (!(o instanceof DatabaseIndex))
			return false;
		DatabaseIndex other = (DatabaseIndex) o;
		return Objects.equals(table, other.table) && Objects.equals(name, other.name);
	}

	public int hashCode() {
		return Objects.hash(table, name);
	}

	public String toString() {
		return table + "." + name + Arrays.toString(columns);
	}
}
