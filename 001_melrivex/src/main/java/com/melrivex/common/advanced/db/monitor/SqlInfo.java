package com.melrivex.common.advanced.db.monitor;

import com.melrivex.common.advanced.type.ExecutionInfo;
import com.melrivex.common.basic.util.StringUtil;

import java.util.List;

/**
 * SQL信息
 */
public class SqlInfo implements ExecutionInfo {

	private String methodName;
	private String sql;
	private List<Object> parameters;
	private int batchSize = -1;

	public SqlInfo(String methodName, String sql) {
		this.methodName = methodName;
		this.sql = sql;
	}

	public SqlInfo(String methodName, String sql, int batchSize) {
		this.methodName = methodName;
		this.sql = sql;
		this.batchSize = batchSize;
	}

	public SqlInfo(String methodName, String sql, List<Object> parameters) {
		this.methodName = methodName;
		this.sql = sql;
		this.parameters = parameters;
	}

	public SqlInfo(String methodName, String sql, List<Object> parameters, int batchSize) {
		this.methodName = methodName;
		this.sql = sql;
		this.parameters = parameters;
		this.batchSize = batchSize;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getCode() {
		return null;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

	public List<Object> getParameters() {
		return parameters;
	}

	public void setParameters(List<Object> parameters) {
		this.parameters = parameters;
	}

	public int getBatchSize() {
		return batchSize;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (batchSize > 1) {
			sb.append("batchSize=").append(batchSize);
			sb.append(", lastSql=").append(sql);
			if (parameters != null && !parameters.isEmpty())
				sb.append(", lastParameters=[").append(StringUtil.join(parameters, ", ", "<NULL>")).append("]");
		} else {
			sb.append("sql=").append(sql);
			if (parameters != null && !parameters.isEmpty())
				sb.append(", parameters=[").append(StringUtil.join(parameters, ", ", "<NULL>")).append("]");
		}
		return sb.toString();
	}

}
