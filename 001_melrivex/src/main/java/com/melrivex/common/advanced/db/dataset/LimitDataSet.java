/*
 * Copies another data set's query settings and, in the constructor, fetches one window of rows
 * through query(offset, limit). size and get then read that fixed list, which never changes.
 */
package com.melrivex.common.advanced.db.dataset;

import java.util.List;

@Deprecated
public class LimitDataSet<T extends Record> extends AbstractDataSet<T> {

	private static final long serialVersionUID = 1L;

	private List<T> items;

	public LimitDataSet(DataSet<T> ds, int offset, int limit) {
		this.setElementClass(ds.getElementClass());
		this.setDataSourceId(ds.getDataSourceId());
		this.setConnection(ds.getConnection());
		this.setSql(ds.getSql().trim());
		this.setArguments(ds.getArguments());
		this.setRowCallback(ds.getRowCallback());

		this.items = this.query(offset, limit);
	}

	public static <X extends Record> LimitDataSet<X> create(DataSet<X> ds, int offset, int limit) {
		return new LimitDataSet<>(ds, offset, limit);
	}

	/**
	 * Takes the first limit rows.
	 */
	public static <X extends Record> LimitDataSet<X> create(DataSet<X> ds, int limit) {
		return new LimitDataSet<>(ds, 0, limit);
	}

	@Override
	public int size() {
		return this.items.size();
	}

	@Override
	public T get(int index) {
		return this.items.get(index);
	}
}
