/*
 * Stand-in for jacob's ComThread (Microsoft Office over COM can't be had here): there is no COM
 * apartment to enter or leave.
 */
package com.jacob.com;

public class ComThread {
	/**
	 * Empty here, unlike jacob, which enters the COM multithreaded apartment.
	 */
	public static void InitMTA() {
	}

	public static void Release() {
	}
}
