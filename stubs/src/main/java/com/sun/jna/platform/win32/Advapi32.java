/*
 * Stand-in for JNA's Advapi32 mapping (the Windows kernel can't be had here): a process's token
 * is a handle on the same process, whose owner Advapi32Util reads.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;
import com.sun.jna.win32.W32APIOptions;

public interface Advapi32 {
	Advapi32 INSTANCE = (Advapi32) Native.loadLibrary("advapi32", Advapi32.class, W32APIOptions.DEFAULT_OPTIONS);

	boolean OpenProcessToken(HANDLE processHandle, int desiredAccess, HANDLEByReference tokenHandle);
}
