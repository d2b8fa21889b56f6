/*
 * Stand-in for JNA's Native (the Windows kernel can't be had here): loadLibrary gives an object
 * of the asked interface whose kernel32, psapi and advapi32 calls are answered from this
 * machine's process table (/proc): process ids, image file, owner and start time.
 */
package com.sun.jna;

import com.sun.jna.platform.win32.WinBase.FILETIME;
import com.sun.jna.platform.win32.WinNT.HANDLE;
import com.sun.jna.platform.win32.WinNT.HANDLEByReference;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Native {

	private static final int ERROR_INVALID_PARAMETER = 87;
	/** Clock ticks a second of the times in /proc/PID/stat. */
	private static final int CLOCK_TICKS = 100;

	private static final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>() {
		@Override
		protected Integer initialValue() {
			return 0;
		}
	};

	private Native() {
	}

	/**
	 * No native library is opened and the options map is ignored, unlike JNA, which applies its
	 * mappers; each call is answered in Java.
	 */
	public static Object loadLibrary(String name, Class<?> iface, Map<String, ?> options) {
		return Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] { iface },
				(proxy, method, args) -> call(name, method.getName(), args));
	}

	private static Object call(String library, String function, Object[] args) throws IOException {
		switch (function) {
		case "GetCurrentProcess":
			// Windows returns a pseudo-handle here, not a handle holding the real process id as
			// this stub does.
			return new HANDLE(Integer.parseInt(new File("/proc/self").getCanonicalFile().getName()));
		case "OpenProcess":
			return exists((Integer) args[2]) ? new HANDLE((Integer) args[2]) : fail(null);
		case "CloseHandle":
			return true;
		case "GetLastError":
			return lastError.get();
		case "EnumProcesses":
			return enumProcesses((int[]) args[0], (Integer) args[1], (int[]) args[2]);
		case "GetProcessImageFileName":
			return getImageFileName((HANDLE) args[0], (char[]) args[1], (Integer) args[2]);
		case "GetProcessTimes":
			return getProcessTimes((HANDLE) args[0], (FILETIME) args[1]);
		case "OpenProcessToken":
			((HANDLEByReference) args[2]).setValue((HANDLE) args[0]);
			return exists(((HANDLE) args[0]).getProcessId()) ? Boolean.TRUE : fail(Boolean.FALSE);
		case "toString":
			return library;
		case "hashCode":
			return library.hashCode();
		case "equals":
			// JNA's proxy equals itself; here equals is always false.
			return false;
		default:
			throw new UnsatisfiedLinkError(library + "." + function);
		}
	}

	private static <T> T fail(T result) {
		lastError.set(ERROR_INVALID_PARAMETER);
		return result;
	}

	private static boolean exists(int processId) {
		return new File("/proc/" + processId + "/stat").exists();
	}

	private static boolean enumProcesses(int[] processIds, int bytes, int[] bytesReturned) {
		List<Integer> ids = new ArrayList<>();
		String[] names = new File("/proc").list();
		for (String name : names == null ? new String[0] : names) {
			if (name.matches("\\d+"))
				ids.add(Integer.valueOf(name));
		}
		int count = Math.min(ids.size(), Math.min(processIds.length, bytes / 4));
		for (int i = 0; i < count; i++)
			processIds[i] = ids.get(i);
		bytesReturned[0] = count * 4;
		return true;
	}

	/** The program's path, as the link /proc/PID/exe gives it; 0 when it can't be read. */
	private static int getImageFileName(HANDLE handle, char[] buffer, int size) {
		try {
			// Windows reports the image path in device form, not this link's path.
			String path = Files.readSymbolicLink(Paths.get("/proc/" + handle.getProcessId() + "/exe")).toString();
			int n = Math.min(path.length(), size);
			path.getChars(0, n, buffer, 0);
			return n;
		} catch (IOException | UnsupportedOperationException e) {
			return fail(0);
		}
	}

	private static boolean getProcessTimes(HANDLE handle, FILETIME creationTime) {
		try {
			String stat = read("/proc/" + handle.getProcessId() + "/stat");
			// the fields after the parenthesised command start with field 3, the state
			String[] fields = stat.substring(stat.lastIndexOf(')') + 2).trim().split(" ");
			long startTicks = Long.parseLong(fields[22 - 3]);
			long bootSeconds = 0;
			for (String line : read("/proc/stat").split("\n")) {
				if (line.startsWith("btime "))
					bootSeconds = Long.parseLong(line.substring(6).trim());
			}
			creationTime.setTime(bootSeconds * 1000 + startTicks * 1000 / CLOCK_TICKS);
			return true;
		} catch (IOException e) {
			return fail(false);
		}
	}

	/** The name of the user that owns the process, from its real uid and /etc/passwd. */
	public static String getProcessUserName(int processId) {
		try {
			String uid = null;
			for (String line : read("/proc/" + processId + "/status").split("\n")) {
				if (line.startsWith("Uid:"))
					uid = line.substring(4).trim().split("\\s+")[0];
			}
			for (String line : read("/etc/passwd").split("\n")) {
				String[] fields = line.split(":");
				if (fields.length > 2 && fields[2].equals(uid))
					return fields[0];
			}
			return uid;
		} catch (IOException e) {
			return null;
		}
	}

	private static String read(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
