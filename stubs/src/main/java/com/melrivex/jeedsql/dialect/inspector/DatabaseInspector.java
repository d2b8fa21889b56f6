/*
 * Stand-in for the maker's separate SQL layer (jeedsql), which can't be had here: reads the
 * tables, columns, keys and indexes of a connection's current schema through JDBC
 * DatabaseMetaData.
 */
package com.melrivex.jeedsql.dialect.inspector;

import com.melrivex.jeedsql.dialect.DialectUtil;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseInspector {

	private final Connection cn;
	private String dialectName;

	private DatabaseInspector(Connection cn) {
		this.cn = cn;
	}

	public static DatabaseInspector getInstance(Connection cn) {
		return new DatabaseInspector(cn);
	}

	/**
	 * Reads the dialect, so that a connection that can't report it fails here.
	 */
	public void initilize() {
		getDialectName();
	}

	public String getDialectName() {
		if (dialectName == null)
			dialectName = DialectUtil.getDialectName(cn);
		return dialectName;
	}

	public String[] getAllTables() {
		List<String> tables = new ArrayList<>();
		try (ResultSet rs = metaData().getTables(cn.getCatalog(), schema(), null, new String[] { "TABLE" })) {
			while (rs.next())
				tables.add(rs.getString("TABLE_NAME"));
		} catch (SQLException e) {
			throw error(e);
		}
		return tables.toArray(new String[tables.size()]);
	}

	public Map<String, DatabaseColumn[]> getAllColumns() {
		Map<String, DatabaseColumn[]> map = new LinkedHashMap<>();
		try {
			for (String table : getAllTables()) {
				List<DatabaseColumn> columns = new ArrayList<>();
				try (ResultSet rs = metaData().getColumns(cn.getCatalog(), schema(), table, null)) {
					while (rs.next()) {
						columns.add(new DatabaseColumn(table, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
								rs.getString("TYPE_NAME"), rs.getInt("COLUMN_SIZE"),
								rs.getInt("NULLABLE") == DatabaseMetaData.columnNullable));
					}
				}
				map.put(table, columns.toArray(new DatabaseColumn[columns.size()]));
			}
		} catch (SQLException e) {
			throw error(e);
		}
		return map;
	}

	/**
	 * The primary key and the unique keys of every table.
	 */
	public DatabaseKey[] getAllKeys() {
		List<DatabaseKey> keys = new ArrayList<>();
		try {
			for (String table : getAllTables()) {
				Map<String, List<String>> primary = new LinkedHashMap<>();
				try (ResultSet rs = metaData().getPrimaryKeys(cn.getCatalog(), schema(), table)) {
					while (rs.next())
						add(primary, rs.getString("PK_NAME"), rs.getString("COLUMN_NAME"));
				}
				for (Map.Entry<String, List<String>> entry : primary.entrySet())
					keys.add(new DatabaseKey(table, entry.getKey(), DatabaseKey.PRIMARY, toArray(entry.getValue())));
				for (Map.Entry<String, List<String>> entry : readIndexes(table, true).entrySet()) {
					if (!primary.containsKey(entry.getKey()))
						keys.add(new DatabaseKey(table, entry.getKey(), DatabaseKey.UNIQUE, toArray(entry.getValue())));
				}
			}
		} catch (SQLException e) {
			throw error(e);
		}
		return keys.toArray(new DatabaseKey[keys.size()]);
	}

	/**
	 * Every index of every table; a unique index is taken to back a unique constraint.
	 */
	public DatabaseIndex[] getAllIndexes() {
		List<DatabaseIndex> indexes = new ArrayList<>();
		try {
			for (String table : getAllTables()) {
				List<String> primaryNames = new ArrayList<>();
				try (ResultSet rs = metaData().getPrimaryKeys(cn.getCatalog(), schema(), table)) {
					while (rs.next())
						primaryNames.add(rs.getString("PK_NAME"));
				}
				Map<String, List<String>> unique = readIndexes(table, true);
				for (Map.Entry<String, List<String>> entry : readIndexes(table, false).entrySet()) {
					String name = entry.getKey();
					boolean isUnique = unique.containsKey(name);
					boolean isPrimary = primaryNames.contains(name);
					indexes.add(new DatabaseIndex(table, name, isUnique, toArray(entry.getValue()), isPrimary,
							isUnique && !isPrimary));
				}
			}
		} catch (SQLException e) {
			throw error(e);
		}
		return indexes.toArray(new DatabaseIndex[indexes.size()]);
	}

	private Map<String, List<String>> readIndexes(String table, boolean uniqueOnly) throws SQLException {
		Map<String, List<String>> map = new LinkedHashMap<>();
		try (ResultSet rs = metaData().getIndexInfo(cn.getCatalog(), schema(), table, uniqueOnly, false)) {
			while (rs.next()) {
				String name = rs.getString("INDEX_NAME");
				if (name != null && (!uniqueOnly || !rs.getBoolean("NON_UNIQUE")))
					add(map, name, rs.getString("COLUMN_NAME"));
			}
		}
		return map;
	}

	private static void add(Map<String, List<String>> map, String key, String value) {
		if (!map.containsKey(key))
			map.put(key, new ArrayList<String>());
		map.get(key).add(value);
	}

	private static String[] toArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	private DatabaseMetaData metaData() throws SQLException {
		return cn.getMetaData();
	}

	private String schema() throws SQLException {
		return cn.getSchema();
	}

	private static IllegalStateException error(SQLException e) {
		return new IllegalStateException("Cannot read database metadata", e);
	}
}
