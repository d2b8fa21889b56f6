package com.melrivex.common.basic.exception;

import com.melrivex.common.basic.constant.BasicExceptionCode;

public class NamedException extends BaseException {
  private static final long serialVersionUID = 1L;

  private String name = null;

  /**
   * A null name is stored as an empty string so the template replace never gets null.
   */
  public NamedException(String name, Throwable e) {
    super(e);
    this.name = (name == null) ? "" : name;
  }

  /**
   * Fills ${0} with the name and ${1} with the cause's message, or with the cause itself when it
   * has no message; the cause must be non-null.
   */
  public String getMessage() {
    String template = ExceptionUtil.getMessage(BasicExceptionCode.NAMED_EXCEPTION_TEMPLATE);
    Throwable cause = getCause();
    String causeMessage = (cause.getMessage() == null) ? cause.toString() : cause.getMessage();
    return template.replace("${0}", name).replace("${1}", causeMessage);
  }
}
