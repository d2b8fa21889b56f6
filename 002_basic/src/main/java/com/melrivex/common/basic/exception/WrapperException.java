/*
 * Exception that only wraps another throwable, passed to the base class.
 */
package com.melrivex.common.basic.exception;

public class WrapperException extends BaseException {
  private static final long serialVersionUID = 1L;

  public WrapperException(Throwable e) {
    super(e);
  }
}
