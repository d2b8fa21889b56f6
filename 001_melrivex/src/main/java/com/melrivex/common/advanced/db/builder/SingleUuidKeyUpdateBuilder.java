package com.melrivex.common.advanced.db.builder;

import java.util.UUID;

/**
 * Single-key update with a UUID key of type code 1048576.
 */
public class SingleUuidKeyUpdateBuilder extends SingleKeyUpdateBuilder<UUID> {

	public SingleUuidKeyUpdateBuilder() {
	}

	public SingleUuidKeyUpdateBuilder(String table) {
		super(table);
	}

	public SingleUuidKeyUpdateBuilder(String table, String keyName, UUID keyValue) {
		super(table, keyName, 1048576, keyValue);
	}

}
