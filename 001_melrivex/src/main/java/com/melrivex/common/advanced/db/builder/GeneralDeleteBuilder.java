/*
 * Builds a delete statement for one table whose where clause ANDs every key set through setKey. A
 * key with a null value becomes an "is null" test and is left out of getParameters, so the bound
 * values stay aligned with the ? placeholders.
 */
package com.melrivex.common.advanced.db.builder;

import com.melrivex.common.advanced.db.SqlTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralDeleteBuilder implements DeleteBuilder {

	private String table = null;
	private Map<String, Field> keyMap = new HashMap<>();

	public GeneralDeleteBuilder() {

	}

	public GeneralDeleteBuilder(String table) {
		this.setTable(table);
	}

	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * The SQL type is inferred from the value by SqlTypes; setting the same name again replaces
	 * the earlier key.
	 */
	public void setKey(String name, Object value) {
		this.setKey(name, SqlTypes.getSqlType(value), value);
	}

	public void setKey(String name, int sqlType, Object value) {
		keyMap.put(name, new Field(name, sqlType, value));
	}

	@Override
	public String getSql() {
		StringBuilder sb = new StringBuilder(1024);
		sb.append("delete from ").append(table).append(" where ");
		for (Field field : keyMap.values()) {
			sb.append(field.name).append(field.value == null ? " is null and " : "=? and ");
		}
		int length = sb.length();
		// Cuts the trailing " and ", 5 characters; with no keys this cuts into " where " instead.
		sb.delete(length - 5, length);
		return sb.toString();
	}

	@Override
	public Iterable<Field> getParameters() {
		List<Field> list = new ArrayList<>();
		// Walks the same HashMap as getSql, so the parameter order matches the placeholders only
		// while keys are not changed between the two calls.
		for (Field field : keyMap.values()) {
			if (field.value != null) {
				list.add(field);
			}
		}
		return list;
	}

}
