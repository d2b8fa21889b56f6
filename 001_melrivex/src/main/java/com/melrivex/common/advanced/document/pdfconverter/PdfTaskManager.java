/*
 * Limits how many document-to-PDF conversions run at once by keeping static, class-locked
 * bookkeeping. apply() registers a running item at once while fewer than maxConcurrent run;
 * otherwise it queues a waiting item and blocks the caller on that item until it gets a slot,
 * times out or overflows. Callers must pass the returned id to finish(), which drops the item,
 * counts the outcome and hands freed slots to the queue head through wakeup(). The first apply()
 * also starts a one-thread scheduler that expires waiting and running items, checks the processes
 * named in programNames and then calls wakeup().
 */
package com.melrivex.common.advanced.document.pdfconverter;

import com.melrivex.common.advanced.document.pdfconverter.windows.ProcessInfo;
import com.melrivex.common.advanced.document.pdfconverter.windows.ProcessUtil;
import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.PlainSystemException;
import com.melrivex.common.basic.exception.SystemException;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 转换任务控制器。
 *
 */
public class PdfTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(PdfTaskManager.class);
    /**
     * Treated as a lower bound of 1 by its setter; wakeup() compares it with runnings.size() to
     * decide how many queued items may start.
     */
    private static int maxConcurrent = 2;
    private static int maxQueueLength = 100;
    /**
     * Both time limits are in seconds (600 and 300 by default) and are turned into millisecond
     * deadlines by the timeout checks.
     */
    private static int maxWaitingTime = 10 * 60;
    private static int maxRunningTime = 5 * 60;
    private static boolean killTimeoutProcess = false;
    private static boolean enabled = true;
    private static Set<String> programNames = new HashSet<>();
    /**
     * Source of running-item ids; incrementAndGet starts them at 1 and keeps them unique across
     * the JVM.
     */
    private static AtomicLong sequence = new AtomicLong();
    private static final Queue<WaitingItem> waitings = new LinkedList<>();
    private static final List<RunningItem> runnings = new LinkedList<>();
    /**
     * Running items past maxRunningTime are moved here, so finish() can still find them and count
     * a late or failed end as a timeout.
     */
    private static final List<RunningItem> timeouts = new LinkedList<>();
    /**
     * Written only by the monitor thread: the number of enumerated processes, or -1 when the last
     * enumeration failed.
     */
    private static int processCount;
    private static final ScheduledExecutorService scheduler;
    private static final long scheduleInterval;
    private static boolean initialized = false;
    private static String processUserName;

    static {
        scheduler = Executors.newScheduledThreadPool(1);
        scheduleInterval = 20; // 20 seconds
    }

    /**
     * 设置最大并发数。
     *
     * @param maxConcurrent 并发的最大任务数
     */
    public static void setMaxConcurrent(int maxConcurrent) {
        // Calling wakeup() right away lets a raised limit start queued tasks without waiting for a
        // finish() or the next routine.
        PdfTaskManager.maxConcurrent = Math.max(1, maxConcurrent);
        wakeup();
    }

    /**
     * 设置最大队列长度。
     *
     * @param maxQueueLength 允许排队的最大任务数。队列超出长度时，排在最前面的超出任务会抛出异常。
     */
    public static void setMaxQueueLength(int maxQueueLength) {
        // Shrinking the limit evicts from the queue head: with 5 queued and a new limit of 3, the
        // two oldest callers get OVERFLOW.
        PdfTaskManager.maxQueueLength = Math.max(0, maxQueueLength);
        checkOverflowWaitings();
    }

    /**
     * 设置最大等待时间。
     *
     * @param maxWaitingTime 最大等待时间(seconds)。等待时间从任务加入队列开始计算。
     */
    public static void setMaxWaitingTime(int maxWaitingTime) {
        PdfTaskManager.maxWaitingTime = Math.max(1, maxWaitingTime);
    }

    /**
     * 设置最大转换时间。
     *
     * @param maxRunningTime 最大转换时间(seconds)。转换时间从任务出队，到转换完成结束。
     */
    public static void setMaxRunningTime(int maxRunningTime) {
        PdfTaskManager.maxRunningTime = Math.max(1, maxRunningTime);
    }

    /**
     * 设置进程名称。
     *
     * @param programNames 需要监控运行的进程名称。如：WINWORD.EXE（MS Word）、EXCEL.EXE（MS Excel）、POWERPNT.EXE（MS PowerPoint）。
     */
    public static void setProgramNames(Set<String> programNames) {
        // A null set becomes an empty set, so the enumeration never receives null.
        PdfTaskManager.programNames = programNames == null ? new HashSet<>() : programNames;
    }

    /**
     * 设置是否自动杀掉超时进程。
     *
     * @param killTimeoutProcess 杀掉超时进程
     */
    public static void setKillTimeoutProcess(boolean killTimeoutProcess) {
        PdfTaskManager.killTimeoutProcess = killTimeoutProcess;
    }

    /**
     * 设置是否启用监控。
     *
     * @param enabled 启用监控
     */
    public static void setEnabled(boolean enabled) {
        PdfTaskManager.enabled = enabled;
    }

    /**
     * The four numbers are read under one lock so they form a consistent snapshot; processCount
     * reflects the last routine run.
     */
    static ConversionCounts getCounts() {
        ConversionCounts counts = new ConversionCounts();
        synchronized (PdfTaskManager.class) {
            counts.setCurrentRunning(runnings.size());
            counts.setCurrentWaiting(waitings.size());
            counts.setCurrentTimeout(timeouts.size());
            counts.setCurrentProcess(processCount);
        }
        return counts;
    }

    /**
     * 申请开始新的任务。
     * 如果当前运行任务数小于最大并发数，则开始新任务，并返回任务ID；
     * 如果当前运行任务数达到最大并发数，则会加入队列。队列中按照"先进先出"原则排队，直至排到后被执行任务。
     *
     * @param file 被转换的文件
     * @param alias 文件名(不含路径)。文件为上传文件时，使用原始文件名；否则，使用文件本身的文件名。
     * @return 任务ID。当转换结束时，必须使用该ID调用finish()
     */
    public static long apply(File file, String alias) {
        WaitingItem waiting = null;
        int queueSize = 0;
        synchronized (PdfTaskManager.class) {
            if (!initialized) {
                initialize();
            }
            // Fast path: a free slot is taken under the same lock that checks it, so two callers
            // cannot both take the last slot.
            if (runnings.size() < maxConcurrent) {
                return addRunning(file, alias);
            }
            // The new item goes to the tail and the overflow check may evict at once: with the
            // limit at 100 and 100 already queued, the oldest item is evicted; with the limit at
            // 0, the new item itself is, and its wait loop never runs.
            waiting = addWaiting(file, alias);
            queueSize = waitings.size();
        }

        // 进入等待队列，等待被别的任务完成时触发（见finish()）或者超时后被后台线程触发(见routine)
        logger.debug("Waiting for other tasks finished. queueSize={}", queueSize);
        try {
            // Status is rechecked under the item's monitor; if wakeup already ran between leaving
            // the class lock and here, the thread skips wait() and does not miss the notify. A
            // wait that returns while the item is still WAITING waits again.
            synchronized (waiting) {
                while (waiting.status == Status.WAITING) {
                    waiting.wait();
                }
            }
        } catch (Throwable e) {
            // Taken off the queue if still there; if wakeup already took it, the slot it was given
            // goes back to the queue.
            removeWaiting(waiting);
            // If wakeup() had already handed this item a slot, that slot is released here;
            // otherwise it would stay counted in runnings with no finish() ever coming.
            boolean released;
            synchronized (PdfTaskManager.class) {
                released = runnings.remove(waiting.running);
            }
            if (released) {
                wakeup();
            }
            throw new SystemException(BasicExceptionCode.UNEXPECTED, e);
        }
        // Only READY reaches the final return; TIMEOUT and OVERFLOW are counted before the caller
        // gets an exception.
        if (waiting.status == Status.TIMEOUT) {
            ConversionStatistics.incrementQueueTimeout();
            throw new PlainSystemException("Queue timeout");
        } else if (waiting.status == Status.OVERFLOW) {
            ConversionStatistics.incrementQueueOverflow();
            throw new PlainSystemException("Queue overflow");
        }
        // A READY item already runs: wakeup added it to the runnings when it gave it the slot.
        return waiting.running.id;
    }

    /**
     * 报告任务结束。当每个转换任务结束时(成功或失败)，必须调用该函数通报任务完成。
     *
     * @param id 任务ID。即apply()的返回值。
     * @param success 是否成功。
     */
    public static void finish(long id, boolean success) {
        // An id found in neither list is also treated as a timeout, which only matters for the
        // failure statistic.
        boolean timeout = true;
        synchronized (PdfTaskManager.class) {
            for (Iterator<RunningItem> it = runnings.iterator(); it.hasNext(); ) {
                if (it.next().id == id) {
                    it.remove();
                    timeout = false;
                    break;
                }
            }
            if (timeout) {
                for (Iterator<RunningItem> it = timeouts.iterator(); it.hasNext(); ) {
                    if (it.next().id == id) {
                        it.remove();
                        break;
                    }
                }
            }
        }
        if (success) {
            ConversionStatistics.incrementSuccess();
        } else {
            if (timeout) {
                ConversionStatistics.incrementConversionTimeout();
            } else {
                ConversionStatistics.incrementConversionFailed();
            }
        }
        // Called even after a timed-out task ends; wakeup() derives free slots from
        // runnings.size(), so this is harmless when nothing was freed.
        wakeup();
    }

    /**
     * Runs under the class lock from the first apply(); the user name it stores limits which
     * processes the monitor may kill.
     */
    private static void initialize() {
        WinNT.HANDLE handle = Kernel32.INSTANCE.GetCurrentProcess();
        processUserName = ProcessUtil.getUserName(handle);
        logger.debug("Current process user: {}", processUserName);

        // 启动后台线程定时检查任务执行状态
        scheduler.scheduleWithFixedDelay(new Routine(), scheduleInterval, scheduleInterval, TimeUnit.SECONDS);
        initialized = true;
    }

    // 唤醒等待队列中排在最前面的几个任务。当池中腾出几个空位时。
    private static void wakeup() {
        List<WaitingItem> wakeups = new ArrayList<>();
        int queueSize = 0;
        synchronized (PdfTaskManager.class) {
            // n can be zero or negative after the limit is lowered below the running count, in
            // which case nothing is woken.
            int n = maxConcurrent - runnings.size();
            for (int i = 0; i < n && !waitings.isEmpty(); i++) {
                WaitingItem item = waitings.poll();
                // The slot is taken here, under the lock, so no apply() can take it before the
                // woken thread runs.
                item.running = new RunningItem(item.file, item.alias);
                // The RunningItem constructor records the thread running wakeup() (a finishing
                // task or the monitor), so the waiter's name is copied over.
                item.running.threadName = item.threadName;
                runnings.add(item.running);
                wakeups.add(item);
            }
            queueSize = waitings.size();
        }
        // Waiters are signalled after the class lock is released, because each notify takes the
        // item's own monitor.
        if (!wakeups.isEmpty()) {
            logger.debug("Wakeup {} item(s) from queue. queueSize={}", wakeups.size(), queueSize);
            for (WaitingItem item : wakeups) {
                item.notify(Status.READY);
            }
        }
    }

    // 加入等待队列，并检查队列是否溢出。
    private static WaitingItem addWaiting(File file, String alias) {
        // The queue time is stamped here; checkTimeoutWaitings measures the wait from this moment.
        WaitingItem waiting = new WaitingItem(file, alias);
        synchronized (PdfTaskManager.class) {
            waitings.add(waiting);
        }
        checkOverflowWaitings();
        return waiting;
    }

    private static long addRunning(File file, String alias) {
        RunningItem running = new RunningItem(file, alias);
        synchronized (PdfTaskManager.class) {
            runnings.add(running);
        }
        return running.id;
    }

    /**
     * Matches by identity and does nothing when the item has already been polled by wakeup,
     * overflow or timeout.
     */
    private static void removeWaiting(WaitingItem waiting) {
        synchronized (PdfTaskManager.class) {
            for (Iterator<WaitingItem> it = waitings.iterator(); it.hasNext(); ) {
                if (it.next() == waiting) {
                    it.remove();
                    break;
                }
            }
        }
    }

    // 检查等待队列是否溢出
    private static void checkOverflowWaitings() {
        List<WaitingItem> overflows = new ArrayList<>();
        synchronized (PdfTaskManager.class) {
            while (!waitings.isEmpty() && waitings.size() > maxQueueLength) {
                overflows.add(waitings.poll());
            }
        }
        for (WaitingItem item : overflows) {
            logger.warn("Overflow in queue: file={}, thread={}", item.getDisplayFileName(), item.threadName);
            item.notify(Status.OVERFLOW);
        }
    }

    // 检查等待队列是否超时
    private static void checkTimeoutWaitings() {
        // Example: with 600 s, an item queued more than 600000 ms ago expires; with the 20-second
        // schedule, expiry can come up to about 20 s late.
        long deadline = System.currentTimeMillis() - maxWaitingTime * 1000; // millis
        List<WaitingItem> items = new ArrayList<>();
        synchronized (PdfTaskManager.class) {
            for (Iterator<WaitingItem> it = waitings.iterator(); it.hasNext(); ) {
                WaitingItem item = it.next();
                if (item.time < deadline) {
                    items.add(item);
                    it.remove();
                }
            }
        }
        for (WaitingItem item : items) {
            logger.warn("Timeout in queue: file={}, thread={}", item.getDisplayFileName(), item.threadName);
            item.notify(Status.TIMEOUT);
        }
    }

    // 检查运行任务是否超时
    private static void checkTimeoutRunnings() {
        // Only the bookkeeping moves: the conversion thread keeps running, but its slot is freed
        // for the wakeup() that ends the routine.
        long deadline = System.currentTimeMillis() - maxRunningTime * 1000; // millis
        List<RunningItem> items = new ArrayList<>();
        synchronized (PdfTaskManager.class) {
            for (Iterator<RunningItem> it = runnings.iterator(); it.hasNext(); ) {
                RunningItem item = it.next();
                if (item.time < deadline) {
                    items.add(item);
                    timeouts.add(item);
                    it.remove();
                }
            }
        }
        for (RunningItem item : items) {
            logger.warn("Timeout in conversion: file={}, thread={}", item.getDisplayFileName(), item.threadName);
        }
    }

    // 检查运行进程是否超时
    private static void checkTimeoutProcesses() {
        try {
            // processCount is updated even when killing is off, so getCounts() still reports it.
            List<ProcessInfo> list = ProcessUtil.enumerate(programNames, processUserName);
            processCount = list.size();
            if (!killTimeoutProcess) {
                return;
            }
            // Processes are judged by their start time against the same limit as conversions.
            long deadline = System.currentTimeMillis() - maxRunningTime * 1000; // millis
            for (ProcessInfo process : list) {
                int id = process.getId();
                String name = process.getProgramName();
                try {
                    // Only processes whose user matches this JVM's user are forcibly ended by pid
                    // through taskkill; a failure for one process is logged and the loop goes on.
                    if (processUserName.equals(process.getUserName()) && process.getStartTimeMillis() < deadline) {
                        logger.warn("Kill timeout process: id={}, name={}", id, name);
                        Runtime.getRuntime().exec("taskkill /f /pid " + id);
                    }
                } catch (Throwable e) {
                    logger.error("Failed to kill timeout process: id=" + id + ", name=" + name, e);
                }
            }
        } catch (Throwable e) {
            logger.error("Failed to check timeout processes", e);
            processCount = -1;
        }
    }

    private static class Routine implements Runnable {

        @Override
        public void run() {
            // When disabled, the whole check is skipped, including the count log in finally.
            if (!enabled) {
                return;
            }

            try {
                Thread.currentThread().setName("PdfTaskMonitor");
                checkTimeoutWaitings();
                checkTimeoutRunnings();
                checkTimeoutProcesses();
                // Runs last so that slots freed by expired running items go straight to the queue.
                wakeup();
            } catch (Throwable e) {
                logger.error("Failed to execute check routine", e);
            } finally {
                // The counts are logged even when a check threw.
                Object[] args;
                synchronized (PdfTaskManager.class) {
                    args = new Object[] { waitings.size(), runnings.size(), timeouts.size(), processCount };
                }
                logger.debug("Task count: waiting={}, running={}, timeout={}, process={}", args);
            }
        }
    }

    /**
     * An item stays WAITING until exactly one of the other three is set through
     * WaitingItem.notify(Status).
     */
    private enum Status {WAITING, READY, TIMEOUT, OVERFLOW}

    private static class Item {

        /**
         * Milliseconds at creation: queue entry for a waiting item, slot grant for a running item
         * made by wakeup().
         */
        protected long time;
        protected File file;
        protected String alias;
        protected String threadName;

        protected String getDisplayFileName() {
            // Shows the path alone when there is no alias, otherwise "alias(absolutePath)".
            return alias == null ? file.getAbsolutePath() : alias + "(" + file.getAbsolutePath() + ")";
        }
    }

    private static class WaitingItem extends Item {

        /**
         * Written under the item's monitor and read by the waiting thread inside its synchronized
         * wait loop.
         */
        private Status status;

        /**
         * Set by wakeup() before READY is signalled; apply() returns its id and releases it if the
         * wait fails.
         */
        private RunningItem running;

        private WaitingItem(File file, String alias) {
            this.file = file;
            this.alias = alias;
            this.status = Status.WAITING;
            this.threadName = Thread.currentThread().getName();
            this.time = System.currentTimeMillis();
        }

        /**
         * Status change and notify happen under the item's monitor, matching apply()'s wait loop;
         * one thread waits per item, so a single notify is enough.
         */
        private synchronized void notify(Status status) {
            this.status = status;
            this.notify();
        }
    }

    private static class RunningItem extends Item {

        private long id = sequence.incrementAndGet();

        private RunningItem(File file, String alias) {
            this.file = file;
            this.alias = alias;
            this.threadName = Thread.currentThread().getName();
            this.time = System.currentTimeMillis();
        }
    }
}
