/*
 * Reads and writes a data-source configuration as plain XML. load parses datasources/datasource
 * and filters/filter into a DataSourceConfig. It then creates each listed filter class and calls
 * onLoad in list order. save clones the config, calls onSave in reverse order on the clone and
 * writes that. The filter that ran last on load therefore runs first on save.
 */
package com.melrivex.common.advanced.db.config;

import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.ReflectUtil;
import com.melrivex.common.basic.util.XmlUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class DataSourceConfigManager {
	/**
	 * A null context becomes an empty map, so item URL expansion and filters always get a map.
	 * Every exception leaves as the runtime exception built by ExceptionUtil.
	 */
	public static DataSourceConfig load(String fileName, Map<String, String> context) {
		try {
			if (context == null)
				context = new HashMap<>();

			DataSourceConfig config = loadFromFile(fileName, context);
			for (DataSourceConfigFilter filter : getFilters(config))
				filter.onLoad(config, context);

			return config;
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}

	public static void save(DataSourceConfig config, String fileName, Map<String, String> context) {
		try {
			if (context == null)
				context = new HashMap<>();

			// Filters work on the clone, so the caller's config keeps its values after the save.
			config = config.clone();
			List<DataSourceConfigFilter> filters = getFilters(config);
			for (int i = filters.size() - 1; i >= 0; --i)
				filters.get(i).onSave(config, context);

			saveToFile(config, fileName);
		} catch (Exception e) {
			throw ExceptionUtil.getRuntimeException(e);
		}
	}

	private static DataSourceConfig loadFromFile(String fileName, Map<String, String> context) throws IOException {
		String text = FileUtil.readTextFile(fileName);
		Document doc = XmlUtil.parse(text);
		Element root = doc.getRootElement();

		DataSourceConfig config = new DataSourceConfig();
		for (Element elem : (List<Element>) (List<?>) root.selectNodes("datasources/datasource"))
			config.addItem(new DataSourceItem(elem, context));
		for (Element elem : (List<Element>) (List<?>) root.selectNodes("filters/filter"))
			config.addFilter(elem.getTextTrim());
		return config;
	}

	private static void saveToFile(DataSourceConfig config, String fileName) throws Exception {
		Element root = DocumentHelper.createElement("root");

		Element dataSourcesElement = root.addElement("datasources");
		for (DataSourceItem item : config.getItems())
			dataSourcesElement.add(item.toElement());

		if (!config.getFilters().isEmpty()) {
			Element filtersElement = root.addElement("filters");
			for (String filter : config.getFilters())
				filtersElement.addElement("filter").setText(filter);
		}

		// Always written as 60, although loadFromFile reads no such element.
		root.addElement("transaction-timeout").setText("60");

		Document doc = DocumentHelper.createDocument();
		doc.setRootElement(root);
		String text = XmlUtil.toString(doc);
		FileUtil.writeTextFile(fileName, text);
	}

	/**
	 * A new instance is created from each trimmed class name on every call, so no filter object is
	 * shared between a load and a save.
	 */
	private static List<DataSourceConfigFilter> getFilters(DataSourceConfig config) {
		List<DataSourceConfigFilter> filters = new ArrayList<>();
		for (String className : config.getFilters()) {
			DataSourceConfigFilter filter = ReflectUtil.newInstance(className.trim());
			filters.add(filter);
		}
		return filters;
	}
}
