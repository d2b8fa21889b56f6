package com.melrivex.common.advanced.db.builder;

import java.util.UUID;

/**
 * Single-key delete with a UUID key of type code 1048576.
 */
public class SingleUuidKeyDeleteBuilder extends SingleKeyDeleteBuilder<UUID> {

	public SingleUuidKeyDeleteBuilder() {
	}

	public SingleUuidKeyDeleteBuilder(String table) {
		super(table);
	}

	public SingleUuidKeyDeleteBuilder(String table, String keyName, UUID keyValue) {
		// 1048576: SQL type code used for UUID keys
		super(table, keyName, 1048576, keyValue);
	}

}
