/*
 * Code-and-parameters exception tagged with the ISystemException marker; the parent class handles
 * the code, parameters and optional cause.
 */
package com.melrivex.common.basic.exception;

public class SystemException extends ParametermizedException implements ISystemException {
  private static final long serialVersionUID = 1L;

  public SystemException(String code, Object... param) {
    super(code, param);
  }

  public SystemException(String code, Throwable cause, Object... param) {
    super(code, cause, param);
  }
}
