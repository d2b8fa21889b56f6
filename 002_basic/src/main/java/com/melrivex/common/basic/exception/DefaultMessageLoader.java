/*
 * Singleton lookup from message codes to text; the static add methods fill the one shared map that
 * load reads.
 */
package com.melrivex.common.basic.exception;

import java.util.HashMap;
import java.util.Map;

public class DefaultMessageLoader implements MessageLoader {
  private static DefaultMessageLoader instance = new DefaultMessageLoader();
  private Map<String, String> messages = new HashMap<String, String>();

  private DefaultMessageLoader() {
  }

  public static DefaultMessageLoader getInstance() {
    return instance;
  }

  public static void addMessage(String code, String message) {
    instance.messages.put(code, message);
  }

  public static void addMessages(Map<String, String> messages) {
    instance.messages.putAll(messages);
  }

  public String load(String code) {
    // An unknown code is returned as is, so load("E100") gives "E100" until a message for it is
    // added.
    return (messages.containsKey(code)) ? messages.get(code) : code;
  }
}
