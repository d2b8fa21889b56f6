package com.melrivex.common.advanced.document.pdfconverter;

/**
 * Converter interface
 *
 */
public interface Converter {
	/**
	 * Convert to PDF
	 *
	 * @param srcPath Source file path
	 * @param destPath Dest PDF file path
	 */
	void convert(String srcPath, String destPath);
}
