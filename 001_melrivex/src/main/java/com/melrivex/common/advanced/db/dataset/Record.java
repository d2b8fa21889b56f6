package com.melrivex.common.advanced.db.dataset;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;

/**
 * A row: column labels to values, in column order. Subclasses repeat the public (ResultSet)
 * constructor, since data sets create their rows through it by reflection.
 */
public class Record extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public Record() {
	}

	/**
	 * Reads the current row of the result set.
	 */
	public Record(ResultSet rs) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1, n = md.getColumnCount(); i <= n; i++) {
			// Columns are 1-based. A repeated label keeps only the last column's value, at the
			// position of the first.
			put(md.getColumnLabel(i), rs.getObject(i));
		}
	}
}
