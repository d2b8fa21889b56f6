/*
 * Marker type for builders that produce delete statements; it adds no members.
 */
package com.melrivex.common.advanced.db.builder;

public interface DeleteBuilder extends Builder {

}
