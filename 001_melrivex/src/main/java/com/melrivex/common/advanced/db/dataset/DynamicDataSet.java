/*
 * Loads query rows lazily, a page of PAGE_SIZE at a time, and keeps only the current page in
 * records, with offset as that page's first index. get maps an index to its page, reloads when the
 * page differs, and reads records at index minus offset. size comes from a short page when one is
 * seen, and otherwise from a count query.
 */
package com.melrivex.common.advanced.db.dataset;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;

import java.sql.Connection;
import java.util.List;

public class DynamicDataSet<T extends Record> extends AbstractDataSet<T> {

	private static final long serialVersionUID = 1L;

	private static int PAGE_SIZE = 10000;

	private List<T> records = null;

	private int size = -1;

	private int offset = -1;

	public DynamicDataSet(Class<T> elementClass, String dsName, String sql, Object... args) {
		this.setElementClass(elementClass);
		this.setDataSourceId(dsName);
		this.setSql(sql.trim());
		this.setArguments(args);
	}

	public DynamicDataSet(Class<T> elementClass, RowCallback<T> rowCallback, String dsName, String sql, Object... args) {
		this(elementClass, dsName, sql, args);
		this.setRowCallback(rowCallback);
	}

	public DynamicDataSet(Class<T> elementClass, Connection cn, String sql, Object... args) {
		this.setElementClass(elementClass);
		this.setConnection(cn);
		this.setSql(sql.trim());
		this.setArguments(args);
	}

	public DynamicDataSet(Class<T> elementClass, RowCallback<T> rowCallback, Connection cn, String sql, Object... args) {
		this(elementClass, cn, sql, args);
		this.setRowCallback(rowCallback);
	}

	@Override
	public T get(int index) {
		if (index >= 0 && index < size()) {
			queryDataIfNeeded(index);
			return records.get(index - offset);
		}
		throw new SystemException(AdvancedExceptionCode.DB_DATASET_INDEX_OUTOFBOUND, index);
	}

	@Override
	public int size() {
		if (size == -1) {
			queryDataIfNeeded(0);
			// A short first page holds every row, so 37 rows give size 37 with no count query; a
			// full page of 10000 calls querySize.
			size = records.size() < PAGE_SIZE ? records.size() : querySize();
		}
		return size;
	}

	@Override
	public DataSetMetaData getMetaData() {
		if (super.getMetaData() == null) {
			queryDataIfNeeded(0);
		}
		return super.getMetaData();
	}

	private void queryDataIfNeeded(int index) {
		int pageIndex = index / PAGE_SIZE;
		if (offset != pageIndex * PAGE_SIZE) {
			offset = pageIndex * PAGE_SIZE;
			records = query(offset, PAGE_SIZE);
			// A short page marks the end of the data. A page at offset 20000 with 150 rows fixes
			// size at 20150.
			if (records.size() != PAGE_SIZE) {
				size = offset + records.size();
			}
		}
	}

	@Override
	public void beforePutToCache() {
		super.beforePutToCache();
		// Clearing these makes the cached copy reload on first use.
		size = -1;
		offset = -1;
		records = null;
	}
}
