/*
 * A plain holder for a snapshot of PDF conversion counters, with no logic of its own.
 * ConversionStatistics.getCounts fills its five running totals from atomic counters, writing them
 * into the object that PdfTaskManager.getCounts returns.
 */
package com.melrivex.common.advanced.document.pdfconverter;

public class ConversionCounts {
	/**
	 * The fields from success through queueOverflow are cumulative totals and are overwritten by
	 * ConversionStatistics.getCounts.
	 */
	private long success = 0;
	private long conversionFailed = 0;
	private long conversionTimeout = 0;
	private long queueTimeout = 0;
	private long queueOverflow = 0;
	/**
	 * ConversionStatistics never sets the current* fields, so they keep whatever the object held
	 * when PdfTaskManager.getCounts returned it.
	 */
	private long currentWaiting = 0;
	private long currentRunning = 0;
	private long currentTimeout = 0;
	private long currentProcess = 0;

	/**
	 * No accessor is synchronized, so share an instance between threads only with outside
	 * coordination.
	 */
	public long getSuccess() {
		return success;
	}

	public void setSuccess(long success) {
		this.success = success;
	}

	public long getConversionFailed() {
		return conversionFailed;
	}

	public void setConversionFailed(long conversionFailed) {
		this.conversionFailed = conversionFailed;
	}

	public long getConversionTimeout() {
		return conversionTimeout;
	}

	public void setConversionTimeout(long conversionTimeout) {
		this.conversionTimeout = conversionTimeout;
	}

	public long getQueueTimeout() {
		return queueTimeout;
	}

	public void setQueueTimeout(long queueTimeout) {
		this.queueTimeout = queueTimeout;
	}

	public long getQueueOverflow() {
		return queueOverflow;
	}

	public void setQueueOverflow(long queueOverflow) {
		this.queueOverflow = queueOverflow;
	}

	public long getCurrentWaiting() {
		return currentWaiting;
	}

	public void setCurrentWaiting(long currentWaiting) {
		this.currentWaiting = currentWaiting;
	}

	public long getCurrentRunning() {
		return currentRunning;
	}

	public void setCurrentRunning(long currentRunning) {
		this.currentRunning = currentRunning;
	}

	public long getCurrentTimeout() {
		return currentTimeout;
	}

	public void setCurrentTimeout(long currentTimeout) {
		this.currentTimeout = currentTimeout;
	}

	public long getCurrentProcess() {
		return currentProcess;
	}

	public void setCurrentProcess(long currentProcess) {
		this.currentProcess = currentProcess;
	}
}
