package com.melrivex.common.advanced.db;

import com.melrivex.common.advanced.db.builder.Builder;
import com.melrivex.common.advanced.db.builder.Field;
import com.melrivex.common.advanced.db.builder.InsertBuilder;
import com.melrivex.common.advanced.db.builder.SingleKeyInsertBuilder;
import com.melrivex.common.advanced.db.builder.SingleUuidKeyInsertBuilder;
import com.melrivex.common.advanced.db.dataset.DataSet;
import com.melrivex.common.advanced.db.dataset.DynamicDataSet;
import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.advanced.db.dataset.RowCallback;
import com.melrivex.common.advanced.db.dataset.StaticDataSet;
import com.melrivex.common.advanced.db.type.CallResult;
import com.melrivex.common.advanced.db.util.DatabaseUtil;
import com.melrivex.common.basic.exception.SqlExecuteException;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.UuidUtil;
import com.melrivex.jeedsql.dialect.DialectNames;
import com.melrivex.jeedsql.dialect.DialectUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>对SQL语句进行执行的入口类.</p>
 */
public class Executor {

    /**
     * 批量操作时的最大数量.
     */
    public static final int BATCH_SIZE = 1000;

    /**
     * Cache of dialect names per data source id, filled lazily under the getDialectName lock.
     */
    private static final Map<String, String> dialectNames = new HashMap<String, String>();
    /**
     * One executor per data source id; null ids are mapped to the default data source first.
     */
    private static final Map<String, Executor> instances = new ConcurrentHashMap<String, Executor>();

    /**
     * 获取默认数据源的执行器实例.
     *
     * @return Executor实例
     */
    public static Executor getInstance() {
        return getInstance(ConnectionHome.DATASOURCE_DEFAULT);
    }

    /**
     * 获取指定数据源的执行器实例.
     *
     * @param dataSourceId 数据源ID
     * @return Executor实例
     */
    public static Executor getInstance(String dataSourceId) {
        if (dataSourceId == null) {
            dataSourceId = ConnectionHome.DATASOURCE_DEFAULT;
        }
        // The concurrent map creates the instance atomically, so two threads racing on a new id
        // get the same one.
        return instances.computeIfAbsent(dataSourceId, Executor::new);
    }

    private String dataSourceId;

    private Executor(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /**
     * 根据指定的SQL语句和参数，返回查询结果.
     *
     * @param callback ExecutorCallback.QueryCallback对象
     * @param sql      SQL语句
     * @param args     SQL参数对象
     * @return 查询结果对象
     */
    public <T> T query(ExecutorCallback.QueryCallback<T> callback, String sql,
                       Object... args) {
        // Connection, statement and result set are all closed in finally, so the callback must
        // finish with the ResultSet before returning.
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            rs = stmt.executeQuery();
            return callback.getResult(rs);
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(cn, stmt, rs);
        }
    }

    /**
     * 根据指定的SQL语句和参数，返回查询结果.
     *
     * @param callback ExecutorCallback.QueryCallback对象
     * @param sql      SQL语句
     * @param args     SQL参数对象List
     * @return 查询结果对象
     */
    public <T> T query(ExecutorCallback.QueryCallback<T> callback, String sql,
                       List<?> args) {
        return query(callback, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录通过ExecutorCallback.GetValueCallback处理后的值.
     *
     * @param callback     ExecutorCallback.GetValueCallback对象
     * @param defaultValue 如果结果集中没有记录，则返回此默认值
     * @param sql          SQL语句
     * @param args         SQL参数对象
     * @return 根据指定的ExecutorCallback.GetValueCallback对象，获得的第一条记录的值，如果没有记录，则返回默认值
     */
    public <T> T getValue(ExecutorCallback.GetValueCallback<T> callback,
                          T defaultValue, String sql, Object... args) {
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            rs = stmt.executeQuery();
            // Only the first row is read; extra rows are ignored and no rows gives defaultValue.
            return rs.next() ? callback.getValue(rs) : defaultValue;
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(cn, stmt, rs);
        }
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录通过ExecutorCallback.GetValueCallback处理后的值.
     *
     * @param callback     ExecutorCallback.GetValueCallback对象
     * @param defaultValue 如果结果集中没有记录，则返回此默认值
     * @param sql          SQL语句
     * @param args         SQL参数对象List
     * @return 根据指定的ExecutorCallback.GetValueCallback对象，获得的第一条记录的值，如果没有记录，则返回默认值
     */
    public <T> T getValue(ExecutorCallback.GetValueCallback<T> callback,
                          T defaultValue, String sql, List<?> args) {
        return getValue(callback, defaultValue, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录通过指定的ExecutorCallback.GetValueCallback处理后的值返回.
     *
     * @param callback ExecutorCallback.GetValueCallback对象
     * @param sql      SQL语句
     * @param args     SQL参数对象
     * @return 所有记录处理后的值
     */
    public <T> List<T> getValueList(ExecutorCallback.GetValueCallback<T> callback,
                                    String sql, Object... args) {
        Connection cn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            rs = stmt.executeQuery();

            // An empty result gives an empty list, never null.
            List<T> list = new ArrayList<T>();
            while (rs.next()) {
                list.add(callback.getValue(rs));
            }

            return list;
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(cn, stmt, rs);
        }
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录通过指定的GetValueCallback处理后的值返回.
     *
     * @param callback ExecutorCallback.GetValueCallback对象
     * @param sql      SQL语句
     * @param args     SQL参数对象List
     * @return 所有记录处理后的值
     */
    public <T> List<T> getValueList(ExecutorCallback.GetValueCallback<T> callback,
                                    String sql, List<?> args) {
        return getValueList(callback, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，判断某条记录是否存在或某个条件是否为真.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 由ExecutorCallback.ExistsCallback判断的结果
     */
    public boolean exists(String sql, Object... args) {
        return query(new ExecutorCallback.ExistsCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，判断某条记录是否存在或某个条件是否为真.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 由ExecutorCallback.ExistsCallback判断的结果
     */
    public boolean exists(String sql, List<?> args) {
        return exists(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public String getString(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetStringCallback(), null, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public String getString(String sql, List<?> args) {
        return getString(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<String> getStringList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetStringCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<String> getStringList(String sql, List<?> args) {
        return getStringList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.<br>
     * 结果集的第一条记录的第一个字段必须是boolean形式(1=true, 0=false)，从而保证各类型的数据库在此条件下都能正确识别.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public boolean getBoolean(String sql, Object... args) {
        // No row gives false, so a missing row and a stored 0 look the same to the caller.
        return getValue(new ExecutorCallback.GetBooleanCallback(), false, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.<br>
     * 结果集的第一条记录的第一个字段必须是boolean形式(1=true, 0=false)，从而保证各类型的数据库在此条件下都能正确识别.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public boolean getBoolean(String sql, List<?> args) {
        return getBoolean(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.<br>
     * 结果集的所有记录的第一个字段必须是boolean形式(1=true, 0=false)，从而保证各类型的数据库在此条件下都能正确识别.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<Boolean> getBooleanList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetBooleanCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.<br>
     * 结果集的所有记录的第一个字段必须是boolean形式(1=true, 0=false)，从而保证各类型的数据库在此条件下都能正确识别.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<Boolean> getBooleanList(String sql, List<?> args) {
        return getBooleanList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public int getInt(String sql, Object... args) {
        // No row gives 0, not an exception.
        return getValue(new ExecutorCallback.GetIntegerCallback(), 0, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public int getInt(String sql, List<?> args) {
        return getInt(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<Integer> getIntList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetIntegerCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<Integer> getIntList(String sql, List<?> args) {
        return getIntList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public long getLong(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetLongCallback(), 0L, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public long getLong(String sql, List<?> args) {
        return getLong(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<Long> getLongList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetLongCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<Long> getLongList(String sql, List<?> args) {
        return getLongList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public double getDouble(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetDoubleCallback(), 0D, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public double getDouble(String sql, List<?> args) {
        return getDouble(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<Double> getDoubleList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetDoubleCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<Double> getDoubleList(String sql, List<?> args) {
        return getDoubleList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public Date getDate(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetDateCallback(), null, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public Date getDate(String sql, List<?> args) {
        return getDate(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<Date> getDateList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetDateCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<Date> getDateList(String sql, List<?> args) {
        return getDateList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public UUID getUuid(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetUuidCallback(), null, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public UUID getUuid(String sql, List<?> args) {
        return getUuid(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public List<UUID> getUuidList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetUuidCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public List<UUID> getUuidList(String sql, List<?> args) {
        return getUuidList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录对象
     */
    public Record getRecord(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetRecordCallback(), null, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录对象
     */
    public Record getRecord(String sql, List<?> args) {
        return getRecord(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录对象
     */
    public List<Record> getRecordList(String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetRecordCallback(), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录返回.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录对象
     */
    public List<Record> getRecordList(String sql, List<?> args) {
        return getRecordList(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public Object getObject(String sql, Object... args) {
        return getValue(new ExecutorCallback.GetRawObjectCallback(), null, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public Object getObject(String sql, List<?> args) {
        return getObject(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param type 要包装成Java类对象
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 第一条记录的第一个字段值
     */
    public <T> T getObject(Class<T> type, String sql, Object... args) {
        return getValue(new ExecutorCallback.GetObjectCallback<T>(type), null, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的第一条记录的第一个字段值.
     *
     * @param type 要包装成Java类对象
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 第一条记录的第一个字段值
     */
    public <T> T getObject(Class<T> type, String sql, List<?> args) {
        return getObject(type, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param type 要包装成Java类对象
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 所有记录的第一个字段值
     */
    public <T> List<T> getObjectList(Class<T> type, String sql, Object... args) {
        return getValueList(new ExecutorCallback.GetObjectCallback<T>(type), sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，将结果集中所有记录的第一个字段值返回.
     *
     * @param type 要包装成Java类对象
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 所有记录的第一个字段值
     */
    public <T> List<T> getObjectList(Class<T> type, String sql, List<?> args) {
        return getObjectList(type, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的所有记录对象.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 存储记录对象的DataSet
     */
    public DataSet<Record> getDataSet(String sql, Object... args) {
        // Builds a DynamicDataSet instead of running the query here.
        return new DynamicDataSet<Record>(Record.class, dataSourceId, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的所有记录对象.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 存储记录对象的DataSet
     */
    public DataSet<Record> getDataSet(String sql, List<?> args) {
        return getDataSet(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的所有记录对象.
     *
     * @param type 要包装成Java类对象
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 存储记录对象的DataSet
     */
    public <T extends Record> DataSet<T> getDataSet(Class<T> type, String sql, Object... args) {
        return new DynamicDataSet<T>(type, dataSourceId, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的所有记录对象.
     *
     * @param type 要包装成Java类对象
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 存储记录对象的DataSet
     */
    public <T extends Record> DataSet<T> getDataSet(Class<T> type, String sql, List<?> args) {
        return getDataSet(type, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的所有记录对象.
     *
     * @param type        要包装成Java类对象
     * @param rowCallback RowCallback实例，用以对查询出的每一条记录进行额外的处理
     * @param sql         SQL语句
     * @param args        SQL参数对象
     * @return 存储记录对象的DataSet
     */
    public <T extends Record> DataSet<T> getDataSet(Class<T> type, RowCallback<T> rowCallback,
                                                    String sql, Object... args) {
        return new DynamicDataSet<T>(type, rowCallback, dataSourceId, sql, args);
    }

    /**
     * 根据指定的SQL语句和参数，返回结果集中的所有记录对象.
     *
     * @param type        要包装成Java类对象
     * @param rowCallback RowCallback实例，用以对查询出的每一条记录进行额外的处理
     * @param sql         SQL语句
     * @param args        SQL参数对象List
     * @return 存储记录对象的DataSet
     */
    public <T extends Record> DataSet<T> getDataSet(Class<T> type, RowCallback<T> rowCallback,
                                                    String sql, List<?> args) {
        return getDataSet(type, rowCallback, sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 执行一个INSERT、UPDATE或DELETE语句.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 受影响的记录数
     */
    public int update(String sql, Object... args) {
        Connection cn = null;
        PreparedStatement stmt = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(cn, stmt);
        }
    }

    /**
     * 执行一个INSERT、UPDATE或DELETE语句.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 受影响的记录数
     */
    public int update(String sql, List<?> args) {
        return update(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 执行一个一般的SQL语句.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 受影响的记录数
     */
    public int execute(String sql, Object... args) {
        Connection cn = null;
        PreparedStatement stmt = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = DatabaseUtil.prepareStatement(cn, sql, args);
            // Same as update: runs executeUpdate, so statements that return rows are not supported
            // here.
            return stmt.executeUpdate();
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(cn, stmt);
        }
    }

    /**
     * 执行一个一般的SQL语句.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 受影响的记录数
     */
    public int execute(String sql, List<?> args) {
        return execute(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 尝试执行一个一般的SQL语句，忽略所有异常，即使此SQL语句无效或失败，也不会抛出异常.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 受影响的记录数，失败时返回0
     */
    public int tryExecute(String sql, Object... args) {
        // Catches Throwable, so errors and runtime exceptions also turn into 0.
        try {
            return execute(sql, args);
        } catch (Throwable e) {
            return 0;
        }
    }

    /**
     * 尝试执行一个一般的SQL语句，忽略所有异常，即使此SQL语句无效或失败，也不会抛出异常.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 受影响的记录数，失败时返回0
     */
    public int tryExecute(String sql, List<?> args) {
        return tryExecute(sql, ArrayUtil.toObjectArray(args));
    }

    /**
     * 执行一个存储过程.
     *
     * @param type   要包装成Java类对象
     * @param sql    存储过程
     * @param offset 结果集分页开始偏移量，从0开始
     * @param limit  结果集分页大小，如果为0，则不分页
     * @param args   SQL参数对象
     * @return 具体查询出的记录对象存在CallResult中
     */
    public <T extends Record> CallResult<T> call(Class<T> type, String sql, int offset, int limit,
                                          Object... args) {
        Connection cn = null;
        CallableStatement stmt = null;
        ResultSet rs = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            // A scrollable result set is requested only when rows must be skipped; offset 0 reads
            // forward only.
            int rsType = offset == 0 ? ResultSet.TYPE_FORWARD_ONLY :
                    ResultSet.TYPE_SCROLL_INSENSITIVE;
            stmt = DatabaseUtil.prepareCall(cn, rsType, sql, args);
            stmt.execute();

            CallResult<T> result = new CallResult<T>();
            // Read before getResultSet; a procedure returning rows typically reports -1 here.
            result.setUpdateCount(stmt.getUpdateCount());
            rs = stmt.getResultSet();
            // A procedure with no result set leaves the data set unset, so callQuery then returns
            // whatever CallResult holds by default.
            if (rs != null) {
                result.setDataSet(StaticDataSet.create(type, rs, offset, limit));
            }
            return result;
        } catch (SQLException e) {
            throw new SqlExecuteException(sql, args, e);
        } finally {
            Closer.close(cn, stmt, rs);
        }
    }

    /**
     * 执行一个存储过程.
     *
     * @param type   要包装成Java类对象
     * @param sql    存储过程
     * @param offset 结果集分页开始偏移量，从0开始
     * @param limit  结果集分页大小，如果为0，则不分页
     * @param args   SQL参数对象List
     * @return 具体查询出的记录对象存在CallResult中
     */
    public <T extends Record> CallResult<T> call(Class<T> type, String sql, int offset, int limit,
                                          List<Object> args) {
        return call(type, sql, offset, limit, ArrayUtil.toObjectArray(args));
    }

    /**
     * 执行一个存储过程并返回查询出的具体记录.
     *
     * @param type   要包装成Java类对象
     * @param sql    存储过程
     * @param offset 结果集分页开始偏移量，从0开始
     * @param limit  结果集分页大小，如果为0，则不分页
     * @param args   SQL参数对象
     * @return 具体查询出的记录对象存在DataSet中
     */
    public <T extends Record> DataSet<T> callQuery(Class<T> type, String sql, int offset, int limit,
                                                   Object... args) {
        return this.<T>call(type, sql, offset, limit, args).getDataSet();
    }

    /**
     * 执行一个存储过程并返回查询出的具体记录.
     *
     * @param type   要包装成Java类对象
     * @param sql    存储过程
     * @param offset 结果集分页开始偏移量，从0开始
     * @param limit  结果集分页大小，如果为0，则不分页
     * @param args   SQL参数对象List
     * @return 具体查询出的记录对象存在DataSet中
     */
    public <T extends Record> DataSet<T> callQuery(Class<T> type, String sql, int offset, int limit,
                                                   List<Object> args) {
        return this.<T>call(type, sql, offset, limit, args).getDataSet();
    }

    /**
     * 执行一个存储过程并返回影响的记录数.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象
     * @return 受影响的记录数
     */
    public int callUpdate(String sql, Object... args) {
        // Offset 0 and limit 0 mean forward-only and no paging; only the update count is used.
        return call(Record.class, sql, 0, 0, args).getUpdateCount();
    }

    /**
     * 执行一个存储过程并返回影响的记录数.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     * @return 受影响的记录数
     */
    public int callUpdate(String sql, List<Object> args) {
        return call(Record.class, sql, 0, 0, args).getUpdateCount();
    }

    /**
     * 批量执行一个SQL语句.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象数组
     */
    public void executeBatch(String sql, Object[][] args) {
        // An empty array returns without opening a connection; a null array throws a
        // NullPointerException.
        if (args.length == 0) {
            return;
        }
        // A single row runs as a plain execute, skipping the batch API.
        if (args.length == 1) {
            this.execute(sql, args[0]);
            return;
        }

        Connection cn = null;
        PreparedStatement stmt = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = cn.prepareStatement(sql);
            // Sends at most BATCH_SIZE rows per round trip, e.g. 2500 rows go as 1000, 1000 and
            // 500.
            for (int i = 0; i < args.length; i += BATCH_SIZE) {
                int n = Math.min(BATCH_SIZE, args.length - i);
                for (int j = 0; j < n; j++) {
                    DatabaseUtil.setParameters(stmt, args[i + j]);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                // Cleared after each chunk so the next executeBatch does not resend earlier rows.
                stmt.clearBatch();
            }
        } catch (SQLException e) {
            // Arguments are not attached to the exception, since a batch holds many parameter
            // rows.
            throw new SqlExecuteException(sql, null, e);
        } finally {
            Closer.close(cn, stmt);
        }
    }

    /**
     * 批量执行一个SQL语句.
     *
     * @param sql  SQL语句
     * @param args SQL参数对象List
     */
    public void executeBatch(String sql, List<Object[]> args) {
        this.executeBatch(sql, ArrayUtil.toArray(Object[].class, args));
    }

    /**
     * 执行一个类型安全的SQL语句.
     *
     * @param builder Builder实例
     * @return 受影响的记录数
     */
    public int execute(Builder builder) {
        // Fills in a missing UUID key before the SQL and parameters are read.
        if (builder instanceof InsertBuilder) {
            checkPrimaryKey((InsertBuilder) builder);
        }
        Connection cn = null;
        PreparedStatement stmt = null;
        try {
            cn = ConnectionHome.getConnection(dataSourceId);
            stmt = cn.prepareStatement(builder.getSql());
            // JDBC parameter indexes start at 1, so index is incremented before use.
            int index = 0;
            for (Field field : builder.getParameters()) {
                index++;
                DatabaseUtil.setParameter(stmt, index, field.sqlType, field.value);
            }
            return stmt.executeUpdate();
        } catch (SQLException e) {
            // Rebuilds the argument values only for the exception message.
            List<Object> args = new ArrayList<Object>();
            for (Field field : builder.getParameters()) {
                args.add(field.value);
            }
            throw new SqlExecuteException(builder.getSql(), ArrayUtil.toObjectArray(args), e);
        } finally {
            Closer.close(cn, stmt);
        }
    }

    /**
     * 执行一个类型安全的插入SQL语句, 并返回插入记录的主键值.
     *
     * @param builder SingleKeyInsertBuilder实例
     */
    public <T> T insert(SingleKeyInsertBuilder<T> builder) {
        // Also called again inside execute; the second call sees the key is set and does nothing.
        checkPrimaryKey(builder);

        execute(builder);

        // For a UUID key this is the value generated in checkPrimaryKey when none was given.
        return builder.getKeyValue();
    }

    // generates a UUID key, ordered for the data source's dialect, when none is set
    private void checkPrimaryKey(InsertBuilder builder) {
        // Only UUID-key builders get a generated key; any other InsertBuilder is left as it is.
        if (builder instanceof SingleUuidKeyInsertBuilder) {
            SingleUuidKeyInsertBuilder sukib = (SingleUuidKeyInsertBuilder) builder;
            // A key already set by the caller is kept.
            if (sukib.getKeyValue() == null) {
                String dialectName = getDialectName(dataSourceId);
                // The random UUID is rearranged according to the data source's dialect sort type.
                int sortType = DialectNames.getUuidSortType(dialectName);
                UUID primaryKey = UuidUtil.transform(UuidUtil.randomUuid(), sortType);
                sukib.setKeyValue(primaryKey);
            }
        }
    }

    /**
     * Synchronized on the class, so the first lookup for a data source opens one connection and
     * later calls read the cache.
     */
    private synchronized static String getDialectName(String dataSourceId) {
        if(!dialectNames.containsKey(dataSourceId)) {
            Connection cn = null;
            try {
                cn = ConnectionHome.getConnection(dataSourceId);
                String dialectName = DialectUtil.getDialectName(cn);
                dialectNames.put(dataSourceId, dialectName);
            } finally {
                // Closed even if the dialect lookup throws; in that case nothing is cached and the
                // next call tries again.
                Closer.close(cn);
            }
        }
        return dialectNames.get(dataSourceId);
    }
}
