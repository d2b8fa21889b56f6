/*
 * Converts a workbook to PDF by driving Excel through JACOB COM calls: it opens src read-only
 * without updating links, throws when every worksheet is empty and otherwise exports dest with
 * ExportAsFixedFormat. The finally block closes the workbook without saving, quits Excel and
 * releases the COM thread. silentCall skips the handles that are still null when startup or Open
 * failed.
 */
package com.melrivex.common.advanced.document.pdfconverter.impl;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.melrivex.common.advanced.document.pdfconverter.Converter;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.util.StringUtil;

public class ExcelConverter implements Converter {
	// 不更新链接
	private static final boolean NOT_UPDATE_LINKS = false;
	// 是否以只读方式打开
	private static final boolean READ_ONLY = true;
	// 是否保存改变
	private static final boolean NOT_SAVE_CHANGES = false;
	// PDF格式
	private static final int PDF_FORMAT = 0;
	// PDF类型：标准（0），最小（1）
	private static final int QUALITY_STANDARD = 0;
	// 排除文档属性
	private static final boolean NOT_INCLUDE_DOC_PROPERTIES = false;
	// 忽略打印区域
	private static final boolean IGNORE_PRINT_AREA = true;
	
	@Override
	public void convert(String src, String dest) {
		ActiveXComponent excel = null;
		Dispatch workbook = null;
		try {
			// The COM apartment must be set up before any ActiveX object is created on this
			// thread; Release in finally pairs with it.
			ComThread.InitMTA();
			excel = new ActiveXComponent("Excel.Application");
			excel.setProperty("Visible", false);
			// 打开工作簿
			Dispatch workbooks = excel.getProperty("Workbooks").toDispatch();
			workbook = Dispatch.call(workbooks, "Open", src, NOT_UPDATE_LINKS, READ_ONLY).toDispatch();
			// 当工作簿为空时（所有工作表都只有空的$A$1单元格），抛出异常
			if (isEmpty(workbook)) {
				throw new PlainSystemException("Cannot convert empty excel file to PDF");
			}
			// 导出PDF文件
			Dispatch.call(workbook, "ExportAsFixedFormat", PDF_FORMAT, dest, QUALITY_STANDARD,
					NOT_INCLUDE_DOC_PROPERTIES, IGNORE_PRINT_AREA, 1, 100);
		} finally {
			OfficeUtil.silentCall(workbook, "Close", NOT_SAVE_CHANGES);
			OfficeUtil.silentCall(excel, "Quit");
			ComThread.Release();
		}
	}

	// 工作簿是否是空的
	private boolean isEmpty(Dispatch workbook) {
		final int LAST_CELL = 11;
		Dispatch sheets = Dispatch.get(workbook, "Worksheets").toDispatch();
		int sheetCount = Dispatch.get(sheets, "Count").getInt();
		// The Worksheets collection is indexed from 1 up to Count.
		for (int i = 1; i <= sheetCount; i++) {
			// sheet
			Dispatch sheet = Dispatch.call(sheets, "Item", i).toDispatch();
			// cells
			Dispatch cells = Dispatch.call(sheet, "Cells").toDispatch();
			// 最后一个非空单元格
			Dispatch range = Dispatch.call(cells, "SpecialCells", LAST_CELL).toDispatch();
			String address = Dispatch.get(range, "Address").toString();
			String value = Dispatch.get(range, "Value").toString();
			// A sheet counts as empty only when its last used cell is $A$1 and that cell has no
			// value; data in B2 makes the address $B$2 and ends the scan with false.
			if (!"$A$1".equals(address) || !StringUtil.isEmpty(value)) {
				return false;
			}
		}
		// Also reached when the workbook has no worksheets, because the loop then never runs.
		return true;
	}
}
