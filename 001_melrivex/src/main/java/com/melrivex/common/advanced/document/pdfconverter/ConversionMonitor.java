/*
 * Tracks running PDF conversions by id and logs a warning for each one that has run longer than a
 * threshold. add stores the file path and start time under the class lock and arms a one-shot
 * check on a single-thread scheduler if none is pending. remove drops an entry. A check runs 60 s
 * after it is scheduled and reschedules itself only while entries remain, so the timer goes idle
 * when nothing is tracked and the next add restarts it.
 */
package com.melrivex.common.advanced.document.pdfconverter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor conversions to find the slow ones
 *
 */
class ConversionMonitor {
	private static final Logger logger = LoggerFactory.getLogger(ConversionMonitor.class);
	private static final long checkInterval = 60; // seconds
	private static final long threshold = 120; // if a task runs this seconds, be regarded as slow
	private static long sequence = 0; // sequence id generator
	private static final Map<Long, Item> items = new HashMap<>(); // running items
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private static boolean inSchedule = false; // is in schedule

	public static long add(final String filePath) {
		Item item = new Item();
		item.filePath = filePath;
		item.startTime = System.currentTimeMillis();

		long index;
		synchronized (ConversionMonitor.class) {
			// Ids start at 1 and rise by one on each add; the caller must pass the same id to
			// remove, or the entry is reported as slow on every check.
			index = ++sequence;
			items.put(index, item);
			if (!inSchedule)
				schedule();
		}
		return index;
	}

	public static void remove(long index) {
		synchronized (ConversionMonitor.class) {
			items.remove(index);
		}
	}

	private static void schedule() {
		scheduler.schedule(new Task(), checkInterval, TimeUnit.SECONDS);
		inSchedule = true;
	}

	private static class Task implements Runnable {
		@Override
		public void run() {
			Thread.currentThread().setName("PdfConverterTimer");
			logger.debug("Checking slow PDF conversions...");

			long now = System.currentTimeMillis();
			// With the 120 s threshold, a check at now = 1,000,000 ms gives a warnTime of 880,000,
			// so an entry that started at 879,999 is reported.
			long warnTime = now - threshold * 1000;

			List<Item> slowItems = new ArrayList<>();
			synchronized (ConversionMonitor.class) {
				for (Item item : items.values()) {
					if (item.startTime < warnTime)
						slowItems.add(item);
				}
			}
			// Logging happens outside the lock, so add and remove are not blocked while warnings
			// are written.
			if (!slowItems.isEmpty()) {
				Collections.sort(slowItems);
				for (Item item : slowItems) {
					long seconds = (now - item.startTime) / 1000L;
					logger.warn("PDF conversion is slow: time = {}s, file = {}", seconds, item.filePath);
				}
			}

			// The flag is cleared and re-tested under the same lock add uses, so an add that comes
			// at the same time either sees the flag still set or finds it clear and schedules a
			// check itself.
			synchronized (ConversionMonitor.class) {
				inSchedule = false;
				if (!items.isEmpty())
					schedule();
			}
		}
	}

	private static class Item implements Comparable<Item> {
		private long startTime;
		private String filePath;

		@Override
		public int compareTo(Item another) { // sort by start time
			return Long.valueOf(startTime).compareTo(another.startTime);
		}
	}
}
