/*
 * Converts a Word document to PDF through JACOB COM calls: it opens src, exports dest with
 * ExportAsFixedFormat for print, and in finally closes without saving, quits Word and releases the
 * COM thread.
 */
package com.melrivex.common.advanced.document.pdfconverter.impl;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.melrivex.common.advanced.document.pdfconverter.Converter;

public class WordConverter implements Converter {
	// 导出后是否打开
	private static final boolean NOT_OPEN_AFTER_EXPORT = false;
	// 是否保存改变
	private static final boolean NOT_SAVE_CHANGES = false;
	// PDF格式
	private static final int PDF_FORMAT = 17;
	// 优化（0：打印）
	private static final int OPTIMIZE_FOR_PRINT = 0;
	// 导出范围（0：全部，3：指定范围）
	private static final int EXPORT_FROM_TO = 3;
	
	@Override
	public void convert(String src, String dest) {
		ActiveXComponent word = null;
		Dispatch document = null;
		try {
			ComThread.InitMTA();
			word = new ActiveXComponent("Word.Application");
			word.setProperty("Visible", false);
			Dispatch documents = word.getProperty("Documents").toDispatch();
			// Open gets only the path, so Word's default open options apply; Close later discards
			// any edits made in the session.
			document = Dispatch.call(documents, "Open", src).toDispatch();
			Dispatch.call(document, "ExportAsFixedFormat", dest, PDF_FORMAT, NOT_OPEN_AFTER_EXPORT, OPTIMIZE_FOR_PRINT,
					EXPORT_FROM_TO, 1, 100);
		} finally {
			OfficeUtil.silentCall(document, "Close", NOT_SAVE_CHANGES);
			OfficeUtil.silentCall(word, "Quit");
			ComThread.Release();
		}
	}
}
