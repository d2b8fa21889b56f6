package com.melrivex.common.advanced.db.builder;

/**
 * A column of a statement: its name, its SQL type (java.sql.Types, or SqlTypes.UUID) and its
 * value.
 */
public class Field {
	/**
	 * Read directly by builders, such as name for the column list.
	 */
	public String name;
	public int sqlType;
	public Object value;

	public Field(String name, int sqlType, Object value) {
		this.name = name;
		this.sqlType = sqlType;
		this.value = value;
	}
}
