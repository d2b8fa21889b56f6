/*
 * Keeps process-wide totals of PDF conversion outcomes in atomic counters, so increments from
 * concurrent conversions are not lost. getCounts merges these totals into the object returned by
 * PdfTaskManager.getCounts.
 */
package com.melrivex.common.advanced.document.pdfconverter;

import java.util.concurrent.atomic.AtomicLong;

public class ConversionStatistics {
	private static AtomicLong success = new AtomicLong();
	private static AtomicLong conversionFailed = new AtomicLong();
	private static AtomicLong conversionTimeout = new AtomicLong();
	private static AtomicLong queueTimeout = new AtomicLong();
	private static AtomicLong queueOverflow = new AtomicLong();

	public static void incrementSuccess() {
		success.incrementAndGet();
	}

	public static void incrementConversionFailed() {
		conversionFailed.incrementAndGet();
	}

	public static void incrementConversionTimeout() {
		conversionTimeout.incrementAndGet();
	}

	public static void incrementQueueTimeout() {
		queueTimeout.incrementAndGet();
	}

	public static void incrementQueueOverflow() {
		queueOverflow.incrementAndGet();
	}

	/**
	 * Each counter is read on its own, so one snapshot can mix values from before and after
	 * increments made during the reads.
	 */
	public static ConversionCounts getCounts() {
		ConversionCounts counts = PdfTaskManager.getCounts();
		counts.setSuccess(success.get());
		counts.setConversionFailed(conversionFailed.get());
		counts.setConversionTimeout(conversionTimeout.get());
		counts.setQueueTimeout(queueTimeout.get());
		counts.setQueueOverflow(queueOverflow.get());
		return counts;
	}
}
