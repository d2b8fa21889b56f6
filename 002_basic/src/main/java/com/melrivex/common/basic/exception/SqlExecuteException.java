/*
 * Wraps a failure while running SQL and reports the statement, plus its bound arguments when there
 * are any, through templates looked up by message code.
 */
package com.melrivex.common.basic.exception;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.util.ArrayUtil;
import com.melrivex.common.basic.util.StringUtil;

public class SqlExecuteException extends BaseException implements ISystemException {
  private static final long serialVersionUID = 1L;

  private String sql = null;
  private Object[] args = null;

  public SqlExecuteException(String sql, Object[] args, Throwable e) {
    super(e);
    this.sql = sql;
    this.args = args;
  }

  @Override
  public String getMessage() {
    // With no arguments the one-slot template is used; otherwise ${1} gets the arguments in
    // brackets, such as "[7, abc]".
    if (ArrayUtil.isEmpty(args)) {
      String template = ExceptionUtil.getMessage(BasicExceptionCode.SQL_WITHOUT_PARAMETER);
      return template.replace("${0}", sql);
    }

    String template = ExceptionUtil.getMessage(BasicExceptionCode.SQL_WITH_PARAMETER);
    String parameters = StringUtil.join(args, ", ", "<NULL>");
    return template.replace("${0}", sql).replace("${1}", "[" + parameters + "]");
  }
}
