/*
 * Runs RedisBigValueChecker as a separate JVM with this test's class path, against the Redis
 * server on the port RedisExecutorTest reads, and checks the printed report. Databases 4 and 5 are
 * emptied and refilled with known keys. The report must start with a "Memory: " line, list
 * database 5 before database 4, show the large values largest first and leave out the small key. A
 * second run against a closed port must print a connection exception and exit nonzero.
 */
package com.melrivex.common.advanced.redis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.melrivex.common.advanced.redis.tool.RedisBigValueChecker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import redis.clients.jedis.Jedis;

/**
 * Starts the checker as a program, against the Redis server that .ci/servers starts.
 */
public class RedisBigValueCheckerTest {

    /**
     * The command is the running JVM's java binary, "-cp", the class path and the main class,
     * followed by args. That is why the array has args.length + 4 slots.
     */
    private static String run(String... args) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String[] command = new String[args.length + 4];
        command[0] = java;
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = RedisBigValueChecker.class.getName();
        System.arraycopy(args, 0, command, 4, args.length);
        // stderr is merged into stdout, and the stream is read to its end before waitFor, so a
        // full pipe cannot stall the child.
        Process process = new ProcessBuilder(Arrays.asList(command)).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
        }
        process.waitFor();
        // "exit=<code>" is appended so callers can check the exit status in the same string as the
        // output.
        return new String(out.toByteArray(), StandardCharsets.UTF_8) + "exit=" + process.exitValue();
    }

    /** Text that DUMP can't compress, so its dumped size stays near n. */
    private static String random(int n) {
        // Seeding with n makes the same length give the same text on every run. The characters run
        // from '!' across 90 code points, up to 'z'.
        Random random = new Random(n);
        char[] chars = new char[n];
        for (int i = 0; i < n; i++) {
            chars[i] = (char) ('!' + random.nextInt(90));
        }
        return new String(chars);
    }

    @Test
    public void reportsDatabasesAndBigValuesLargestFirst() throws Exception {
        int port = RedisExecutorTest.PORT;
        try (Jedis jedis = new Jedis("127.0.0.1", port)) {
            // Only databases 4 and 5 are flushed, so the data of the other tests' databases stays.
            for (int db = 4; db <= 5; db++) {
                jedis.select(db);
                jedis.flushDB();
            }
            jedis.select(4);
            jedis.set("small", "x");
            jedis.set("big", random(3000));
            jedis.set("bigger", random(6000));
            jedis.select(5);
            jedis.set("one", "1");
        }
        // Of the three values in database 4, the report is expected to list the 6000- and
        // 3000-character ones and to leave out "x".
        String report = run("127.0.0.1:" + port, "5000", "1000");
        assertTrue(report, report.startsWith("Memory: "));
        // These markers are the key counts per database: 1 in database 5 and 3 in database 4. db5
        // must be past index 0 because the memory line comes first.
        int db5 = report.indexOf("#5: 1\n"), db4 = report.indexOf("#4: 3\n");
        assertTrue(report, db5 > 0 && db4 > db5);
        String part = report.substring(db4);
        // The four-space indent marks value lines. "bigger" appearing before "big" is the
        // largest-first order.
        int bigger = part.indexOf("    bigger: "), big = part.indexOf("    big: ");
        assertTrue(report, bigger > 0 && big > bigger && !part.contains("small"));

        // Port 1 has no server, so this run must fail to connect.
        String failed = run("127.0.0.1:1");
        assertTrue(failed, failed.contains("JedisConnectionException"));
        // Only the text from the last "exit=" is compared, so earlier output cannot affect the
        // check.
        assertNotEquals("exit=0", failed.substring(failed.lastIndexOf("exit=")));
        // The successful run must not have printed any exception.
        assertEquals(-1, report.indexOf("Exception"));
    }
}
