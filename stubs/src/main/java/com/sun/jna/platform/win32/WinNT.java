/*
 * Stand-in for JNA's WinNT types (the Windows kernel can't be had here): a HANDLE names a process
 * of this machine by its id.
 */
package com.sun.jna.platform.win32;

public interface WinNT {

	/**
	 * This stub holds a process id; JNA's HANDLE wraps a native pointer.
	 */
	class HANDLE {
		private final int processId;

		public HANDLE(int processId) {
			this.processId = processId;
		}

		public int getProcessId() {
			return processId;
		}
	}

	class HANDLEByReference {
		private HANDLE value;

		public HANDLE getValue() {
			return value;
		}

		public void setValue(HANDLE value) {
			this.value = value;
		}
	}
}
