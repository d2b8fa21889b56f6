/*
 * Listener that only hands out increasing serial numbers starting at 1 and ignores success and
 * error events, keeping no state per execution.
 */
package com.melrivex.common.advanced.type;

import java.util.concurrent.atomic.AtomicLong;

public class DummyExecutionListener<T extends ExecutionInfo> implements ExecutionListener<T> {

    private final AtomicLong serialGenerator = new AtomicLong();

    @Override
    public long onBegin(T info) {
        return serialGenerator.incrementAndGet();
    }

    @Override
    public void onSuccess(long serial) {
    }

    @Override
    public void onError(long serial, Throwable e) {
    }
}
