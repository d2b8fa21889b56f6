/*
 * Marker interface with no members, implemented by BusinessException.
 */
package com.melrivex.common.basic.exception;

public interface IBusinessException {
}
