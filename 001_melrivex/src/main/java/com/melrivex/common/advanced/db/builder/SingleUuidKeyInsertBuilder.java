package com.melrivex.common.advanced.db.builder;

import com.melrivex.common.advanced.db.SqlTypes;

import java.util.UUID;

/**
 * Each constructor sets key type SqlTypes.UUID; a null key value is filled with a generated UUID
 * when the insert runs.
 */
public class SingleUuidKeyInsertBuilder extends SingleKeyInsertBuilder<UUID> {

	public SingleUuidKeyInsertBuilder() {
		super();
		// Sets the type only, so a later setKeyValue uses this type.
		this.setKeyType(SqlTypes.UUID);
	}

	public SingleUuidKeyInsertBuilder(String table) {
		super(table);
		this.setKeyType(SqlTypes.UUID);
	}

	public SingleUuidKeyInsertBuilder(String table, String keyName) {
		super(table);
		this.setKeyName(keyName);
		this.setKeyType(SqlTypes.UUID);
	}

	public SingleUuidKeyInsertBuilder(String table, String keyName, UUID keyValue) {
		super(table, keyName, SqlTypes.UUID, keyValue);
	}

}
