/*
 * A fixed list of at most MAX_SIZE records. It is filled either by running another data set's
 * query for one window or by reading directly from a caller's open ResultSet. Once built, size and
 * get only read the list.
 */
package com.melrivex.common.advanced.db.dataset;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class StaticDataSet<T extends Record> extends AbstractDataSet<T> {

	private static final long serialVersionUID = 1L;

	private static final int MAX_SIZE = 10000;

	private List<T> items;

	private StaticDataSet(DataSet<T> ds, int offset, int limit) {
		this.setElementClass(ds.getElementClass());
		this.setDataSourceId(ds.getDataSourceId());
		this.setConnection(ds.getConnection());
		this.setSql(ds.getSql().trim());
		this.setArguments(ds.getArguments());
		this.setRowCallback(ds.getRowCallback());

		// The limit is capped, so a request for 50000 rows fetches 10000.
		this.items = this.query(offset, Math.min(limit, MAX_SIZE));
	}

	/**
	 * This path sets only the record class and the metadata. The row callback is not run, and the
	 * caller keeps ownership of the result set, which is not closed here.
	 */
	public StaticDataSet(Class<T> cls, ResultSet rs, int offset, int limit) {
		try {
			limit = Math.min(limit, MAX_SIZE);

			if (offset > 0) {
				// absolute(offset) puts the cursor on row offset, so the first next() reads row
				// offset + 1. This needs a scrollable result set, and a failure becomes a
				// SystemException.
				rs.absolute(offset);
			}

			// Fill meta data.
			this.setElementClass(cls);
			this.setMetaData(new DataSetMetaData(rs.getMetaData()));
			Constructor<T> constructor = ReflectUtil.getConstructor(cls, ResultSet.class);
			this.items = new ArrayList<>();
			while (this.items.size() < limit && rs.next()) {
				this.items.add(ReflectUtil.newInstance(constructor, rs));
			}
		}
		catch (SQLException e) {
			throw new SystemException(AdvancedExceptionCode.DB_ERROR, e);
		}
	}

	public static <X extends Record> StaticDataSet<X> create(DataSet<X> ds, int offset, int limit) {
		return new StaticDataSet<>(ds, offset, limit);
	}

	public static <X extends Record> StaticDataSet<X> create(DataSet<X> ds, int limit) {
		return new StaticDataSet<>(ds, 0, limit);
	}

	public static <X extends Record> StaticDataSet<X> create(Class<X> cls, ResultSet rs, int offset, int limit) {
		return new StaticDataSet<>(cls, rs, offset, limit);
	}

	public static <X extends Record> StaticDataSet<X> create(Class<X> cls, ResultSet rs, int limit) {
		return new StaticDataSet<>(cls, rs, 0, limit);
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
