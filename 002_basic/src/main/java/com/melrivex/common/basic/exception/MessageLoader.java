/*
 * Maps a message code to its message text; DefaultMessageLoader implements it.
 */
package com.melrivex.common.basic.exception;

public interface MessageLoader {
  public String load(String code);
}
