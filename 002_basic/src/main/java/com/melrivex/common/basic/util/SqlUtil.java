package com.melrivex.common.basic.util;

import com.melrivex.common.basic.type.ParamSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Provide a collection of utility methods relative to SQL statement.
 * 
 */
public class SqlUtil {

	/**
	 * Keyword used as the default joiner by the overloads that take no operator.
	 */
	public static final String AND = "and";
	public static final String OR = "or";
	
	/**
	 * Joins the non-empty parts with "and", without outer braces.
	 */
	public static ParamSql join(ParamSql ... parts) {
		return join(ListUtil.toList(parts), AND, false);
	}
	
	public static ParamSql join(ParamSql[] parts, boolean addBrace) {
		return join(ListUtil.toList(parts), AND, addBrace);
	}
	
	/**
	 * Unlike the other overloads, a single empty part makes the whole result null instead of being
	 * skipped.
	 */
	public static ParamSql join(ParamSql[] parts, String operator) {
		for(ParamSql ps : parts) {
			if(ParamSql.isEmpty(ps)) {
				return null;
			}
		}
		return join(ListUtil.toList(parts), operator, false);
	}
	
	public static ParamSql join(ParamSql[] parts, String operator, boolean addBrace) {
		return join(ListUtil.toList(parts), operator, addBrace);
	}
	
	public static ParamSql join(Iterable<ParamSql> parts) {
		return join(parts, AND, false);
	}

	public static ParamSql join(Iterable<ParamSql> parts, boolean addBrace) {
		return join(parts, AND, addBrace);
	}

	public static ParamSql join(Iterable<ParamSql> parts, String operator) {
		return join(parts, operator, false);
	}

	/**
	 * Empty parts are skipped, and their parameters are appended in the same order as their SQL,
	 * so placeholders and values stay aligned.
	 */
	public static ParamSql join(Iterable<ParamSql> parts, String operator, boolean addBrace) {
		// The operator is wrapped in spaces, e.g. "or" gives " or " between parts.
		String joiner = " " + operator + " ";
		StringBuilder sql = new StringBuilder();
		List<Object> parameters = new ArrayList<Object>();
		int count = 0, braceCount = 0;
		for (ParamSql part : parts) {
			if (ParamSql.isEmpty(part)) {
				continue;
			}
			// The joiner goes in only after the first non-empty part, so a leading empty part
			// leaves no dangling operator.
			if (sql.length() > 0) {
				sql.append(joiner);
			}
			// A part containing a top-level "or" is surrounded by braces unless the
			// parts are joined with "or" as well.
			if (isBraceRequired(part.getSql(), operator)) {
				sql.append("(").append(part.getSql()).append(")");
				++braceCount;
			} else {
				sql.append(part.getSql());
			}
			parameters.addAll(part.getParameters());
			++count;
		}
		// Avoid there are two braces pairs in result sql, if sql of parts with only one member 
		// is surrounded by braces. This is necessary, as the above "if" block for putting braces 
		// around the sql of every part must embrace the case of one part such as in order to avoid
		// parse error for below sql:
		//     select subject_id from core_subject_user_nd where group_id='xxx' and subject_id=1 and user_id in (select user_id from core_users)
		if (count == 1 && braceCount == 1) {
			// Exactly one part, and it was braced: the first and last characters are that brace
			// pair, so removing them gives the bare part SQL.
			sql.deleteCharAt(sql.length()-1).deleteCharAt(0);
		}
		// Outer braces are added only for two or more parts; a single part already stands as one
		// expression.
		if (addBrace && count>1) {
			sql.insert(0, "(").append(")");
		}
		return new ParamSql(sql.toString(), parameters);
	}

	/**
	 * Determine if the specified sql is a select statement.
	 * @param sql
	 * @return True for so.
	 */
	public static final boolean isSelectStatement(String sql) {
		if(sql==null) {
			return false;
		}
		int index = -1;
		// SQL may begins with '(' reserved for union operation when embedding sub sql,
		// as the following example.
		//    (select user_id from table1) union (select user_id from table2)
		for (int i = 0, n=sql.length()-6; i <= n; ++i) {
			char c = sql.charAt(i);
			if (!Character.isWhitespace(c) && c != '(') {
				index = i;
				break;
			}
		}
		// Only the word start is compared, so "selection" would also match.
		return index !=-1 && sql.substring(index, index + 6).equalsIgnoreCase("select");
	}

	/**
	 * Parts are braced only when they hold a top-level "or" and the joiner is not "or", which
	 * keeps "a or b" grouped inside an "and" chain.
	 */
	private static boolean isBraceRequired(String part, String operator)  {
		return !operator.equalsIgnoreCase("or") && getKeywordIndex(part, "or") != -1;
	}
	
	/**
	 * Characters accepted on either side of a keyword match; a match must sit between two of them.
	 */
	private static final boolean isWordBoundary(char c) {
		return Character.isWhitespace(c)
			|| c == '('
			|| c == ')'
			|| c == '\''
			|| c == '*';
	}
	
	/**
	 * Shrink the sql to eliminate comments and collapse whitespace between segments.
	 * 
	 * @param sql Sql text.
	 * @return The trimmed sql text.
	 */
	public static String shrink(String sql) {
		StringBuilder sb = new StringBuilder(sql.length());
		char previous = ' ';
		int i = 0, n = sql.length();
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'') { // string literal with single quote
				int end = sql.indexOf('\'', i + 1);
				sb.append(sql.substring(i, end == -1 ? n : end + 1));
				previous = '\'';
				i = end == -1 ? n : end + 1;
			} else if (c == '-' && i < n - 1 && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i + 1);
				i = end == -1 ? n : end + 1;
			} else if (c == '/' && i < n - 1 && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 1);
				i = end == -1 ? n : end + 2;
			} else if (Character.isWhitespace(c)) {
				// A space is emitted only after a real token, which collapses runs and drops a
				// space right after "(".
				if(previous!=' ' && previous!='(') {
					sb.append(' ');
				}
				previous = ' ';
				++i;
			} else {
				// A pending space before ")" is removed; after "(" no space was appended, so only
				// a space itself is removed.
				if(c==')' && previous ==' ' && sb.length()>0 && sb.charAt(sb.length()-1)==' ') {
					sb.deleteCharAt(sb.length()-1);
				}
				sb.append(c);
				previous = c;
				++i;
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Remove 'order by' clause with or without limit or offset clause of a
	 * database query statement.
	 * 
	 * @param sql SQL statement for database query.
	 * @return The SQL statement without order by clause.
	 */
	public static String removeOrderClause(String sql) {
		int orderIndex = getKeywordIndex(sql, "order");
		if (orderIndex == -1) {
			return sql;
		}
		String part1 = sql.substring(0, orderIndex).trim();
		int offsetIndex = getKeywordIndex(sql, "offset");
		int limitIndex = getKeywordIndex(sql, "limit");
		if (offsetIndex == -1 && limitIndex == -1) {
			return part1;
		} else {
			// The tail starts at whichever of the two clauses comes first, so both are kept.
			int tailIndex = (offsetIndex == -1 || limitIndex == -1) ? Math.max(offsetIndex, limitIndex)
					: Math.min(offsetIndex, limitIndex);
			String part2 = sql.substring(tailIndex).trim();
			return part1 + " " + part2;
		}
	}

	/**
	 * Get the case-insentive index of specified keyword in a SQL statement.
	 * This method will skip sub query or parametric condition in single quote.
	 * 
	 * @param sql SQL statement.
	 * @param keyword Keyword.
	 * @return Index of keyword in SQL statement if matched. Otherwise, -1 is
	 * return for no match.
	 */
	public static int getKeywordIndex(String sql, String keyword) {
		char lower = Character.toLowerCase(keyword.charAt(0));
		char upper = Character.toUpperCase(lower);
		int level = 0;
		boolean inString = false;
		for (int i = 0, m=keyword.length(), n=sql.length()-m; i <= n; ++i) {
			char c = sql.charAt(i);
			if (c == '\'') {
				// Quotes toggle the state, so a doubled quote inside a literal closes and reopens
				// it.
				inString =! inString;
			} else if (!inString) {
				if (c == '(') {
					level++;
				} else if (c == ')') {
					level--;
				} else if (!inString && level == 0 && (c==lower || c==upper)) {
					boolean matched = true;
					for (int j = 1; j < m; ++j) {
						if (Character.toLowerCase(sql.charAt(i+j)) != Character.toLowerCase(keyword.charAt(j))) {
							matched = false;
							break;
						}
					}
					if (matched) {
						char prev = i>0 ? sql.charAt(i - 1) : ' ';
						char next = i + m < sql.length() ? sql.charAt(i + m) : ' ';
						if (isWordBoundary(prev) && isWordBoundary(next)) {
							return i;
						}				
					}
				}
			}
		}
		return -1;
	}
	
	/**
	 * Split the statements text if multiple statements are defined in the text
	 * separated by semicolon(;)
	 * 
	 * @param statements Text composed with one or more than one statements
	 * @return Single statement. The statement is shrinked and without tail
	 * semicolon.  
	 */
	public static Iterable<String> splitStatements(String statements) {
		return new SqlStatements(statements);
	}
	
	private static class SqlStatements implements Iterable<String> {
		private String text = null;
		public SqlStatements(String text) {
			this.text = text;
		}

		@Override
		public Iterator<String> iterator() {
			return new SqlStatementIterator(this.text);
		}
	}
	
	/**
	 * hasNext finds and caches the next statement and its end; next only returns it and moves the
	 * start. next must follow hasNext, and repeated hasNext calls give the same result until next
	 * is called.
	 */
	private static class SqlStatementIterator implements Iterator<String> {
		
		private String text;
		private String sql;
		private int start = 0, end = 0;
		
		public SqlStatementIterator(String text) {
			this.text = text;
		}

		@Override
		public boolean hasNext() {
			sql = null;
			for (int i = start, n = text.length(); i < n; i = end + 1) {
				end = getSemicolonIndex(text, i);
				// If blank text between semicolons, the loop continue since the blank text
				// is left when removing the comment segment.
				sql = SqlUtil.shrink(text.substring(i, end == -1 ? n : end));
				// A blank segment followed by more text is skipped; the last segment ends the
				// search even if blank.
				if(end==-1 || sql.length()>0) {
					break;
				}
			}
			return sql!=null && sql.length()>0;
		}

		@Override
		public String next() {
			// Advances past the semicolon found by hasNext, or to the end when none was found.
			start = end==-1 ? text.length() : end + 1;
			return sql;
		}

		@Override
		public void remove() {
			throw new RuntimeException("remove method is not supported here");
		}
		
		/**
		 * Get the index of the first semicolon which is not in string and comment.
		 * @param text
		 * @param start
		 * @return The location of the semicolon. -1 for not found.
		 */
		private static int getSemicolonIndex(String text, int start) {
			int index = start, length = text.length();
			while (index < length) {
				char c = text.charAt(index);
				if (c == ';') {
					return index;
				} else if (c == '\'') { // string literal with single quote
					int end = text.indexOf('\'', index + 1);
					index = end == -1 ? length : end + 1;
				} else if (c == '-' && index < length - 1 && text.charAt(index + 1) == '-') {
					int end = text.indexOf('\n', index + 1);
					index = end == -1 ? length : end + 1;				
				} else if (c == '/' && index < length - 1 && text.charAt(index + 1) == '*') {
					int end = text.indexOf("*/", index + 1);
					index = end == -1 ? length : end + 1;				
				} else {
					++index;
				}
			}
			return -1;
		}
	}
	
	/**
	 * Builds a parenthesized list of count placeholders for an "in" clause.
	 */
	public static String ask(int count) {
		return "(" + StringUtil.join("?", count) + ")";
	}
}
