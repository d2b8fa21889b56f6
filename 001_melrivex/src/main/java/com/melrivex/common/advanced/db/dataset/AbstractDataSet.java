/*
 * Base for record collections read from an SQL query: it holds the query text, its arguments,
 * either a fixed connection or a data source id, the record class, an optional row callback and
 * the result metadata. Subclasses supply size and get; this class gives them querySize, which
 * counts rows, and query(offset, limit), which rewrites the SQL to fetch one window of rows. Each
 * query borrows a connection and hands it back afterwards. A connection set on the data set is
 * reused and left open, while one taken from the data source is closed. Iteration walks indexes
 * through size and get.
 */
package com.melrivex.common.advanced.db.dataset;

import com.melrivex.common.advanced.cache.CacheSensitive;
import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.advanced.db.StaticExecutor;
import com.melrivex.common.advanced.db.util.DatabaseUtil;
import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SqlExecuteException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.ReflectUtil;
import com.melrivex.common.basic.util.SqlUtil;

import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractDataSet<T extends Record> implements DataSet<T>, CacheSensitive {

	private static final long serialVersionUID = 1L;

	/**
	 * Used with lookingAt, so only digits at the very start of the region, after optional
	 * whitespace, are read.
	 */
	private static final Pattern LEADING_NUMBER = Pattern.compile("\\s*(\\d+)");

	/**
	 * Filled from the first query that runs if nothing set it before; later windows keep it.
	 */
	private DataSetMetaData metaData = null;

	private RowCallback<T> rowCallback = null;

	private Class<T> elementClass = null;

	private String dataSourceId = null;

	/**
	 * When set, every query runs on it and it is never closed here; when null, each query gets its
	 * own connection for dataSourceId.
	 */
	private Connection connection = null;

	private String sql = null;

	private Object[] arguments = null;

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	@Override
	public DataSetMetaData getMetaData() {
		return this.metaData;
	}

	protected void setMetaData(DataSetMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public Iterator<T> iterator() {
		return new DataSetIterator();
	}

	@Override
	public RowCallback<T> getRowCallback() {
		return this.rowCallback;
	}

	public void setRowCallback(RowCallback<T> rowCallback) {
		this.rowCallback = rowCallback;
	}

	@Override
	public Class<T> getElementClass() {
		return this.elementClass;
	}

	public void setElementClass(Class<T> elementClass) {
		this.elementClass = elementClass;
	}

	@Override
	public String getDataSourceId() {
		return this.dataSourceId;
	}

	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	@Override
	public Connection getConnection() {
		return this.connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}

	@Override
	public String getSql() {
		return this.sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	@Override
	public Object[] getArguments() {
		return this.arguments;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

	/**
	 * Wraps the SQL, with its order clause removed by SqlUtil, in a count subquery, and runs it
	 * with the same arguments.
	 */
	protected int querySize() {
		Connection cn = null;
		try {
			cn = this.borrowConnection();
			String countSql = "select count(*) from (" + SqlUtil.removeOrderClause(getSql()) + ") T";
			return StaticExecutor.getInt(cn, countSql, this.getArguments());
		}
		finally {
			this.returnConnection(cn);
		}
	}

	/**
	 * Each row becomes a record through the element class constructor that takes a ResultSet. The
	 * value returned by the callback is not used; the item itself is what gets added.
	 */
	private List<T> query(String sql, Object... args) {
		Connection cn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			cn = this.borrowConnection();
			stmt = DatabaseUtil.prepareStatement(cn, sql, args);
			rs = stmt.executeQuery();

			// Fill meta data.
			if (this.metaData == null) {
				this.metaData = new DataSetMetaData(rs.getMetaData());
			}

			// Fill items.
			Constructor<T> constructor = ReflectUtil.getConstructor(this.getElementClass(), ResultSet.class);
			List<T> list = new ArrayList<>();
			while (rs.next()) {
				T item = ReflectUtil.newInstance(constructor, rs);
				if (this.rowCallback != null) {
					this.rowCallback.process(item);
				}
				list.add(item);
			}
			return list;
		}
		catch (SQLException e) {
			// Carries the SQL and arguments along with the cause.
			throw new SqlExecuteException(sql, args, e);
		}
		finally {
			// The statement and result set are closed before the connection goes back.
			Closer.close(stmt, rs);
			this.returnConnection(cn);
		}
	}

	/**
	 * Reads the number right after a keyword, skipping whitespace; gives -1 when no digits follow,
	 * as for a bind parameter.
	 */
	private static int extractIntValue(String sql, String keyword, int keywordIndex) {
		int start = keywordIndex + keyword.length();
		Matcher m = LEADING_NUMBER.matcher(sql).region(start, sql.length());
		return m.lookingAt() ? Integer.parseInt(m.group(1)) : -1;
	}

	/**
	 * Three cases: a union query is wrapped, a query with no offset or limit gets both appended,
	 * and otherwise its own literal offset and limit are merged with the window. For example,
	 * "select * from t" with offset 40 and limit 20 becomes "select * from t offset 40 limit 20".
	 */
	protected List<T> query(int offset, int limit) {
		String sql = this.sql;
		int unionIndex = SqlUtil.getKeywordIndex(sql, "union");
		if (unionIndex != -1) {
			// Wrapping makes the appended clauses apply to the whole union, not to its last
			// branch.
			sql = "select * from (" + sql + ") T" + (offset > 0 ? " offset " + offset : "") + " limit " + limit;
			return this.query(sql, this.getArguments());
		}

		int offsetIndex = SqlUtil.getKeywordIndex(sql, "offset");
		int limitIndex = SqlUtil.getKeywordIndex(sql, "limit");
		if (offsetIndex == -1 && limitIndex == -1) {
			sql = sql + (offset > 0 ? " offset " + offset : "") + " limit " + limit;
			return this.query(sql, this.getArguments());
		}

		// -1 means the keyword is missing or is not followed by a literal number.
		int sqlOffset = offsetIndex == -1 ? -1 : extractIntValue(sql, "offset", offsetIndex);
		int sqlLimit = limitIndex == -1 ? -1 : extractIntValue(sql, "limit", limitIndex);
		// The window starts past the SQL's own limit, or a value is a bind parameter, so the query
		// is wrapped rather than merged.
		if ((sqlLimit != -1 && sqlLimit <= offset) || (offsetIndex != -1 && sqlOffset == -1)
				|| (limitIndex != -1 && sqlLimit == -1)) {
			sql = "select * from (" + sql + ") T" + (offset > 0 ? " offset " + offset : "") + " limit " + limit;
			return this.query(sql, this.getArguments());
		}

		// The existing offset and limit text is cut off, from whichever comes first, and rebuilt.
		// Example: "... offset 5 limit 50" with offset 10, limit 20 becomes "... offset 15 limit 20".
		sql = sql.substring(0, (offsetIndex == -1) ? limitIndex : (limitIndex == -1) ? offsetIndex
				: Math.min(offsetIndex, limitIndex)).trim();
		// An offset clause is written only if the SQL had one or the window starts past row 0.
		if (sqlOffset != -1 || offset > 0) {
			sql += " offset " + (Math.max(sqlOffset, 0) + Math.max(offset, 0));
		}
		// This keeps the window inside the SQL's own limit. With "offset 5 limit 50", offset 40
		// and limit 20, the result is offset 45 limit min(10, 20) = 10.
		sql += " limit " + (sqlLimit == -1 ? limit : Math.min(sqlLimit - offset, limit));
		return this.query(sql, this.getArguments());
	}

	@Override
	public void beforePutToCache() {
		// A data set can only be cached when it gets its connections through dataSourceId.
		if (this.getConnection() != null) {
			throw new RuntimeException("cannot put DataSet with connection to cache.");
		}
	}

	protected Connection borrowConnection() {
		return this.connection == null ? ConnectionHome.getConnection(this.dataSourceId) : this.connection;
	}

	/**
	 * Closes only connections that are not the stored one. When borrowing failed and both are
	 * null, nothing is closed.
	 */
	protected void returnConnection(Connection connection) {
		if (connection != this.connection) {
			Closer.close(connection);
		}
	}

	/**
	 * Each hasNext reads size again and each next goes through get, so a step can make a subclass
	 * load rows.
	 */
	private class DataSetIterator implements Iterator<T> {

		private int nextIndex = 0;

		@Override
		public boolean hasNext() {
			return this.nextIndex < size();
		}

		@Override
		public T next() {
			return get(this.nextIndex++);
		}

		@Override
		public void remove() {
			throw new SystemException(BasicExceptionCode.CLASS_METHOD_NOT_SUPPORTED, "DataSetIterator", "remove");
		}
	}
}
