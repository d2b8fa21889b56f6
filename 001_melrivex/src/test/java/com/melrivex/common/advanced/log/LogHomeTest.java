/*
 * Tests LogHome with a Log4j 1 provider and a Log4j2 provider, each writing one line to a file
 * that its own config names in the temp folder. It also checks the error codes for a missing
 * config file and an unknown provider class, and that a provider set directly is returned as is.
 * write puts a text file in the per-test folder and returns its path.
 */
package com.melrivex.common.advanced.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.log.log4j.Log4jLogProvider;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogHomeTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String write(String name, String text) {
        String path = new File(folder.getRoot(), name).getPath();
        FileUtil.writeTextFile(path, text);
        return path;
    }

    @Test
    public void log4jWritesToTheFileItsConfigNames() throws Exception {
        // The map given to initialize fills ${dir} in the File param. ImmediateFlush makes the
        // line readable as soon as info returns.
        String config = write("log4j.xml", "<?xml version=\"1.0\"?>\n"
                + "<log4j:configuration xmlns:log4j=\"http://jakarta.apache.org/log4j/\">"
                + "<appender name=\"f\" class=\"org.apache.log4j.FileAppender\">"
                + "<param name=\"File\" value=\"${dir}/one.log\"/><param name=\"ImmediateFlush\" value=\"true\"/>"
                + "<layout class=\"org.apache.log4j.PatternLayout\"><param name=\"ConversionPattern\" value=\"[%p] %c - %m%n\"/></layout>"
                + "</appender><root><priority value=\"info\"/><appender-ref ref=\"f\"/></root></log4j:configuration>");
        LogHome.initialize(Log4jLogProvider.class.getName(), config, Collections.singletonMap("dir", folder.getRoot().getPath()));
        assertTrue(LogHome.getLogProvider() instanceof Log4jLogProvider);
        // The pattern "[%p] %c - %m%n" turns this call into "[INFO] one - hello log4j" plus a line
        // break.
        org.apache.log4j.Logger.getLogger("one").info("hello log4j");
        assertEquals("[INFO] one - hello log4j\n", FileUtil.readTextFile(new File(folder.getRoot(), "one.log").getPath()));
    }

    @Test
    public void log4j2WritesToTheFileItsConfigNames() throws Exception {
        // "%-5level" pads INFO to five characters, which is why the expected line has two spaces
        // before the logger name.
        String config = write("log4j2.xml", "<Configuration><Appenders>"
                + "<File name=\"f\" fileName=\"${sys:logdir}/two.log\"><PatternLayout pattern=\"%-5level %logger - %msg%n\"/></File>"
                + "</Appenders><Loggers><Root level=\"info\"><AppenderRef ref=\"f\"/></Root></Loggers></Configuration>");
        // This provider is named by a string, not by a class literal.
        LogHome.initialize("com.melrivex.common.advanced.log.log4j2.Log4j2LogProvider", config,
                Collections.singletonMap("logdir", folder.getRoot().getPath()));
        LogManager.getLogger("two").info("hello log4j2");
        assertEquals("INFO  two - hello log4j2\n", FileUtil.readTextFile(new File(folder.getRoot(), "two.log").getPath()));
    }

    @Test
    public void missingConfigAndBadClass() {
        try {
            // The config path points at a file that was never written.
            LogHome.initialize(Log4jLogProvider.class.getName(), new File(folder.getRoot(), "none.xml").getPath(), null);
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.LOG_CONFIG_FILE_NOT_EXIST, e.getCode());
        }
        try {
            // The config file exists here, so the failure can only come from the class name.
            LogHome.initialize("no.such.Provider", write("x.xml", "<x/>"), null);
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.LOG_PROVIDER_INVALID, e.getCode());
        }
        // An anonymous subclass with an empty body compiles, so LogProvider has no abstract
        // methods.
        LogProvider provider = new LogProvider() {
        };
        // assertSame shows that getLogProvider hands back the very instance that was set.
        LogHome.setLogProvider(provider);
        assertSame(provider, LogHome.getLogProvider());
    }
}
