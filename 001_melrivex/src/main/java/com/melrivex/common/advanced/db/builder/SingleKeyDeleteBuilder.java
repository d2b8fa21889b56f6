/*
 * Delete builder whose typed constructor sets one key with an explicit SQL type; T only types that
 * constructor's value.
 */
package com.melrivex.common.advanced.db.builder;

public class SingleKeyDeleteBuilder<T> extends GeneralDeleteBuilder {

	public SingleKeyDeleteBuilder() {

	}

	public SingleKeyDeleteBuilder(String table) {
		super(table);
	}

	public SingleKeyDeleteBuilder(String table, String keyName, int keyType, T keyValue) {
		super(table);
		super.setKey(keyName, keyType, keyValue);
	}

}
