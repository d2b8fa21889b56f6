package com.melrivex.common.advanced.db.dataset;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * The columns of a data set, kept apart from the result set they were read from.
 */
public class DataSetMetaData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String[] columnNames;

	public DataSetMetaData(ResultSetMetaData md) throws SQLException {
		columnNames = new String[md.getColumnCount()];
		for (int i = 0; i < columnNames.length; i++) {
			// JDBC columns are 1-based; the label, which is the AS name when one is given, is kept
			// rather than the column name.
			columnNames[i] = md.getColumnLabel(i + 1);
		}
	}

	public String[] getColumnNames() {
		// A copy, so callers cannot change the stored names.
		return columnNames.clone();
	}
}
