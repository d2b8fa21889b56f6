/*
 * A hook run on each record as a data set query builds it.
 */
package com.melrivex.common.advanced.db.dataset;

public interface RowCallback<T extends Record> {
	T process(T item);
}
