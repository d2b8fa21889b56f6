/*
 * Builds an update statement that sets each field from setField on rows matching every key from
 * setKey. getParameters returns field values first and non-null key values after them, matching
 * the set-then-where layout of getSql. A null key becomes "is null" and binds nothing, while a
 * null field value is still bound as a parameter.
 */
package com.melrivex.common.advanced.db.builder;

import com.melrivex.common.advanced.db.SqlTypes;
import com.melrivex.common.basic.util.ListUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeneralUpdateBuilder implements UpdateBuilder {

	private String table = null;
	private Map<String, Field> keyMap = new HashMap<>();
	private Map<String, Field> fieldMap = new HashMap<>();

	public GeneralUpdateBuilder() {

	}

	public GeneralUpdateBuilder(String table) {
		this.setTable(table);
	}

	public void setTable(String table) {
		this.table = table;
	}

	public void setKey(String name, Object value) {
		this.setKey(name, SqlTypes.getSqlType(value), value);
	}

	public void setKey(String name, int sqlType, Object value) {
		keyMap.put(name, new Field(name, sqlType, value));
	}

	public void setField(String name, Object value) {
		this.setField(name, SqlTypes.getSqlType(value), value);
	}

	public void setField(String name, int sqlType, Object value) {
		fieldMap.put(name, new Field(name, sqlType, value));
	}

	public boolean hasField() {
		return !fieldMap.isEmpty();
	}

	public boolean hasField(String name) {
		return fieldMap.containsKey(name);
	}

	@Override
	public String getSql() {
		StringBuilder sb = new StringBuilder(1024);

		sb.append("update ").append(table).append(" set ");
		for (Field field : fieldMap.values()) {
			sb.append(field.name).append("=?, ");
		}
		// Removes the comma of the last ", " and keeps its space before "where", e.g. "set a=?,
		// b=?, " becomes "set a=?, b=? ".
		sb.deleteCharAt(sb.length() - 2);

		sb.append("where ");
		for (Field field : keyMap.values()) {
			sb.append(field.name).append(field.value == null ? " is null" : "=?");
			sb.append(" and ");
		}
		int length = sb.length();
		// Trims the final " and ", which is five characters.
		sb.delete(length - 5, length);

		return sb.toString();
	}

	@Override
	public Iterable<Field> getParameters() {
		// Uses the same map orders as getSql, so fields and keys must not change between the two
		// calls.
		List<Field> list = ListUtil.toList(fieldMap.values());
		for (Field field : keyMap.values()) {
			if (field.value != null) {
				list.add(field);
			}
		}
		return list;
	}

}
