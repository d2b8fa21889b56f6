/*
 * Hooks run on a config after it is parsed, and before it is written.
 */
package com.melrivex.common.advanced.db.config;

import java.util.Map;

public interface DataSourceConfigFilter {
	void onLoad(DataSourceConfig config, Map<String, String> context);

	void onSave(DataSourceConfig config, Map<String, String> context);
}
