/*
 * Stand-in for JNA's W32APIOptions (the Windows kernel can't be had here): the options map the
 * library's code passes to Native.loadLibrary, which the stand-in library does not need.
 */
package com.sun.jna.win32;

import java.util.Collections;
import java.util.Map;

public interface W32APIOptions {
	/**
	 * Empty in this stub, unlike JNA, whose map sets type and function mappers.
	 */
	Map<String, Object> DEFAULT_OPTIONS = Collections.emptyMap();
}
