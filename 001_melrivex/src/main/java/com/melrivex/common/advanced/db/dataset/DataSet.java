/*
 * A read-only, indexed, iterable and serializable set of records from an SQL query, together with
 * the query and its source.
 */
package com.melrivex.common.advanced.db.dataset;

import java.io.Serializable;
import java.sql.Connection;

public interface DataSet<T extends Record> extends Iterable<T>, Serializable {
	int size();

	boolean isEmpty();

	T get(int index);

	String getDataSourceId();

	Connection getConnection();

	String getSql();

	Object[] getArguments();

	Class<T> getElementClass();

	RowCallback<T> getRowCallback();

	DataSetMetaData getMetaData();
}
