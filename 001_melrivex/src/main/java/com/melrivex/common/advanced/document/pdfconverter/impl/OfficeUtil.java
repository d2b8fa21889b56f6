/*
 * Wrappers for JACOB Dispatch calls used in cleanup: each treats a null dispatch as nothing to do
 * and logs any Throwable instead of throwing, so a failing Close or Quit neither stops the later
 * cleanup steps nor replaces the exception already in flight.
 */
package com.melrivex.common.advanced.document.pdfconverter.impl;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OfficeUtil {

	private static final Logger logger = LoggerFactory.getLogger(OfficeUtil.class);

	/*
	 * 无异常包装的call方法，出错时只记录错误日志
	 * */
	public static Variant silentCall(Dispatch dispatch, String command, Object... args) {
		try {
			if (dispatch == null) {
				return null;
			}
			// Empty varargs use the no-argument call form; silentCall returns null on a null
			// dispatch or on failure.
			return args.length == 0 ? Dispatch.call(dispatch, command) : Dispatch.call(dispatch, command, args);
		} catch (Throwable e) {
			logger.error("Failed to invoke command '" + command + "' on Dispatch object", e);
			return null;
		}
	}
	
	/*
	 * 无异常包装的safeRelease方法，出错时只记录错误日志
	 * */
	public static void safeRelease(Dispatch dispatch) {
		try {
			if (dispatch != null) {
				dispatch.safeRelease();
			}
		} catch (Throwable e) {
			logger.error("Failed to invoke safeRelease on Dispatch object", e);
		}
	}
	
}
