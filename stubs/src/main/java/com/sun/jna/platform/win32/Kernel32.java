/*
 * Stand-in for JNA's Kernel32 mapping (the Windows kernel can't be had here): the calls the
 * library makes, answered from this machine's process table by the stand-in Native.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.win32.W32APIOptions;

public interface Kernel32 extends WinNT, WinBase {
	Kernel32 INSTANCE = (Kernel32) Native.loadLibrary("kernel32", Kernel32.class, W32APIOptions.DEFAULT_OPTIONS);

	HANDLE GetCurrentProcess();

	HANDLE OpenProcess(int desiredAccess, boolean inheritHandle, int processId);

	boolean CloseHandle(HANDLE handle);

	int GetLastError();
}
