/*
 * Marker type for a parsed HTTP authorization value; it declares no methods.
 */
package com.melrivex.common.basic.http.authorization;

public interface Authorization
{ 
}
