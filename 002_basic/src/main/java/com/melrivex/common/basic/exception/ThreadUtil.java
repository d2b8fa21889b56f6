/*
 * Renders stack frames as text, one "      at Class.method(File:line)" line per frame, for a live
 * thread or for any frame array.
 */
package com.melrivex.common.basic.exception;

public class ThreadUtil {
  private ThreadUtil() {
  }

  public static String getStackTrace(Thread thread) {
    return getStackTrace(thread.getStackTrace());
  }

  public static String getStackTrace(StackTraceElement[] elements) {
    StringBuilder sb = new StringBuilder();
    for (StackTraceElement elem : elements) {
      sb.append("      at " + elem.getClassName() + "." + elem.getMethodName());
      // A frame without a file name prints "(Unknown Source)" instead of a file and line.
      if (elem.getFileName() == null) {
        sb.append("(Unknown Source)\n");
      } else {
        sb.append("(" + elem.getFileName() + ":" + elem.getLineNumber() + ")\n");
      }
    }
    return sb.toString();
  }
}
