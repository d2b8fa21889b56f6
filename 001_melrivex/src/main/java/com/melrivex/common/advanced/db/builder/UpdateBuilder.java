/*
 * Marker type for builders that produce update statements; it adds no members.
 */
package com.melrivex.common.advanced.db.builder;

public interface UpdateBuilder extends Builder {

}
