/*
 * Abstract base for exceptions identified by a message code and positional parameters. The message
 * text is looked up through ExceptionUtil only when getMessage is called, and then the parameters
 * are filled in or appended.
 */
package com.melrivex.common.basic.exception;

import com.melrivex.common.basic.util.StringUtil;

/**
 * 允许带参数的异常基类。
 * 其格式化消息的规则和{@link StringUtil#formatByIndex}一致。
 */
public abstract class ParametermizedException extends BaseException {
  private static final long serialVersionUID = 1L;

  private String code = null;
  private Object[] parameters = null;

  public ParametermizedException(String code, Object... parameters) {
    this.code = code;
    this.parameters = parameters;
  }

  public ParametermizedException(String code, Throwable cause, Object... parameters) {
    this.code = code;
    this.parameters = parameters;
    initCause(cause);
  }

  public String getCode() {
    return code;
  }

  public Object[] getParameters() {
    return parameters;
  }

  public String getMessage() {
    String message = ExceptionUtil.getMessage(code);
    // When there are parameters but the text has no ${0} placeholder, the parameters are appended
    // instead: text "Not found" with ("a", 2) gives "Not found [a, 2]".
    if (parameters != null && parameters.length > 0 && message.indexOf("${0}") == -1) {
      return message + " [" + StringUtil.join(parameters, ", ", "<NULL>") + "]";
    }
    if (parameters != null) {
      message = StringUtil.formatByIndex(message, parameters);
    }
    return ExceptionUtil.replaceForVulnerabilityScanning(message);
  }
}
