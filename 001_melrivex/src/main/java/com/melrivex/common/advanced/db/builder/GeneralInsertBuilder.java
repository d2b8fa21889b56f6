/*
 * Collects a table name and named column values, then renders a parameterized insert statement and
 * its parameter list. getSql and getParameters both walk the same insertion-ordered map, so the
 * placeholders and the parameters line up in the order the fields were first set.
 */
package com.melrivex.common.advanced.db.builder;

import com.melrivex.common.advanced.db.SqlTypes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds "insert into T (x, y) values (?, ?)"; fields are held in a map, so a repeated name
 * replaces the earlier one.
 */
public class GeneralInsertBuilder implements InsertBuilder {

	private String table = null;
	private Map<String, Field> fieldMap = new LinkedHashMap<>();

	public GeneralInsertBuilder() {

	}

	public GeneralInsertBuilder(String table) {
		this.setTable(table);
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setField(String name, Object value) {
		this.setField(name, SqlTypes.getSqlType(value), value);
	}

	public void setField(String name, int sqlType, Object value) {
		fieldMap.put(name, new Field(name, sqlType, value));
	}

	@Override
	public String getSql() {
		StringBuilder sb = new StringBuilder(1024);
		StringBuilder values = new StringBuilder();
		sb.append("insert into ").append(table).append(" (");
		for (Field field : fieldMap.values()) {
			// The values buffer is empty only before the first field, so it also marks where to
			// skip the comma. Fields a and b give "(a, b) values (?, ?)"; with no fields the
			// result is "insert into T () values ()".
			sb.append(values.length() == 0 ? "" : ", ").append(field.name);
			values.append(values.length() == 0 ? "?" : ", ?");
		}
		return sb.append(") values (").append(values).append(")").toString();
	}

	@Override
	public Iterable<Field> getParameters() {
		// A fresh list on each call, so a caller changing it does not change the builder.
		return new ArrayList<>(fieldMap.values());
	}

}
