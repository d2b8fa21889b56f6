/*
 * Unchecked exception for failed Windows API calls, thrown when the process list cannot be read.
 */
package com.melrivex.common.advanced.document.pdfconverter.windows;

public class WindowsApiException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public WindowsApiException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public WindowsApiException(String message)
	{
		super(message);
	}

	public WindowsApiException(Throwable cause)
	{
		super(cause);
	}
}
