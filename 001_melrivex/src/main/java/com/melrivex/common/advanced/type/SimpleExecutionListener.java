/*
 * Tracks running executions: onBegin stores the info under a new serial and logs at trace level.
 * onSuccess and onError remove that entry and log it at debug or error level, the latter with the
 * exception. Callers must report the serial returned by onBegin, because an entry stays in the map
 * until one of those two calls removes it.
 */
package com.melrivex.common.advanced.type;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleExecutionListener<T extends ExecutionInfo> implements ExecutionListener<T> {

    private final Logger logger;

    /**
     * Serials start at 1 and are unique per listener instance, even across threads.
     */
    private final AtomicLong serialGenerator = new AtomicLong();

    private final Map<Long, T> map = new ConcurrentHashMap<Long, T>();

    private final String type;

    public SimpleExecutionListener(String type) {
        this.type = type;
        // Logger name is the class string plus the type, for example "class
        // com.melrivex.common.advanced.type.SimpleExecutionListener.transaction".
        logger = LoggerFactory.getLogger(SimpleExecutionListener.class + "." + type);
    }

    @Override
    public long onBegin(T info) {
        long serial = serialGenerator.incrementAndGet();
        map.put(serial, info);
        logger.trace("{} begin: serial={}, {}", type, serial, info);
        return serial;
    }

    @Override
    public void onSuccess(long serial) {
        // An unknown or already-reported serial removes nothing, so the log shows null for the
        // info.
        T info = map.remove(serial);
        logger.debug("{} success: serial={}, {}", type, serial, info);
    }

    @Override
    public void onError(long serial, Throwable e) {
        T info = map.remove(serial);
        // The message is concatenated so that the exception can be the single last argument and be
        // logged with its stack trace.
        logger.error(type + " error: serial=" + serial + ", " + info, e);
    }

}
