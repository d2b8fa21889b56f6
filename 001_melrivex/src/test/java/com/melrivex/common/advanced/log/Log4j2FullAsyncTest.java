/*
 * Checks that initializing LogHome with the full-async Log4j2 provider makes loggers asynchronous,
 * and that a logged line reaches the file appender once the logging context shuts down. The config
 * takes the appender's folder from ${sys:asyncdir}, and the map given to initialize supplies that
 * folder.
 */
package com.melrivex.common.advanced.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.async.AsyncLogger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * In a JVM of its own (surefire does not reuse forks), since the context selector is chosen once.
 */
public class Log4j2FullAsyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void asyncLoggersWriteOnceTheContextStops() {
        String config = new File(folder.getRoot(), "log4j2.xml").getPath();
        FileUtil.writeTextFile(config, "<Configuration><Appenders>"
                + "<File name=\"f\" fileName=\"${sys:asyncdir}/async.log\"><PatternLayout pattern=\"%msg%n\"/></File>"
                + "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"f\"/></Root></Loggers></Configuration>");
        // The test expects the map's "asyncdir" entry to satisfy the config's ${sys:asyncdir}
        // lookup, since it reads async.log from the temp folder.
        LogHome.initialize("com.melrivex.common.advanced.log.log4j2.Log4j2FullAsyncLogProvider", config,
                Collections.singletonMap("asyncdir", folder.getRoot().getPath()));
        assertTrue(LogManager.getLogger("async") instanceof AsyncLogger);
        LogManager.getLogger("async").info("hello async");
        // Async loggers hand events to a background thread. Shutting the context down drains them,
        // so the file read below sees the line.
        LogManager.shutdown();
        assertEquals("hello async\n", FileUtil.readTextFile(new File(folder.getRoot(), "async.log").getPath()));
    }
}
