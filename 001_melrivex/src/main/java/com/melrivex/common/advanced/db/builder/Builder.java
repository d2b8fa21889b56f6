/*
 * SQL text plus the Fields bound to its ? placeholders, in order.
 */
package com.melrivex.common.advanced.db.builder;

public interface Builder {

	String getSql();

	Iterable<Field> getParameters();

}
