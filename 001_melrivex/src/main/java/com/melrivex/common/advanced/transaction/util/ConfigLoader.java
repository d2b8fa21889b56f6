/*
 * Declares an empty class with no members or behaviour.
 */
package com.melrivex.common.advanced.transaction.util;

public class ConfigLoader {
}
