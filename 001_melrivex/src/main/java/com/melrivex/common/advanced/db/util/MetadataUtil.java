package com.melrivex.common.advanced.db.util;

import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.ListUtil;
import com.melrivex.jeedsql.dialect.inspector.DatabaseInspector;
import com.melrivex.jeedsql.type.DatabaseColumn;
import com.melrivex.jeedsql.type.DatabaseIndex;
import com.melrivex.jeedsql.type.DatabaseKey;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for database metadata
 */
public class MetadataUtil {
	/**
	 * Get database dialect
	 *
	 * @return Dialect
	 */
	public static String getDialectName(String dataSourceId) {
		// Each method opens its own connection and closes it in finally, so results stay valid
		// after return but every call costs a connection.
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			return inspector.getDialectName();
		}
		finally {
			Closer.close(cn);
		}
	}

	/**
	 * Get all tables in the schema
	 *
	 * @return Table names
	 */
	public static List<String> getAllTables(String dataSourceId) {
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			// The returned list is built from the array the inspector returns.
			return ListUtil.toList(inspector.getAllTables());
		}
		finally {
			Closer.close(cn);
		}
	}

	/**
	 * Get metadata for all columns of all tables
	 *
	 * @return Column metadata of each table
	 */
	public static Map<String, List<DatabaseColumn>> getAllColumns(String dataSourceId) {
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			// Keyed by table name as reported by the inspector; tables with no columns reported do
			// not appear.
			Map<String, List<DatabaseColumn>> map = new HashMap<>();
			for (Map.Entry<String, DatabaseColumn[]> entry : inspector.getAllColumns().entrySet())
				map.put(entry.getKey(), ListUtil.toList(entry.getValue()));
			return map;
		}
		finally {
			Closer.close(cn);
		}
	}

	/**
	 * Get metadata for all keys of the schema
	 *
	 * @return Key metadata
	 */
	public static Map<String, List<DatabaseKey>> getAllKeys(String dataSourceId) {
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			Map<String, List<DatabaseKey>> map = new HashMap<>();
			// Groups every key of the schema by its table, keeping the inspector's order within
			// each table.
			for (DatabaseKey key : inspector.getAllKeys()) {
				String table = key.getTable();
				if (!map.containsKey(table))
					map.put(table, new ArrayList<DatabaseKey>());
				map.get(table).add(key);
			}
			return map;
		}
		finally {
			Closer.close(cn);
		}
	}

	/**
	 * Get primary key metadata for all tables of the schema
	 *
	 * @return Primary key metadata
	 */
	public static Map<String, DatabaseKey> getAllPrimaryKeys(String dataSourceId) {
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			Map<String, DatabaseKey> map = new HashMap<>();
			for (DatabaseKey key : inspector.getAllKeys()) {
				// Type 1 marks a primary key; if a table reported several, the last one wins.
				if (key.getType() == 1) // primary key
					map.put(key.getTable(), key);
			}
			return map;
		}
		finally {
			Closer.close(cn);
		}
	}

	/**
	 * Get unique key metadata for all tables of the schema
	 *
	 * @return Unique key metadata
	 */
	public static Map<String, List<DatabaseKey>> getAllUniqueKeys(String dataSourceId) {
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			Map<String, List<DatabaseKey>> map = new HashMap<>();
			for (DatabaseKey key : inspector.getAllKeys()) {
				// Type 2 marks a unique key; tables without one are absent from the map rather
				// than mapped to an empty list.
				if (key.getType() == 2) { // unique key
					String table = key.getTable();
					if (!map.containsKey(table))
						map.put(table, new ArrayList<DatabaseKey>());
					map.get(table).add(key);
				}
			}
			return map;
		}
		finally {
			Closer.close(cn);
		}
	}

	/**
	 * Get metadata for all indexes of the schema
	 *
	 * @return Index metadata
	 */
	public static Map<String, List<DatabaseIndex>> getAllIndexes(String dataSourceId) {
		Connection cn = null;
		try {
			cn = ConnectionHome.getConnection(dataSourceId);
			DatabaseInspector inspector = DatabaseInspector.getInstance(cn);
			Map<String, List<DatabaseIndex>> map = new HashMap<>();
			for (DatabaseIndex index : inspector.getAllIndexes()) {
				// Indexes backing primary keys or unique constraints are skipped, as those are
				// reported through the key methods.
				if (index.isPrimaryKey() || index.isUniqueConstraint())
					continue;
				String table = index.getTable();
				if (!map.containsKey(table))
					map.put(table, new ArrayList<DatabaseIndex>());
				List<DatabaseIndex> list = map.get(table);
				// The same index can be reported more than once; duplicates are dropped by equals,
				// so the cost grows with the list length.
				if (!list.contains(index))
					list.add(index);
			}
			return map;
		}
		finally {
			Closer.close(cn);
		}
	}
}
