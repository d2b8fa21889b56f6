/*
 * Stand-in for JNA's WinBase types (the Windows kernel can't be had here): a FILETIME holds a
 * point in time.
 */
package com.sun.jna.platform.win32;

import java.util.Date;

public interface WinBase {

	/**
	 * This stub holds milliseconds since 1970; JNA's FILETIME holds 100-ns intervals since 1601.
	 */
	class FILETIME {
		private long millis;

		public void setTime(long millis) {
			this.millis = millis;
		}

		public Date toDate() {
			return new Date(millis);
		}
	}
}
