/*
 * Holds one parsed data-source configuration: its items, the class names of its filters and the
 * security options used when saving. The list setters turn null into an empty list, so getters
 * never return null. However, they keep the caller's list itself rather than a copy.
 */
package com.melrivex.common.advanced.db.config;

import java.util.ArrayList;
import java.util.List;

public class DataSourceConfig {
	private List<DataSourceItem> items = new ArrayList<>();
	private List<String> filters = new ArrayList<>();
	private SecurityOptions securityOptions = new SecurityOptions();

	/**
	 * Items are copied through their copy constructor and the options field by field, so filters
	 * may change the clone without touching this config.
	 */
	@Override
	public DataSourceConfig clone() {
		DataSourceConfig config = new DataSourceConfig();
		config.securityOptions = securityOptions.clone();
		for (DataSourceItem item : items)
			config.addItem(item.clone());
		for (String filter : filters)
			config.addFilter(filter);
		return config;
	}

	public List<DataSourceItem> getItems() {
		return items;
	}

	public void setItems(List<DataSourceItem> items) {
		this.items = items == null ? new ArrayList<>() : items;
	}

	public void addItem(DataSourceItem item) {
		items.add(item);
	}

	/**
	 * Linear search: with duplicate ids the first match wins, and null is returned when none
	 * matches.
	 */
	public DataSourceItem getItem(String id) {
		for (DataSourceItem item : items) {
			if (item.getId().equals(id))
				return item;
		}
		return null;
	}

	public List<String> getFilters() {
		return filters;
	}

	public void setFilters(List<String> filters) {
		this.filters = filters == null ? new ArrayList<>() : filters;
	}

	public void addFilter(String filter) {
		filters.add(filter);
	}

	public SecurityOptions getSecurityOptions() {
		return securityOptions;
	}

	public void setSecurityOptions(SecurityOptions securityOptions) {
		this.securityOptions = securityOptions == null ? new SecurityOptions() : securityOptions;
	}
}
