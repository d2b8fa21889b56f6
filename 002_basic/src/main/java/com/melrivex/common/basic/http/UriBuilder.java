/*
 * Builds a URI string by appending URL-encoded query parameters to a base address. The charset
 * falls back to UTF-8 through StringUtil.coalesce, and toUri parses the result into a
 * java.net.URI.
 */
package com.melrivex.common.basic.http;

import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.util.StringUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class UriBuilder {
  private StringBuilder builder;
  private String encoding;

  public UriBuilder(String uri) {
    this(uri, null);
  }

  public UriBuilder(String uri, String encoding) {
    this.builder = new StringBuilder(uri);
    this.encoding = StringUtil.coalesce(encoding, "UTF-8");
  }

  public UriBuilder addParameter(String key, Object value) {
    String text = (value == null) ? "" : value.toString();
    try {
      // The separator depends on whether a "?" is already present, so a base address with its own
      // query gets "&". Only the value is encoded: ("q", "a b") gives "?q=a+b".
      builder.append(builder.indexOf("?") == -1 ? "?" : "&");
      builder.append(key).append("=").append(URLEncoder.encode(text, encoding));
      return this;
    } catch (Exception e) {
      throw new PlainSystemException("Cannot add parameter to URI. key=" + key + ", value=" + text, e);
    }
  }

  /**
   * Repeats the key once per value, in array order.
   */
  public UriBuilder addParameters(String key, Object[] values) {
    for (Object value : values) {
      addParameter(key, value);
    }
    return this;
  }

  public URI toUri() {
    try {
      return new URI(toString());
    } catch (URISyntaxException e) {
      throw new PlainSystemException("URI syntax error: " + toString(), e);
    }
  }

  public String toString() {
    return builder.toString();
  }
}
