/*
 * Static helpers that run SQL on a Connection supplied and owned by the caller; nothing here
 * closes it. Query paths prepare the statement and its arguments through DatabaseUtil, run it, and
 * pass the ResultSet to an ExecutorCallback that turns rows into values. A finally block closes
 * the statement and result set. SQLException is rethrown as the unchecked SqlExecuteException,
 * carrying the SQL and its arguments. The typed getters differ only in their callback and default
 * value. Builder-based execution binds each Field with its own SQL type, and an insert with an
 * empty UUID key gets a generated key before the statement runs.
 */
package com.melrivex.common.advanced.db;

import com.melrivex.common.advanced.db.builder.Builder;
import com.melrivex.common.advanced.db.builder.Field;
import com.melrivex.common.advanced.db.builder.InsertBuilder;
import com.melrivex.common.advanced.db.builder.SingleKeyInsertBuilder;
import com.melrivex.common.advanced.db.builder.SingleUuidKeyInsertBuilder;
import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.advanced.db.util.DatabaseUtil;
import com.melrivex.common.basic.exception.SqlExecuteException;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.UuidUtil;
import com.melrivex.jeedsql.dialect.DialectNames;
import com.melrivex.jeedsql.dialect.DialectUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticExecutor {

	private static final Logger logger = LoggerFactory.getLogger(StaticExecutor.class);

	/**
	 * Lists above 50000 rows log a warning once reading ends; past 500000 rows reading stops with
	 * an exception, checked row by row so the whole result is never loaded first.
	 */
	private static final int LIST_WARN_SIZE = 50000;
	private static final int LIST_ERROR_SIZE = 500000;

	/**
	 * The callback must finish with the ResultSet before it returns, because the finally block
	 * closes it; the callback's return value is passed through unchanged.
	 */
	public static <T> T query(Connection cn, ExecutorCallback.QueryCallback<T> callback, String sql, Object... args) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DatabaseUtil.prepareStatement(cn, sql, args);
			rs = stmt.executeQuery();
			return callback.getResult(rs);
		} catch (SQLException e) {
			// Wrapped unchecked with the SQL and arguments so the failing statement can be seen in
			// the error.
			throw new SqlExecuteException(sql, args, e);
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * Reads only the first row and ignores any others; defaultValue is returned when there is no
	 * row, e.g. getInt yields 0 for an empty result.
	 */
	public static <T> T getValue(Connection cn, ExecutorCallback.GetValueCallback<T> callback, T defaultValue, String sql,
			Object... args) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DatabaseUtil.prepareStatement(cn, sql, args);
			rs = stmt.executeQuery();
			return rs.next() ? callback.getValue(rs) : defaultValue;
		} catch (SQLException e) {
			throw new SqlExecuteException(sql, args, e);
		} finally {
			Closer.close(stmt, rs);
		}
	}

	public static <T> List<T> getValueList(Connection cn, ExecutorCallback.GetValueCallback<T> callback, String sql, Object... args) {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = DatabaseUtil.prepareStatement(cn, sql, args);
			rs = stmt.executeQuery();
			List<T> list = new ArrayList<>();
			while (rs.next()) {
				list.add(callback.getValue(rs));
				// Checked after each added row, so the read aborts on the 500001st row instead of
				// after collecting everything.
				if (list.size() > StaticExecutor.LIST_ERROR_SIZE) {
					throw new RuntimeException("too many items in List. use DataSet instead.");
				}
			}
			// Runs only after a complete read, e.g. 60000 rows are returned normally with one
			// warning logged.
			if (list.size() > StaticExecutor.LIST_WARN_SIZE) {
				logger.warn("too many items in List. maybe you should use DataSet instead.");
			}

			return list;
		} catch (SQLException e) {
			throw new SqlExecuteException(sql, args, e);
		} finally {
			Closer.close(stmt, rs);
		}
	}

	/**
	 * The answer comes entirely from ExistsCallback through query, so no first-row default applies
	 * here, unlike in getValue.
	 */
	public static boolean exists(Connection cn, String sql, Object... args) {
		return StaticExecutor.query(cn, new ExecutorCallback.ExistsCallback(), sql, args);
	}

	/**
	 * Object getters fall back to null when no row matches.
	 */
	public static String getString(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetStringCallback(), null, sql, args);
	}

	public static List<String> getStringList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetStringCallback(), sql, args);
	}

	/**
	 * Primitive getters fall back to false, 0, 0L or 0.0 when no row matches, so a missing row
	 * cannot be told apart from a row holding that value.
	 */
	public static boolean getBoolean(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetBooleanCallback(), false, sql, args);
	}

	public static List<Boolean> getBooleanList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetBooleanCallback(), sql, args);
	}

	public static int getInt(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetIntegerCallback(), 0, sql, args);
	}

	public static List<Integer> getIntList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetIntegerCallback(), sql, args);
	}

	public static long getLong(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetLongCallback(), 0L, sql, args);
	}

	public static List<Long> getLongList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetLongCallback(), sql, args);
	}

	public static double getDouble(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetDoubleCallback(), 0.0, sql, args);
	}

	public static List<Double> getDoubleList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetDoubleCallback(), sql, args);
	}

	public static Date getDate(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetDateCallback(), null, sql, args);
	}

	public static List<Date> getDateList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetDateCallback(), sql, args);
	}

	public static UUID getUuid(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetUuidCallback(), null, sql, args);
	}

	public static List<UUID> getUuidList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetUuidCallback(), sql, args);
	}

	public static Record getRecord(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetRecordCallback(), null, sql, args);
	}

	public static List<Record> getRecordList(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetRecordCallback(), sql, args);
	}

	public static Object getObject(Connection cn, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetRawObjectCallback(), null, sql, args);
	}

	/**
	 * The requested class is handed to GetObjectCallback, which does the conversion; only the
	 * first row is read, as in getValue.
	 */
	public static <T> T getObject(Connection cn, Class<T> type, String sql, Object... args) {
		return StaticExecutor.getValue(cn, new ExecutorCallback.GetObjectCallback<>(type), null, sql, args);
	}

	public static <T> List<T> getObjectList(Connection cn, Class<T> type, String sql, Object... args) {
		return StaticExecutor.getValueList(cn, new ExecutorCallback.GetObjectCallback<>(type), sql, args);
	}

	/**
	 * Returns the update count from executeUpdate; the body is the same as execute with varargs.
	 */
	public static int update(Connection cn, String sql, Object... args) {
		PreparedStatement stmt = null;
		try {
			stmt = DatabaseUtil.prepareStatement(cn, sql, args);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new SqlExecuteException(sql, args, e);
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Converts the list to an array through ArrayUtil and delegates to the varargs form.
	 */
	public static int execute(Connection cn, String sql, List<Object> args) {
		return execute(cn, sql, ArrayUtil.toObjectArray(args));
	}

	public static int execute(Connection cn, String sql, Object... args) {
		PreparedStatement stmt = null;
		try {
			stmt = DatabaseUtil.prepareStatement(cn, sql, args);
			return stmt.executeUpdate();
		} catch (SQLException e) {
			throw new SqlExecuteException(sql, args, e);
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * Empty input runs nothing, and a single row goes through execute, so JDBC batching is used
	 * only for two or more rows.
	 */
	public static void executeBatch(Connection cn, String sql, Object[][] args) {
		if (args.length == 0) {
			return;
		}

		if (args.length == 1) {
			execute(cn, sql, args[0]);
			return;
		}

		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement(sql);

			// Rows go in chunks of Executor.BATCH_SIZE on one prepared statement; were it 100, 250
			// rows would run as batches of 100, 100 and 50. clearBatch after each executeBatch
			// keeps sent rows from being resent.
			for (int i = 0; i < args.length; i += Executor.BATCH_SIZE) {
				int n = Math.min(Executor.BATCH_SIZE, args.length - i);
				for (int j = 0; j < n; j++) {
					DatabaseUtil.setParameters(stmt, args[i + j]);
					stmt.addBatch();
				}
				stmt.executeBatch();
				stmt.clearBatch();
			}
		} catch (SQLException e) {
			// Reported with null arguments, since one error covers all the batched rows.
			throw new SqlExecuteException(sql, null, e);
		} finally {
			Closer.close(stmt);
		}

	}

	/**
	 * Insert builders get their key filled before getSql and getParameters are read, so a
	 * generated UUID is among the bound values.
	 */
	public static void execute(Connection cn, Builder builder) {
		if (builder instanceof InsertBuilder) {
			checkPrimaryKey(cn, (InsertBuilder) builder);
		}

		PreparedStatement stmt = null;
		try {
			stmt = cn.prepareStatement(builder.getSql());
			// JDBC parameters are 1-based, so index is incremented before each bind; getParameters
			// must yield fields in the same order as the ? placeholders in getSql.
			int index = 0;
			for (Field field : builder.getParameters()) {
				index++;
				DatabaseUtil.setParameter(stmt, index, field.sqlType, field.value);
			}
			// Uses execute rather than executeUpdate, so no update count is returned.
			stmt.execute();
		} catch (SQLException e) {
			// Gathers the bound values from the builder so the exception shows them as the plain
			// SQL paths do.
			List<Object> args = new ArrayList<>();
			for (Field field : builder.getParameters()) {
				args.add(field.value);
			}
			throw new SqlExecuteException(builder.getSql(), ArrayUtil.toObjectArray(args), e);
		} finally {
			Closer.close(stmt);
		}
	}

	/**
	 * checkPrimaryKey runs here and again inside execute; the second call finds the key already
	 * set and changes nothing. The returned key is whatever was set on the builder, or the
	 * generated UUID.
	 */
	public static <T> T insert(Connection cn, SingleKeyInsertBuilder<T> builder) {
		checkPrimaryKey(cn, builder);
		execute(cn, builder);
		return builder.getKeyValue();
	}

	/**
	 * Acts only on a SingleUuidKeyInsertBuilder whose key is still null, so a key set by the
	 * caller is kept. The random UUID is reshaped by UuidUtil.transform using a sort type chosen
	 * from the connection's dialect name. setKeyValue also adds the key as an insert field.
	 */
	private static void checkPrimaryKey(Connection cn, InsertBuilder builder) {
		if (builder instanceof SingleUuidKeyInsertBuilder) {
			SingleUuidKeyInsertBuilder sukib = (SingleUuidKeyInsertBuilder) builder;
			if (sukib.getKeyValue() == null) {
				String dialectName = DialectUtil.getDialectName(cn);
				int sortType = DialectNames.getUuidSortType(dialectName);
				UUID primaryKey = UuidUtil.transform(UuidUtil.randomUuid(), sortType);
				sukib.setKeyValue(primaryKey);
			}
		}
	}
}
