/*
 * Starts each runnable on its own new thread, named from the given prefix and a process-wide
 * counter. Anything the runnable throws is logged, not rethrown.
 */
package com.melrivex.common.basic.lang;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncRunner
{
    private static final Logger logger = LoggerFactory.getLogger(AsyncRunner.class);

    private static AtomicLong sequence = new AtomicLong();

    public static void run(String threadName, Runnable runnable)
    {
        new Thread(new Runnable()
        {            
            @Override
            public void run()
            {
                try
                {
                    // The counter is incremented inside the new thread, so two calls with "job"
                    // get "job-1" and "job-2" in the order the threads start, which may differ
                    // from call order.
                    Thread.currentThread().setName(threadName + "-" + sequence.incrementAndGet());
                    runnable.run();
                }
                catch (Throwable e)
                {
                    logger.error("thread failed", e);
                }
            }
        }).start();
    }
}
