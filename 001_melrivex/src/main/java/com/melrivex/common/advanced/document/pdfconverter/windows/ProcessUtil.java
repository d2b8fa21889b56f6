/*
 * Lists running Windows processes through JNA, optionally filtered by program name and by user.
 * enumerate fetches process ids with EnumProcesses. getInfo then opens each process for query
 * access, fills a ProcessInfo with image file name, user and start time, and closes the handle on
 * every path. The filters run in that order, so a rejected process is not queried further.
 * Processes that cannot be opened are skipped, and a failed name, user or time lookup leaves that
 * field null.
 */
package com.melrivex.common.advanced.document.pdfconverter.windows;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.Advapi32Util.Account;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Psapi;
import com.sun.jna.platform.win32.WinBase.FILETIME;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessUtil
{
	private static final Logger logger = LoggerFactory.getLogger(ProcessUtil.class);

	public static List<ProcessInfo> enumerate()
	{
		// Null filters accept every process that can be opened.
		return enumerate(null, null);
	}

	public static List<ProcessInfo> enumerate(Set<String> programNames, String userName)
	{
		// Room for at most 1024 ids; the byte size passed is 4 * 1024 = 4096, since each id is a
		// 4-byte DWORD.
		int[] processIds = new int[1024];
		int[] bytesReturned = new int[1];
		boolean success = PsapiExt.INSTANCE.EnumProcesses(processIds, 4 * processIds.length, bytesReturned);
		if (!success)
		{
			KernelUtil.logApiError("EnumProcesses");
			throw new WindowsApiException("Failed to enumerate processes");
		}

		// The API reports bytes written, so 400 bytes gives 100 ids.
		int count = bytesReturned[0] / 4;
		List<ProcessInfo> list = new ArrayList<>(count);
		for (int i = 0; i < count; ++i)
		{
			ProcessInfo info = getInfo(processIds[i], programNames, userName);
			if (info != null)
				list.add(info);
		}

		return list;
	}

	private static ProcessInfo getInfo(int processId, Set<String> programNames, String userName)
	{
		HANDLE handle = null;
		try
		{
			final int PROCESS_QUERY_INFORMATION = 0x0400;
			handle = Kernel32Ext.INSTANCE.OpenProcess(PROCESS_QUERY_INFORMATION, false, processId);
			// A null handle drops the process from the list instead of failing the enumeration.
			if (handle == null)
				return null;

			ProcessInfo info = new ProcessInfo();
			info.setId(processId);

			info.setImageFileName(getImageFileName(handle));
			// The program filter is checked before the user lookup, which opens a token, so
			// non-matching processes cost no further queries.
			if ((programNames != null) && !programNames.contains(info.getProgramName()))
				return null;

			info.setUserName(getUserName(handle));
			// User names are compared exactly, in the form getUserName returns.
			if ((userName != null) && !userName.equals(info.getUserName()))
				return null;

			info.setStartTime(getStartTime(handle));
			return info;
		}
		finally
		{
			// Runs on every early return too, so each opened handle is closed.
			KernelUtil.closeHandle(handle);
		}
	}

	private static Date getStartTime(HANDLE handle)
	{
		FILETIME creationTime = new FILETIME();
		FILETIME exitTime = new FILETIME();
		FILETIME kernelTime = new FILETIME();
		FILETIME userTime = new FILETIME();
		if (!Kernel32Ext.INSTANCE.GetProcessTimes(handle, creationTime, exitTime, kernelTime, userTime))
		{
			KernelUtil.logApiError("GetProcessTimes");
			return null;
		}

		// Exit, kernel and user times are required outputs of the call but only the creation time
		// is returned.
		return creationTime.toDate();
	}

	private static String getImageFileName(HANDLE handle)
	{
		char[] buffer = new char[1024];
		// The result is the count of characters written, 0 on failure; at most 1024 characters
		// fit.
		int size = PsapiExt.INSTANCE.GetProcessImageFileName(handle, buffer, buffer.length);
		if (size == 0)
		{
			KernelUtil.logApiError("GetProcessImageFileName");
			return null;
		}

		return new String(buffer, 0, size);
	}

	/**
	 * Opens the process token with query access and resolves its account; any failure, including
	 * an exception from the account lookup, yields null rather than an error.
	 */
	public static String getUserName(HANDLE handle)
	{
		HANDLE hToken = null;
		try
		{
			final int TOKEN_QUERY = 0x0008;
			HANDLEByReference hTokenRef = new HANDLEByReference();
			if (!Advapi32.INSTANCE.OpenProcessToken(handle, TOKEN_QUERY, hTokenRef))
			{
				KernelUtil.logApiError("OpenProcessToken");
				return null;
			}

			// Stored before the lookup so the finally block closes the token even if
			// getTokenAccount throws.
			hToken = hTokenRef.getValue();
			Account account = Advapi32Util.getTokenAccount(hTokenRef.getValue());
			return account.fqn;
		}
		catch (Throwable e)
		{
			logger.trace("Failed to get process user name", e);
			return null;
		}
		finally
		{
			KernelUtil.closeHandle(hToken);
		}
	}

	private interface Kernel32Ext extends Kernel32
	{
		/**
		 * Adds GetProcessTimes to the JNA kernel32 binding, loaded with the default Win32 options.
		 */
		Kernel32Ext INSTANCE = (Kernel32Ext) Native.loadLibrary("kernel32", Kernel32Ext.class,
				W32APIOptions.DEFAULT_OPTIONS);

		boolean GetProcessTimes(HANDLE process, FILETIME creationTime, FILETIME exitTime, FILETIME kernelTime,
				FILETIME userTime);
	}

	private interface PsapiExt extends Psapi
	{
		/**
		 * Adds EnumProcesses and GetProcessImageFileName to the psapi binding.
		 */
		PsapiExt INSTANCE = (PsapiExt) Native.loadLibrary("psapi", PsapiExt.class, W32APIOptions.DEFAULT_OPTIONS);

		boolean EnumProcesses(int[] processIds, int cb, int[] bytesReturned);

		int GetProcessImageFileName(HANDLE process, char[] fileName, int size);
	}
}
