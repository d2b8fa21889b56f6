/*
 * Maps between Java values, JDBC type codes and column type names. Most constants reuse
 * java.sql.Types codes, and UUID is a code of its own. getSqlType picks a code from a value's
 * runtime class. nameToType looks up lower-case column type names. cast converts a value into the
 * Java form expected for one of the supported codes, using Cast. isChar and isNumber classify a
 * wider set of standard JDBC codes than the constants cover.
 */
package com.melrivex.common.advanced.db;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.Cast;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SqlTypes {
    public static final int BOOLEAN = Types.BOOLEAN;
    public static final int INTEGER = Types.INTEGER;
    public static final int BIGINT = Types.BIGINT;
    public static final int VARCHAR = Types.VARCHAR;
    public static final int DOUBLE = Types.DOUBLE;
    public static final int DATE = Types.DATE;
    public static final int TIMESTAMP = Types.TIMESTAMP;
    // custom type code, not defined in java.sql.Types
    public static final int UUID = 1048576;
    public static final int OTHER = Types.OTHER;

    /**
     * Filled once in the static initializer and only read afterwards. Several names share a code:
     * char and varchar both map to VARCHAR, decimal and double to DOUBLE, time and timestamp to
     * TIMESTAMP, and bit to BOOLEAN.
     */
    private static Map<String, Integer> nameToTypeMap = new HashMap<>();

    static {
        nameToTypeMap.put("bigint", BIGINT);
        nameToTypeMap.put("bit", BOOLEAN);
        nameToTypeMap.put("char", VARCHAR);
        nameToTypeMap.put("date", DATE);
        nameToTypeMap.put("decimal", DOUBLE);
        nameToTypeMap.put("double", DOUBLE);
        nameToTypeMap.put("int", INTEGER);
        nameToTypeMap.put("time", TIMESTAMP);
        nameToTypeMap.put("timestamp", TIMESTAMP);
        nameToTypeMap.put("uuid", UUID);
        nameToTypeMap.put("varchar", VARCHAR);
    }

    /**
     * Large text types such as CLOB and NCLOB count as character types, as do the national and
     * long variants.
     */
    public static boolean isChar(int type) {
        return type == Types.VARCHAR
                || type == Types.NVARCHAR
                || type == Types.CHAR
                || type == Types.NCHAR
                || type == Types.NCLOB
                || type == Types.CLOB
                || type == Types.LONGVARCHAR
                || type == Types.LONGNVARCHAR;
    }

    /**
     * BIT and BOOLEAN count as numeric, so boolean columns pass this check.
     */
    public static boolean isNumber(int type) {
        return type == Types.BIGINT
                || type == Types.TINYINT
                || type == Types.BIT
                || type == Types.DECIMAL
                || type == Types.DOUBLE
                || type == Types.FLOAT
                || type == Types.INTEGER
                || type == Types.NUMERIC
                || type == Types.REAL
                || type == Types.SMALLINT
                || type == Types.BOOLEAN;
    }

    /**
     * Each branch tests an instanceof, so a null value matches none and yields OTHER. Subclasses
     * of Date, such as java.sql.Date, yield TIMESTAMP, never DATE. For example, a Short gives
     * INTEGER, a BigInteger gives BIGINT, a BigDecimal gives DOUBLE and a Character gives OTHER.
     */
    public static int getSqlType(Object value) {
        if (value instanceof String) {
            return SqlTypes.VARCHAR;
        } else if (value instanceof UUID) {
            return SqlTypes.UUID;
        } else if (value instanceof Date) {
            return SqlTypes.TIMESTAMP;
        } else if (value instanceof Boolean) {
            return SqlTypes.BOOLEAN;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return SqlTypes.INTEGER;
        } else if (value instanceof Long || value instanceof BigInteger) {
            return SqlTypes.BIGINT;
        } else if (value instanceof Float || value instanceof Double || value instanceof BigDecimal) {
            return SqlTypes.DOUBLE;
        } else {
            return SqlTypes.OTHER;
        }
    }

    public static int nameToType(String typeName) {
        // The lookup is exact and case-sensitive, so "VARCHAR" does not match. A name missing from
        // the map gives null, and unboxing that to int throws NullPointerException, so callers
        // must pass one of the keys above.
        return nameToTypeMap.get(typeName);
    }

    /**
     * Only the eight codes tested here are converted. OTHER, and codes that isChar or isNumber
     * accept but that are not constants here, such as NVARCHAR or SMALLINT, end in
     * SystemException. DATE becomes a java.sql.Date and TIMESTAMP a Timestamp.
     */
    public static Object cast(int sqlType, Object value) {
        if (sqlType == VARCHAR) {
            return Cast.toString(value);
        } else if (sqlType == UUID) {
            return Cast.toUuid(value);
        } else if (sqlType == DATE) {
            return Cast.toSqlDate(value);
        } else if (sqlType == TIMESTAMP) {
            return Cast.toTimestamp(value);
        } else if (sqlType == BOOLEAN) {
            return Cast.toBoolean(value);
        } else if (sqlType == INTEGER) {
            return Cast.toInt(value);
        } else if (sqlType == BIGINT) {
            return Cast.toLong(value);
        } else if (sqlType == DOUBLE) {
            return Cast.toDouble(value);
        } else {
            throw new SystemException(AdvancedExceptionCode.DB_SQLTYPE_UNSUPPORTED, sqlType);
        }
    }
}
