package com.melrivex.common.advanced.document.pdfconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The task manager's limits, its 20-second routine and the process watch, on this machine's
 * process table through the kernel stand-in.
 */
public class PdfTaskManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A cached pool gives every applyLater call its own thread, so each may block inside apply.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final File file = new File("task.docx");

    /**
     * A refusal comes back as its message, so overflow and timeout can be compared as strings.
     */
    private Future<Object> applyLater() {
        return threads.submit(() -> {
            try {
                return PdfTaskManager.apply(file, "alias.docx");
            } catch (RuntimeException e) {
                return e.getMessage();
            }
        });
    }

    /**
     * This polls instead of calling get, so the caller can check isDone after the limit without
     * catching an exception.
     */
    private static void waitFor(Future<?> future, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!future.isDone() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void queueOverflowTimeoutsAndKilledProcess() throws Exception {
        // With a single slot and the smallest limits, the 20-second routine times out whatever it
        // finds.
        PdfTaskManager.setMaxConcurrent(1);
        PdfTaskManager.setMaxQueueLength(10);
        PdfTaskManager.setMaxWaitingTime(1);
        PdfTaskManager.setMaxRunningTime(1);
        PdfTaskManager.setProgramNames(Collections.singleton("soffice.bin"));
        PdfTaskManager.setKillTimeoutProcess(true);
        // The statistics are static, so the checks below compare against this snapshot instead of
        // zero.
        ConversionCounts before = ConversionStatistics.getCounts();

        // a second task waits for the first, then runs
        long first = PdfTaskManager.apply(file, null);
        Future<Object> second = applyLater();
        waitFor(second, 300);
        assertTrue(!second.isDone());
        assertEquals(1, ConversionStatistics.getCounts().getCurrentWaiting());
        synchronized (PdfTaskManager.class) {
            // the freed slot passes to the waiting task before its thread runs again
            PdfTaskManager.finish(first, true);
            assertEquals(1, ConversionStatistics.getCounts().getCurrentRunning());
        }
        // apply returns the task id, which finish needs later.
        long secondId = (Long) second.get(5, TimeUnit.SECONDS);

        // with no room in the queue, a waiting task overflows at once
        PdfTaskManager.setMaxQueueLength(0);
        assertEquals("Queue overflow", applyLater().get(5, TimeUnit.SECONDS));
        PdfTaskManager.setMaxQueueLength(10);

        // an office process of this user, older than the longest conversion
        Process office = new ProcessBuilder("soffice", "-env:UserInstallation=" + folder.newFolder().toURI(), "--headless",
                "--norestore").start();
        Future<Object> third = applyLater();
        // the routine runs every 20 seconds: the waiting task times out, the running one too,
        // and the office process is killed
        waitFor(third, 45000);
        assertEquals("Queue timeout", third.get(1, TimeUnit.SECONDS));
        // The second task still holds the slot and has now passed the running limit.
        assertEquals(1, ConversionStatistics.getCounts().getCurrentTimeout());
        // Finishing it unsuccessfully frees the slot, so all current counters return to zero.
        PdfTaskManager.finish(secondId, false);
        assertTrue(office.waitFor(20, TimeUnit.SECONDS));

        ConversionCounts after = ConversionStatistics.getCounts();
        assertEquals(1, after.getSuccess() - before.getSuccess());
        assertEquals(1, after.getQueueOverflow() - before.getQueueOverflow());
        assertEquals(1, after.getQueueTimeout() - before.getQueueTimeout());
        assertEquals(1, after.getConversionTimeout() - before.getConversionTimeout());
        assertEquals(0, after.getCurrentRunning() + after.getCurrentWaiting() + after.getCurrentTimeout());
        threads.shutdownNow();
    }
}
