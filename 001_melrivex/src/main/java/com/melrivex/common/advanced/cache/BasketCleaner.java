package com.melrivex.common.advanced.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The removing task of expired caches.
 * 
 * <p>By default, the task is running every 10 minutes.
 * 
 * <p>This task is started when the basket provider is {@link com.melrivex.common.advanced.cache.map.MapBasketProvider}.
 */
public class BasketCleaner
{
    private static final Logger logger = LoggerFactory.getLogger(BasketCleaner.class);

    /**
     * The interval is in milliseconds and serves as both the initial delay and the delay between
     * runs.
     */
    private static long interval = 600 * 1000; // default 10 minutes

    private static ScheduledExecutorService scheduler = null;
    private static ScheduledFuture<?> future = null;


    private static class CleanTask implements Runnable
    {
        /**
         * Every Throwable is caught, because an escaping exception would stop
         * scheduleWithFixedDelay from running the task again.
         */
        @Override
        public void run()
        {
            try
            {
                Thread.currentThread().setName("BasketCleaner");

                logger.trace("Start clean task.");
        
                BasketHome.getProvider().clean();
            }
            catch (Throwable e)
            {
                logger.error("Failed to run clean task.", e);
            }
        }
    }


    public static synchronized void start()
    {
        // Stopping first means repeated start calls never leave two schedules running. The
        // single-thread executor is created again after each stop.
        stop();

        if (scheduler == null)
            scheduler = Executors.newScheduledThreadPool(1);

        future = scheduler.scheduleWithFixedDelay(new CleanTask(), interval, interval, TimeUnit.MILLISECONDS);
    }


    public static synchronized void stop()
    {
        if (future != null)
        {
            // Passing true interrupts a clean that is in progress.
            future.cancel(true);
            future = null;
        }
        // The scheduler's thread is ended too, so it keeps no JVM alive after a stop.
        if (scheduler != null)
        {
            scheduler.shutdownNow();
            scheduler = null;
        }
    }


    /**
     * Set the interval of the clean task.
     * @param interval the interval in milliseconds.
     */
    public static synchronized void setInterval(long interval)
    {
        BasketCleaner.interval = interval;
        // The new interval only takes effect here when a task is already scheduled. Otherwise the
        // next start picks it up.
        if (future != null)
        {
            future.cancel(true);
            future = scheduler.scheduleWithFixedDelay(new CleanTask(), interval, interval, TimeUnit.MILLISECONDS);
        }
    }
}
