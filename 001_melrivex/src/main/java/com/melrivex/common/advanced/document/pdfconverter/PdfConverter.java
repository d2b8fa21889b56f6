/*
 * Converts documents to PDF by choosing a Converter from the lower-cased source extension, among
 * doc, docx, rtf, txt, xls, xlsx, ppt and pptx. The static block registers the converters and
 * gives PdfTaskManager a set of program names. Every convert call first runs a one-time setup that
 * creates a desktop folder under the Windows system profile. It then gets a task id from
 * PdfTaskManager.apply, runs the converter, and reports the outcome through PdfTaskManager.finish
 * in every case.
 */
package com.melrivex.common.advanced.document.pdfconverter;

import com.melrivex.common.advanced.document.pdfconverter.impl.ExcelConverter;
import com.melrivex.common.advanced.document.pdfconverter.impl.PowerPointConverter;
import com.melrivex.common.advanced.document.pdfconverter.impl.WordConverter;
import com.melrivex.common.basic.exception.ExceptionUtil;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert documents to PDF
 *
 */
public class PdfConverter {
	private static final Logger logger = LoggerFactory.getLogger(PdfConverter.class);

	/**
	 * Keys are lower-case extensions without a dot, and each extension gets its own converter
	 * instance.
	 */
	private static final Map<String, Converter> converters = new ConcurrentHashMap<>();
	private static boolean initialized = false;

	static {
		// Register converters
		register("doc", new WordConverter());
		register("docx", new WordConverter());
		register("rtf", new WordConverter());
		register("txt", new WordConverter());

		register("xls", new ExcelConverter());
		register("xlsx", new ExcelConverter());

		register("ppt", new PowerPointConverter());
		register("pptx", new PowerPointConverter());

		Set<String> programNames = new HashSet<>();
		programNames.add("EXCEL.EXE");
		programNames.add("WINWORD.EXE");
		programNames.add("POWERPNT.EXE");
		PdfTaskManager.setProgramNames(programNames);
	}

	private static void register(String extension, Converter converter) {
		converters.put(extension, converter);
	}

	private static void unregister(String extension) {
		converters.remove(extension);
	}

	/**
	 * Judge whether a file type can be converted to PDF
	 *
	 * @param extension File extension, NOT with dot.
	 * @return Can be converted
	 */
	public static boolean isSupported(String extension) {
		// The argument is lower-cased, so "DOCX" matches "docx", and null returns false instead of
		// throwing.
		return extension != null && converters.containsKey(extension.toLowerCase());
	}

	/**
	 * Convert to PDF
	 *
	 * @param src Source file
	 * @param dest Dest PDF file
	 */
	public static void convert(String src, String dest) {
		convert(new File(src), new File(dest));
	}

	/**
	 * Convert to PDF
	 *
	 * @param src Source file
	 * @param dest Dest PDF file
	 */
	public static void convert(File src, File dest) {
		// initialize checks the flag again under the class lock, so this test only skips the lock
		// once setup is done.
		if (!initialized)
			initialize();

		String srcPath = src.getAbsolutePath();
		String destPath = dest.getAbsolutePath();
		logger.debug("Apply for conversion: {} -> {}", srcPath, destPath);

		String extension = FileUtil.extractFileExtension(srcPath);
		// The extension is lower-cased before lookup; an unregistered one such as "pdf" throws
		// here, before PdfTaskManager.apply is ever called.
		Converter converter = converters.get(extension.toLowerCase());
		if (converter == null)
			throw new PlainSystemException("Cannot convert file with extension '" + extension + "' to PDF");

		long taskId = PdfTaskManager.apply(src, null);
		boolean success = false;
		try {
			logger.debug("Conversion start: {} -> {}", srcPath, destPath);
			converter.convert(srcPath, destPath);
			logger.debug("File converted to PDF successfully.");
			success = true;
		}
		catch (Throwable e) {
			logger.error("Failed to convert file to PDF: {} -> {}", srcPath, destPath);
			// After the paths are logged, the failure is rethrown as a runtime exception; finish
			// still runs with success false.
			throw ExceptionUtil.getRuntimeException(e);
		}
		finally {
			PdfTaskManager.finish(taskId, success);
		}
	}

	private static synchronized void initialize() {
		if (!initialized) {
			// If creating the folder fails, the error is only logged and initialized is still set,
			// so no later call tries again.
			String dirPath = "C:\\Windows\\SysWOW64\\config\\systemprofile\\Desktop";
			try {
				File dir = new File(dirPath);
				if (!dir.exists())
					dir.mkdirs();
			}
			catch (Throwable e) {
				logger.error("Failed to create directory '" + dirPath + "', please create it by hand.", e);
			}
			initialized = true;
		}
	}
}
