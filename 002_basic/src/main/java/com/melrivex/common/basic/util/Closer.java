package com.melrivex.common.basic.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Closer {
    private static final Logger logger = LoggerFactory.getLogger(Closer.class);

    private Closer() {
    }

    /**
     * Closes the objects last-given first (a result set, then its statement, then its
     * connection); nulls are skipped and a failure is logged, not thrown, so the
     * rest are still closed.
     */
    public static void close(AutoCloseable... closeables) {
        // A null array, as from close((AutoCloseable[]) null), closes nothing.
        if (closeables == null) {
            return;
        }
        // Closing last-given first means a result set is closed before its statement, and the
        // statement before its connection.
        for (int i = closeables.length - 1; i >= 0; i--) {
            AutoCloseable closeable = closeables[i];
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Exception e) {
                    logger.warn("failed to close " + closeable, e);
                }
            }
        }
    }
}
