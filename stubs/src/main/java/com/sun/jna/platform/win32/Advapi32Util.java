/*
 * Stand-in for JNA's Advapi32Util (the Windows kernel can't be had here): the account that owns
 * a process, read from this machine's process table.
 */
package com.sun.jna.platform.win32;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinNT.HANDLE;

public class Advapi32Util {

	public static class Account {
		public String name;
		public String fqn;
	}

	public static Account getTokenAccount(HANDLE token) {
		Account account = new Account();
		account.name = Native.getProcessUserName(token.getProcessId());
		if (account.name == null)
			throw new IllegalStateException("No owner for process " + token.getProcessId());
		// There is no domain, unlike JNA's DOMAIN\name.
		account.fqn = account.name;
		return account;
	}
}
