/*
 * Update builder whose typed constructor adds one where key with an explicit SQL type; T only
 * types that constructor's value.
 */
package com.melrivex.common.advanced.db.builder;

public class SingleKeyUpdateBuilder<T> extends GeneralUpdateBuilder {

	public SingleKeyUpdateBuilder() {

	}

	public SingleKeyUpdateBuilder(String table) {
		super(table);
	}

	public SingleKeyUpdateBuilder(String table, String keyName, int keyType, T keyValue) {
		super(table);
		super.setKey(keyName, keyType, keyValue);
	}
}
