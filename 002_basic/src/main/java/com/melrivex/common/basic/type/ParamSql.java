/*
 * Holds SQL text built up piece by piece, together with an ordered list of values for its ?
 * placeholders. The constructors and setters replace the text or the values, while add,
 * addParameters and insertParameters grow them. Position in the list has to match the order of ?
 * in the text. toText renders the pair as one line of literal SQL: comments are dropped,
 * whitespace is collapsed, and each ? becomes its value written as a literal.
 */
package com.melrivex.common.basic.type;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.util.FormatUtil;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.common.basic.util.UuidUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <pre>
 * 带参数的SQL
 * SQL中参数使用问号(?)占位
 * </pre>
 */
@SuppressWarnings("rawtypes")
public class ParamSql {
	/**
	 * A condition no row can satisfy, with no parameters.
	 */
	public static final ParamSql FALSE = new ParamSql("0 = 1");

	/**
	 * Only the text is checked; an object with parameters but empty SQL still counts as empty.
	 */
	public static boolean isEmpty(ParamSql ps) {
		return ps == null || StringUtil.isEmpty(ps.sql);
	}

	/**
	 * The buffer is reused: setSql clears it in place and add appends to it.
	 */
	private StringBuilder sql = new StringBuilder(128);
	private List<Object> parameters = new ArrayList<Object>();

	/**
	 * 空构造器。根据指定的脚本初始化需要手动调用setSql()方法
	 */
	public ParamSql() {
	}

	/**
	 * 根据指定的SQL初始化
	 */
	public ParamSql(String sql) {
		this.setSql(sql);
	}

	/**
	 * 根据指定的SQL和参数列表初始化
	 */
	public ParamSql(String sql, List<Object> parameters) {
		this.setSql(sql);
		this.setParameters(parameters);
	}

	/**
	 * 根据指定的SQL和参数值对象数组初始化
	 */
	public ParamSql(String sql, Object... parameters) {
		this.setSql(sql);
		this.setParameters(parameters);
	}

	/**
	 * Adds no separator, so the caller supplies spacing: new ParamSql("a=?", 1).add(" and
	 * ").add(new ParamSql("b=?", 2)) gives "a=? and b=?" with [1, 2].
	 */
	public ParamSql add(ParamSql ps) {
		sql.append(ps.getSql());
		addParameters(ps.parameters);
		return this;
	}

	public ParamSql add(String sql) {
		this.sql.append(sql);
		return this;
	}

	/**
	 * 获取SQL
	 */
	public String getSql() {
		return this.sql.toString();
	}

	/**
	 * 设置SQL
	 */
	public void setSql(String sql) {
		// Null leaves the buffer empty, so getSql then returns "".
		if (this.sql.length() > 0) {
			this.sql.delete(0, this.sql.length());
		}
		if (sql != null) {
			this.sql.append(sql);
		}
	}

	public boolean hasParameter() {
		return !parameters.isEmpty();
	}

	/**
	 * 获取参数值列表
	 */
	public List<Object> getParameters() {
		// The live list is returned, so changes made through it alter this object's parameters.
		return parameters;
	}

	/**
	 * 获取参数值对象数组
	 */
	public Object[] getParameterArray() {
		return parameters.toArray(new Object[parameters.size()]);
	}

	/**
	 * 设置参数值列表
	 */
	public void setParameters(List<Object> parameters) {
		// A null list simply clears the parameters.
		this.parameters.clear();
		if (parameters != null) {
			this.addParameters(parameters);
		}
	}

	/**
	 * 指定参数值对象数组
	 */
	public void setParameters(Object... parameters) {
		this.parameters.clear();
		if (parameters != null) {
			this.addParameters(parameters);
		}
	}

	/**
	 * 按顺序添加若干参数值
	 */
	public void addParameters(List<Object> parameters) {
		this.parameters.addAll(parameters);
	}

	/**
	 * 按顺序添加若干参数值
	 */
	public void addParameters(Object... parameters) {
		for (Object parameter : parameters) {
			this.parameters.add(parameter);
		}
	}

	/**
	 * 在指定位置插入一些参数值
	 */
	public void insertParameters(int index, List<Object> parameters) {
		// Each value is inserted at the same index, working backwards, so they keep their order:
		// [a, d] with index 1 and [b, c] gives [a, c, d], then [a, b, c, d].
		for (int i = parameters.size() - 1; i >= 0; i--) {
			this.parameters.add(index, parameters.get(i));
		}
	}

	/**
	 * 在指定位置插入一些参数值
	 */
	public void insertParameters(int index, Object... parameters) {
		for (int i = parameters.length - 1; i >= 0; i--) {
			this.parameters.add(index, parameters[i]);
		}
	}

	@Override
	public boolean equals(Object another) {
		if (another == this)
			return true;
		if (!(another instanceof ParamSql))
			return false;
		ParamSql ps = (ParamSql) another;
		if (!this.getSql().equals(ps.getSql()))
			return false;
		if (parameters.size() != ps.parameters.size())
			return false;
		for (int i = 0; i < parameters.size(); i++) {
			Object a = parameters.get(i);
			Object b = ps.parameters.get(i);
			// Values match when both are null or when a.equals(b); the null checks short-circuit
			// before a.equals is reached with a null a.
			if (a != b && ((a == null && b != null) || (a != null && b == null) || !a.equals(b))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 转换为纯文本形式的SQL（先去除注释，然后逐个替换问号)<BR>
	 * 如：select * from T where FType=? and FValue = ?
	 */
	public String toText() {
		// The buffer is sized at 1.2 times the raw length, because substituted values usually make
		// the text longer.
		StringBuilder sb = new StringBuilder(sql.length() * 6 / 5);
		char previous = ' ';
		int i = 0, j = 0;
		int n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			// A quoted literal is copied verbatim up to the next quote, so a ? inside it is not a
			// parameter; an unterminated quote copies the rest of the text.
			if (c == '\'') {
				int end = sql.indexOf("'", i + 1);
				sb.append(sql.substring(i, end == -1 ? n : end + 1));
				previous = c;
				i = end == -1 ? n : end + 1;
			} else if (c == '-' && i < n - 1 && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf("\n", i + 1);
				i = end == -1 ? n : end + 1;
			} else if (c == '/' && i < n - 1 && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 1);
				i = end == -1 ? n : end + 2;
			} else if (Character.isWhitespace(c)) {
				if (previous != ' ' && previous != '(') {
					sb.append(' ');
				}
				previous = ' ';
				i++;
			} else if (c == '?') {
				// More ? than values throws; values beyond the last ? are ignored.
				if (j >= parameters.size()) {
					throw new PlainSystemException("Parameter " + j + " not set. sql=" + sql);
				}
				Object value = parameters.get(j++);
				if (value == null) {
					sb.append("null");
				} else if (value instanceof Number) {
					sb.append(value);
				} else if (value instanceof Boolean) {
					// Booleans become 1 or 0, and dates become timestamp('...') using FormatUtil's
					// date-time format.
					sb.append(((Boolean) value) ? 1 : 0);
				} else if (value instanceof Date) {
					sb.append("timestamp('").append(FormatUtil.formatDateTime((Date) value)).append("')");
				} else {
					// Any other type, UUID included, is written as a quoted string escaped by
					// StringUtil.escapeSql.
					sb.append("'").append(StringUtil.escapeSql(value.toString())).append("'");
				}
				previous = c;
				i++;
			} else {
				// Only an appended space is removed; none follows "(".
				if (c == ')' && previous == ' ' && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') {
					sb.deleteCharAt(sb.length() - 1);
				}
				sb.append(c);
				previous = c;
				i++;
			}
		}
		// Trimming removes a space left over from trailing whitespace or a trailing comment; e.g.
		// "select *\n from T where ( a = ? ) " with [5] gives "select * from T where (a = 5)".
		return sb.toString().trim();
	}

	// TEST
	public static void main(String[] args) {
		// Shows toText with a date, a number, a boolean, a UUID and a string, one value for each ?
		// in order.
		String sql = "select * from XXX where FDate=? and FNumber=? and FBool=? and FId=? and FName=?";
		ParamSql ps = new ParamSql(sql, new Date(), 123, true, UuidUtil.randomUuid(), "Obama");
		System.out.println(ps.toText());
	}
}
