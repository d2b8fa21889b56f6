/*
 * Code-and-parameters exception tagged with the IBusinessException marker; the parent class stores
 * the code, parameters and optional cause and formats the message.
 */
package com.melrivex.common.basic.exception;

public class BusinessException extends ParametermizedException implements IBusinessException {
  private static final long serialVersionUID = -7492418105905909240L;

  public BusinessException(String code, Object... param) {
    super(code, param);
  }

  public BusinessException(String code, Throwable cause, Object... param) {
    super(code, cause, param);
  }
}
