/*
 * Stand-in for JNA's Psapi mapping (the Windows kernel can't be had here); the library declares
 * the calls it makes on an interface of its own that extends this one.
 */
package com.sun.jna.platform.win32;

public interface Psapi {
}
