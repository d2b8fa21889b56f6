/*
 * Marker for insert builders; StaticExecutor checks it to fill UUID keys.
 */
package com.melrivex.common.advanced.db.builder;

public interface InsertBuilder extends Builder {

}
