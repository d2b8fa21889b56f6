/*
 * Declares an empty class with no fields or methods.
 */
package com.melrivex.common.advanced.db;

public class DataSourceConfigHome {
}
