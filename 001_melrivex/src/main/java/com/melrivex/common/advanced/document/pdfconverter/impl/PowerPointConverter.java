/*
 * Converts a presentation to PDF through JACOB COM calls: it opens src read-only without a window,
 * throws when it has no slides and otherwise writes dest with SaveAs in the PDF format. Close,
 * Quit and ComThread.Release run in finally whether or not a step failed, and silentCall skips any
 * handle still null.
 */
package com.melrivex.common.advanced.document.pdfconverter.impl;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.melrivex.common.advanced.document.pdfconverter.Converter;
import com.melrivex.common.basic.exception.PlainSystemException;

public class PowerPointConverter implements Converter {
	// 是否含有标题
	private static final boolean HAS_TITLE = true;
	// 是否以只读方式打开
	private static final boolean READ_ONLY = true;
	// 是否无窗口
	private static final boolean WITHOUT_WINDOW = false;
	// SaveAs PDF格式
	private static final int SAVE_AS_PDF = 32;
	
	@Override
	public void convert(String src, String dest) {
		ActiveXComponent ppt = null;
		Dispatch presentation = null;
		try {
			ComThread.InitMTA();
			ppt = new ActiveXComponent("PowerPoint.Application");
			Dispatch presentations = ppt.getProperty("Presentations").toDispatch();
			presentation = Dispatch.call(presentations, "Open", src, HAS_TITLE, READ_ONLY, WITHOUT_WINDOW).toDispatch();
			Dispatch slides = Dispatch.get(presentation, "Slides").toDispatch();
			// The slide count is read before saving so an empty presentation fails with a clear
			// message.
			int slideCount = Dispatch.get(slides, "Count").getInt();
			// 当演示文稿中没有任何幻灯片时，抛出异常
			if (slideCount == 0) {
				throw new PlainSystemException("Cannot convert empty PowerPoint file to PDF");
			}
			slides = null;
			presentations = null;
			Dispatch.call(presentation, "SaveAs", dest, SAVE_AS_PDF);
		} finally {
			// Unlike the other converters, Close gets no arguments here.
			OfficeUtil.silentCall(presentation, "Close");
			OfficeUtil.silentCall(ppt, "Quit");
			presentation = null;
			ppt = null;
			ComThread.Release();
		}
	}
}
