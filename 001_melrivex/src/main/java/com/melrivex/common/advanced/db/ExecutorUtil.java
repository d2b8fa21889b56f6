/*
 * Static helpers that run SQL on a connection the caller supplies and turn the outcome into Java
 * values. Queries follow one pattern. DatabaseUtil prepares the statement with positional
 * arguments, a callback from ExecutorCallback reads the ResultSet, and any SQLException is
 * rethrown as SqlExecuteException carrying the SQL and arguments. The statement and result set are
 * closed in finally. The typed getters only choose a callback and the value to return when no row
 * comes back. Non-query helpers cover single statements, chunked batches and builder-based inserts
 * that may generate a UUID key. The connection itself is never closed here and stays owned by the
 * caller.
 */
package com.melrivex.common.advanced.db;

import com.melrivex.common.advanced.db.builder.Builder;
import com.melrivex.common.advanced.db.builder.Field;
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

@Deprecated
public class ExecutorUtil {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorUtil.class);
    /**
     * Row-count thresholds for getValueList: more than 50,000 items logs a warning, more than
     * 500,000 aborts the read.
     */
    private static final int LIST_WARN_SIZE = 50000;
    private static final int LIST_ERROR_SIZE = 500000;

    /**
     * The callback gets the cursor before the first row and decides what to read. Its return value
     * is passed straight back to the caller.
     */
    public static <T> T query(Connection cn, ExecutorCallback.QueryCallback<T> callback, String sql, Object... args) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            rs = stmt.executeQuery();
            return callback.getResult(rs);
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(stmt, rs);
        }
    }

    public static <T> T getValue(Connection cn, ExecutorCallback.GetValueCallback<T> callback, T defaultValue, String sql, Object... args) {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            rs = stmt.executeQuery();
            // Only the first row is read, and any further rows are ignored. defaultValue is used
            // only when there is no row at all. A row whose column is NULL still goes through the
            // callback, so getInt returns 0 and getString returns null in that case.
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
                // The size is checked after each add, so the exception fires when item 500,001 is
                // added. It is a RuntimeException rather than a SQLException, so it passes the
                // catch unwrapped, while finally still closes the statement.
                if (list.size() > LIST_ERROR_SIZE) {
                    throw new RuntimeException("too many items in List. use DataSet instead.");
                }
            }
            // Checked once after the loop, so the warning is logged once for any result of 50,001
            // to 500,000 items.
            if (list.size() > LIST_WARN_SIZE) {
                logger.warn("too many items in List. maybe you should use DataSet instead.");
            }
            return list;
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(stmt, rs);
        }
    }

    public static boolean exists(Connection cn, String sql, Object... args) {
        return query(cn, new ExecutorCallback.ExistsCallback(), sql, args);
    }

    public static String getString(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetStringCallback(), null, sql, args);
    }

    public static List<String> getStringList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetStringCallback(), sql, args);
    }

    /**
     * False covers three cases: no row, a false value and a NULL value.
     */
    public static boolean getBoolean(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetBooleanCallback(), false, sql, args);
    }

    public static List<Boolean> getBooleanList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetBooleanCallback(), sql, args);
    }

    /**
     * Zero covers both an empty result and a NULL or zero value in column 1.
     */
    public static int getInt(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetIntegerCallback(), 0, sql, args);
    }

    public static List<Integer> getIntList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetIntegerCallback(), sql, args);
    }

    public static long getLong(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetLongCallback(), 0L, sql, args);
    }

    public static List<Long> getLongList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetLongCallback(), sql, args);
    }

    public static double getDouble(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetDoubleCallback(), 0d, sql, args);
    }

    public static List<Double> getDoubleList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetDoubleCallback(), sql, args);
    }

    /**
     * Null when no row comes back. Otherwise the value is the Timestamp read by GetDateCallback.
     */
    public static Date getDate(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetDateCallback(), null, sql, args);
    }

    public static List<Date> getDateList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetDateCallback(), sql, args);
    }

    public static UUID getUuid(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetUuidCallback(), null, sql, args);
    }

    public static List<UUID> getUuidList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetUuidCallback(), sql, args);
    }

    public static Record getRecord(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetRecordCallback(), null, sql, args);
    }

    public static List<Record> getRecordList(Connection cn, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetRecordCallback(), sql, args);
    }

    /**
     * Returns column 1 of the first row as whatever object the driver supplies, or null when there
     * is no row.
     */
    public Object getObject(Connection cn, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetRawObjectCallback(), null, sql, args);
    }

    /**
     * A new GetObjectCallback is created on every call, so the reflective constructor lookup runs
     * once per call, not once per type.
     */
    public static <T> T getObject(Connection cn, Class<T> type, String sql, Object... args) {
        return getValue(cn, new ExecutorCallback.GetObjectCallback<T>(type), null, sql, args);
    }

    public static <T> List<T> getObjectList(Connection cn, Class<T> type, String sql, Object... args) {
        return getValueList(cn, new ExecutorCallback.GetObjectCallback<T>(type), sql, args);
    }

    public static int update(Connection cn, String sql, Object... args) {
        PreparedStatement stmt = null;
        try {
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            // Returns the driver's affected-row count for the single statement.
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(stmt);
        }
    }

    public static void execute(Connection cn, String sql, Object... args) {
        PreparedStatement stmt = null;
        try {
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            // The boolean from execute() is discarded, so any result set the statement produces is
            // not read.
            stmt.execute();
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(stmt);
        }
    }

    /**
     * An empty args array sends nothing. A single row goes through execute, so only two or more
     * rows use JDBC batching.
     */
    public static void executeBatch(Connection cn, String sql, Object[][] args) {
        if (args.length == 0)
            return;
        if (args.length == 1) {
            execute(cn, sql, args[0]);
            return;
        }
        PreparedStatement stmt = null;
        try {
            // Prepared without arguments, because each row's values are bound separately before
            // addBatch.
            stmt = cn.prepareStatement(sql);
            // send the rows in batches of at most Executor.BATCH_SIZE
            for (int i = 0; i < args.length; i += Executor.BATCH_SIZE) {
                // n is the chunk length: full chunks of BATCH_SIZE, then the remainder. For
                // example, args.length = 2·BATCH_SIZE + k gives chunks of BATCH_SIZE, BATCH_SIZE
                // and k rows.
                int n = Math.min(Executor.BATCH_SIZE, args.length - i);
                for (int j = 0; j < n; j++) {
                    DatabaseUtil.setParameters(stmt, args[i + j]);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                stmt.clearBatch();
            }
        } catch (SQLException e) {
            // The exception carries no arguments because the failure cannot be tied to one row.
            // Chunks already executed before the failure are not undone here.
            throw new SqlExecuteException(sql, null, e);
        } finally {
            Closer.close(stmt);
        }
    }

    public static void execute(Connection cn, Builder builder) {
        PreparedStatement stmt = null;
        try {
            stmt = cn.prepareStatement(builder.getSql());
            // The index is incremented before use, so the first parameter is bound at 1 as JDBC
            // requires. Each Field's own sqlType is used rather than one inferred from its value.
            int index = 0;
            for (Field field : builder.getParameters()) {
                index++;
                DatabaseUtil.setParameter(stmt, index, field.sqlType, field.value);
            }
            stmt.execute();
        } catch (SQLException e) {
            // The argument values are rebuilt from the builder only for the error message, relying
            // on getParameters returning the same fields in the same order.
            List<Object> args = new ArrayList<>();
            for (Field field : builder.getParameters()) {
                args.add(field.value);
            }
            throw new SqlExecuteException(builder.getSql(), ArrayUtil.toObjectArray(args), e);
        } finally {
            Closer.close(stmt);
        }
    }

    public static <T> T insert(Connection cn, SingleKeyInsertBuilder<T> builder) {
        // A key is generated only for a UUID-key builder whose key is still null. A key the caller
        // set, or a builder of any other kind, is left unchanged.
        if (builder instanceof SingleUuidKeyInsertBuilder && builder.getKeyValue() == null) {
            String dialectName = DialectUtil.getDialectName(cn);
            int sortType = DialectNames.getUuidSortType(dialectName);
            // The connection's dialect name selects a sort type, and UuidUtil.transform applies it
            // to a random UUID before the UUID is stored as the key.
            UUID primaryKey = UuidUtil.transform(UuidUtil.randomUuid(), sortType);
            ((SingleUuidKeyInsertBuilder) builder).setKeyValue(primaryKey);
        }
        ExecutorUtil.execute(cn, builder);
        // Returns the key value held by the builder after execution, which is the generated UUID
        // when one was created above.
        return builder.getKeyValue();
    }
}
