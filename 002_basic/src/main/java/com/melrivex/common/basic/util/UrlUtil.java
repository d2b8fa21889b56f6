package com.melrivex.common.basic.util;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

/**
 * Utility class for URL.
 * 
 */
public class UrlUtil {

	/**
	 * Get a trimed url.
	 * @param url The source url.
	 * @return The trimed url.
	 */
	public static String trim(String url) {
		if (url == null) {
			return null;
		}
		url = url.trim();
		while (url.endsWith("/")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * Set a URL query parameter.
	 * @param url Source url for which the parameter is set.
	 * @param key Parameter name.
	 * @param value Parameter value. If value is null, then the parameter is ignored.
	 * @return The url with the parameter set.
	 */
	public static String setParameter(String url, String key, String value) {
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put(key, value);
		return setParameters(url, parameters, true);
	}
	
	/**
	 * Set a collection of URL query parameters, ignoring the parameter if its value is null.
	 * @param url Source url for which the parameters is set.
	 * @param parameters Parameter name-value pairs.
	 * @return The url with the parameter set.
	 */
	public static String setParameters(String url, Map<String, String> parameters) {
		return setParameters(url, parameters, true);
	}
	
	/**
	 * Set a collection of URL query parameters. Parameters with null value are always ignored.
	 * @param url Source url for which the parameters is set.
	 * @param parameters Query parameters.
	 * @param ignoreNullValue Not used.
	 * @return The url with the parameters set.
	 */
	public static String setParameters(String url, Map<String, String> parameters, boolean ignoreNullValue) {
		try {
			URIBuilder builder = new URIBuilder(url);
			if (parameters != null) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					String value = entry.getValue();
					// Null values are skipped whatever ignoreNullValue says.
					if (value == null) {
						continue;
					}
					builder.addParameter(entry.getKey(), value);
				}
			}
			return builder.build().toString();
		} catch (URISyntaxException e) {
			// The syntax error is rethrown unchecked, without the original exception as cause.
			throw new RuntimeException("Invalid URL syntax."); 
		}
	}
	
	@SuppressWarnings("unused")
	public static void main(String[] args) {
		String url = "http://www.xxx.com/test.do?xxx=cc";
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("age", "123");
		parameters.put("name", "测试");
		parameters.put("zzz", null);
		url = setParameters(url, parameters);
		System.out.println(url);
	}
}
