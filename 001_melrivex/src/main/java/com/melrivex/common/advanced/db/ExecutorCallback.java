/*
 * Adapters that turn a JDBC ResultSet into a Java result. A QueryCallback gets the result set
 * before any row has been read and moves the cursor itself. A GetValueCallback only reads the row
 * the cursor is already on, so the caller must call next() first and may call it once per row.
 * Most value readers take column 1. GetRecordCallback and GetObjectCallback instead hand the whole
 * ResultSet to a constructor.
 */
package com.melrivex.common.advanced.db;

import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.basic.util.Cast;
import com.melrivex.common.basic.util.ReflectUtil;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.UUID;

public class ExecutorCallback {
    /**
     * Receives the result set positioned before the first row, so the implementation decides how
     * far to advance the cursor.
     */
    public interface QueryCallback<T> {
        T getResult(ResultSet rs) throws SQLException;
    }

    /**
     * Precondition: the cursor is on a valid row. The callback must not advance it, because the
     * caller's loop or single next() check owns cursor movement.
     */
    public interface GetValueCallback<T> {
        T getValue(ResultSet rs) throws SQLException;
    }

    public static class ExistsCallback implements QueryCallback<Boolean> {
        public Boolean getResult(ResultSet rs) throws SQLException {
            // Advances only once, so the result is true exactly when the query returned at least
            // one row, and no column is read.
            return rs.next();
        }
    }

    /**
     * JDBC's primitive getters return false, 0 or 0.0 for SQL NULL. This and the integer, long and
     * double readers therefore cannot tell NULL apart from a real zero or false.
     */
    public static class GetBooleanCallback implements GetValueCallback<Boolean> {
        public Boolean getValue(ResultSet rs) throws SQLException {
            return rs.getBoolean(1);
        }
    }

    public static class GetIntegerCallback implements GetValueCallback<Integer> {
        public Integer getValue(ResultSet rs) throws SQLException {
            return rs.getInt(1);
        }
    }

    public static class GetLongCallback implements GetValueCallback<Long> {
        public Long getValue(ResultSet rs) throws SQLException {
            return rs.getLong(1);
        }
    }

    public static class GetDoubleCallback implements GetValueCallback<Double> {
        public Double getValue(ResultSet rs) throws SQLException {
            return rs.getDouble(1);
        }
    }

    public static class GetStringCallback implements GetValueCallback<String> {
        public String getValue(ResultSet rs) throws SQLException {
            return rs.getString(1);
        }
    }

    public static class GetDateCallback implements GetValueCallback<Date> {
        public Date getValue(ResultSet rs) throws SQLException {
            // getTimestamp returns a java.sql.Timestamp, which is a Date subclass, so the time of
            // day is kept rather than truncated to a date.
            return rs.getTimestamp(1);
        }
    }

    public static class GetUuidCallback implements GetValueCallback<UUID> {
        public UUID getValue(ResultSet rs) throws SQLException {
            // The column is read as text and converted by Cast.toUuid, so the column must hold a
            // textual UUID form.
            return Cast.toUuid(rs.getString(1));
        }
    }

    public static class GetRecordCallback implements GetValueCallback<Record> {
        public Record getValue(ResultSet rs) throws SQLException {
            // The Record is built from the ResultSet while the cursor sits on the current row. No
            // column index is fixed here.
            return new Record(rs);
        }
    }

    public static class GetRawObjectCallback implements GetValueCallback<Object> {
        public Object getValue(ResultSet rs) throws SQLException {
            return rs.getObject(1);
        }
    }

    public static class GetObjectCallback<T> implements GetValueCallback<T> {
        private Constructor<T> constructor;

        public GetObjectCallback(Class<T> type) {
            // The constructor is looked up once per callback instance and reused for every row.
            // The type must declare a constructor taking exactly one ResultSet.
            this.constructor = ReflectUtil.getConstructor(type, new Class[]{ResultSet.class});
        }

        @Override
        public T getValue(ResultSet rs) throws SQLException {
            return ReflectUtil.newInstance(this.constructor, new Object[]{rs});
        }
    }
}
