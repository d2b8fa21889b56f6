/*
 * Marker type with no methods for the provider held by LogHome.
 */
package com.melrivex.common.advanced.log;

public interface LogProvider
{
}
