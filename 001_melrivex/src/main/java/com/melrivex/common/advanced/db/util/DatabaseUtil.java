package com.melrivex.common.advanced.db.util;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.SqlTypes;
import com.melrivex.common.basic.exception.SqlExecuteException;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.Cast;
import com.melrivex.common.basic.util.Closer;
import com.melrivex.common.basic.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Database auxiliary tools
 */
public class DatabaseUtil {
	/**
	 * Fallback types tried in order when setNull rejects the requested SQL type.
	 */
	private final static int[] TYPES = { // Possible SQL types
		Types.VARCHAR, Types.DATE, Types.TIMESTAMP, Types.INTEGER, Types.BIGINT, Types.DOUBLE
	};

	/**
	 * Create prepared statement with parameters
	 *
	 * @param cn Database connection
	 * @param sql SQL statement
	 * @param args Parameters
	 * @return Prepared statement
	 */
	public static PreparedStatement prepareStatement(Connection cn, String sql, Object[] args) {
		try {
			PreparedStatement stmt = cn.prepareStatement(sql);
			return withParameters(stmt, args);
		}
		catch (SQLException e) {
			throw new SqlExecuteException(sql, args, e);
		}
	}

	/**
	 * Create prepared call with parameters
	 *
	 * @param cn Database connection
	 * @param type Result set type
	 * @param sql SQL statement
	 * @param args Parameters
	 * @return Callable statement
	 */
	public static CallableStatement prepareCall(Connection cn, int type, String sql, Object[] args) {
		try {
			CallableStatement stmt = cn.prepareCall(sql, type, ResultSet.CONCUR_READ_ONLY);
			return withParameters(stmt, args);
		}
		catch (SQLException e) {
			throw new SqlExecuteException(sql, args, e);
		}
	}

	/**
	 * Sets the parameters of a statement just prepared; when one fails, the statement is closed,
	 * since the caller never gets it.
	 */
	private static <S extends PreparedStatement> S withParameters(S stmt, Object[] args) {
		try {
			setParameters(stmt, args);
			return stmt;
		}
		catch (RuntimeException e) {
			Closer.close(stmt);
			throw e;
		}
	}

	/**
	 * Set parameters for prepared statement
	 *
	 * @param stmt Prepared statement
	 * @param values Parameter values
	 */
	public static void setParameters(PreparedStatement stmt, Object[] values) {
		// JDBC parameter indexes are 1-based, so element i binds to index i + 1; a null array
		// throws NullPointerException.
		for (int i = 0; i < values.length; i++)
			setParameter(stmt, i + 1, values[i]);
	}

	/**
	 * Set one parameter
	 *
	 * @param stmt Prepared statement
	 * @param index Parameter index, 1-based
	 * @param value Parameter value
	 */
	public static void setParameter(PreparedStatement stmt, int index, Object value) {
		// The SQL type is derived from the Java value, so a null value still reaches setNull with
		// whatever type getSqlType returns for null.
		int sqlType = SqlTypes.getSqlType(value); // Get SQL type
		setParameter(stmt, index, sqlType, value);
	}

	/**
	 * Some drivers reject setNull for certain types; each fallback type is tried and the first one
	 * accepted wins.
	 */
	private static void setNull(PreparedStatement stmt, int index, int sqlType) {
		try {
			stmt.setNull(index, sqlType);
		}
		catch (Throwable e) {
			for (int type : TYPES) {
				try {
					stmt.setNull(index, type);
					return;
				}
				catch (Throwable t) {
				}
			}
			// Reached only when every fallback type also failed; the first failure is kept as the
			// cause.
			throw new SystemException(AdvancedExceptionCode.DB_SET_NULL, e);
		}
	}

	/**
	 * Set one parameter
	 *
	 * @param stmt Prepared statement
	 * @param index Parameter index, 1-based
	 * @param sqlType SQL type of parameter
	 * @param value Parameter value
	 */
	public static void setParameter(PreparedStatement stmt, int index, int sqlType, Object value) {
		try {
			// An empty value bound to a numeric type becomes SQL NULL, since converting it to a
			// number would fail.
			if (value == null || ((sqlType == Types.INTEGER || sqlType == Types.BIGINT || sqlType == Types.DOUBLE)
				&& StringUtil.isEmpty(value))) // not to insert null string into numeric column!
				setNull(stmt, index, sqlType); // null
			else if (sqlType == Types.VARCHAR) // string
				stmt.setString(index, Cast.toString(value));
			else if (sqlType == SqlTypes.UUID) // uuid
				stmt.setObject(index, Cast.toUuid(value));
			else if (sqlType == Types.DATE) // date
				stmt.setDate(index, new Date(Cast.toDate(value).getTime()));
			else if (sqlType == Types.TIMESTAMP) // datetime
				stmt.setTimestamp(index, new Timestamp(Cast.toDate(value).getTime()));
			else if (sqlType == Types.BOOLEAN) // boolean
				stmt.setBoolean(index, Cast.toBoolean(value));
			else if (sqlType == Types.INTEGER) // integer
				stmt.setInt(index, Cast.toInt(value));
			else if (sqlType == Types.BIGINT) // long
				stmt.setLong(index, Cast.toLong(value));
			else if (sqlType == Types.DOUBLE) // double
				stmt.setDouble(index, Cast.toDouble(value));
			else
				throw new SystemException(AdvancedExceptionCode.DB_SQLTYPE_UNSUPPORTED, sqlType, value);
		}
		catch (SQLException e) {
			// Driver errors are wrapped without the SQL text, unlike prepareStatement and
			// prepareCall.
			throw new SystemException(AdvancedExceptionCode.DB_ERROR, e);
		}
	}
}
