/*
 * Only the three-argument constructor fixes the type; the other constructors leave keys to setKey,
 * which infers the type from the value.
 */
package com.melrivex.common.advanced.db.builder;

import com.melrivex.common.advanced.db.SqlTypes;

import java.util.UUID;

/**
 * Single-key update with a UUID key of type SqlTypes.UUID.
 */
public class SingleUuidKeyUpdateBuilder extends SingleKeyUpdateBuilder<UUID> {

	public SingleUuidKeyUpdateBuilder() {
	}

	public SingleUuidKeyUpdateBuilder(String table) {
		super(table);
	}

	public SingleUuidKeyUpdateBuilder(String table, String keyName, UUID keyValue) {
		super(table, keyName, SqlTypes.UUID, keyValue);
	}

}
