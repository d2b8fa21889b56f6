/*
 * Closes Windows handles, ignoring null and any thrown error, and traces the last Windows error
 * code after a failed API call.
 */
package com.melrivex.common.advanced.document.pdfconverter.windows;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT.HANDLE;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KernelUtil
{
	private static final Logger logger = LoggerFactory.getLogger(KernelUtil.class);

	public static void closeHandle(HANDLE handle)
	{
		try
		{
			if (handle != null)
				Kernel32.INSTANCE.CloseHandle(handle);
		}
		catch (Throwable e)
		{
		}
	}

	public static void logApiError(String api)
	{
		if (logger.isTraceEnabled())
		{
			// Must follow the failing call directly, before other native calls change the last
			// error.
			int error = Kernel32.INSTANCE.GetLastError();
			logger.trace("Windows API failed. api={}, error={}", api, error);
		}
	}
}
