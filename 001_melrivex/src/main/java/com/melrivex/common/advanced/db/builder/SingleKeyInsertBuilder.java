/*
 * Insert builder that tracks one key column, so that StaticExecutor.insert can hand back the key
 * value after the insert.
 */
package com.melrivex.common.advanced.db.builder;

public class SingleKeyInsertBuilder<T> extends GeneralInsertBuilder {
	private String keyName = null;
	private int keyType = 0;
	private T keyValue = null;

	public SingleKeyInsertBuilder() {

	}

	public SingleKeyInsertBuilder(String table) {
		super(table);
	}

	public SingleKeyInsertBuilder(String table, String keyName, int keyType, T keyValue) {
		super(table);
		this.setKeyName(keyName);
		this.setKeyType(keyType);
		this.setKeyValue(keyValue);
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public T getKeyValue() {
		return keyValue;
	}

	/**
	 * Also registers the key as an insert field under the current name and type, so setKeyName and
	 * setKeyType must come first, as in the four-argument constructor.
	 */
	public void setKeyValue(T keyValue) {
		this.keyValue = keyValue;
		super.setField(keyName, keyType, keyValue);
	}
}
