/*
 * Marker interface with no members, implemented by SystemException and SqlExecuteException.
 */
package com.melrivex.common.basic.exception;

public interface ISystemException {
}
