/*
 * Loads data source settings from XML files with DataSourceConfigManager and
 * DataSourceConfigManager_New, saves them, and loads them again, comparing the results with
 * assertSameConfig. The tests check defaults, ${...} substitution from the context map, the order
 * in which configured filters run, and three password and file encryption layouts. They also check
 * the error codes for a missing or non-XML file, and that a key file which fails to load fails the
 * same way twice.
 */
package com.melrivex.common.advanced.db.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.db.util.DataSourceXwordUtil;
import com.melrivex.common.advanced.transaction.annotation.Isolation;
import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataSourceConfigTest {

    /**
     * A method-level rule, so each test gets its own folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records the order filters run in; appends its mark to the first item's user on load. */
    public static class MarkFilter implements DataSourceConfigFilter {
        /**
         * Static and inherited by SecondFilter, so both filters append to one synchronized list
         * and their relative order can be checked; each entry is the action and the running
         * class's simple name.
         */
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void onLoad(DataSourceConfig config, Map<String, String> context) {
            calls.add("load " + getClass().getSimpleName());
        }

        public void onSave(DataSourceConfig config, Map<String, String> context) {
            calls.add("save " + getClass().getSimpleName());
        }
    }

    public static class SecondFilter extends MarkFilter {
    }

    /**
     * Item a leaves out the pool, isolation, read-only and translate settings and puts ${host} in
     * its URL, while b sets them all. The second filter name is padded with spaces, which loading
     * is expected to trim.
     */
    private static final String XML = "<root><datasources>"
            + "<datasource><id>a</id><driver-class>org.postgresql.Driver</driver-class>"
            + "<url>jdbc:postgresql://${host}/a</url><user>u</user><password>pass-one</password></datasource>"
            + "<datasource><id>b</id><driver-class>org.mariadb.jdbc.Driver</driver-class><url>jdbc:mariadb://h/b</url>"
            + "<user>v</user><password>pass-two</password><min-pool-size>7</min-pool-size><readonly>true</readonly>"
            + "<translate-sql>false</translate-sql><default-isolation-level>SERIALIZABLE</default-isolation-level></datasource>"
            + "</datasources><filters><filter>" + MarkFilter.class.getName() + "</filter><filter> " + SecondFilter.class.getName()
            + " </filter></filters></root>";

    private String write(String text) throws Exception {
        File file = folder.newFile();
        FileUtil.writeTextFile(file.getPath(), text);
        return file.getPath();
    }

    private static void assertSameConfig(DataSourceConfig expected, DataSourceConfig actual) {
        assertEquals(expected.getItems().size(), actual.getItems().size());
        for (DataSourceItem e : expected.getItems()) {
            DataSourceItem a = actual.getItem(e.getId());
            // Saved passwords may be encrypted, so the loaded item's password element is replaced
            // with the expected display password before the XML is compared; the next lines
            // compare the plain password and the resolved URL.
            assertEquals(e.toElement().asXML(), a.toElement().asXML().replaceAll("<password>[^<]*</password>", "<password>" + e.getDisplayPassword() + "</password>"));
            assertEquals(e.getPassword(), a.getPassword());
            assertEquals(e.getUrl(), a.getUrl());
        }
        assertEquals(expected.getFilters(), actual.getFilters());
    }

    @Test
    public void plainLoadFillsDefaultsAndContextAndSavesBack() throws Exception {
        MarkFilter.calls.clear();
        DataSourceConfig config = DataSourceConfigManager.load(write(XML), Collections.singletonMap("host", "db1"));
        DataSourceItem a = config.getItem("a");
        // ${host} is replaced from the context map in the URL, while the display URL keeps the
        // placeholder.
        assertEquals("jdbc:postgresql://db1/a", a.getUrl());
        assertEquals("jdbc:postgresql://${host}/a", a.getDisplayUrl());
        // Defaults for an item that sets none: min pool 3, max 100, READ_UNCOMMITTED, writable,
        // SQL translation on.
        assertEquals(3, a.getMinPoolSize());
        assertEquals(100, a.getMaxPoolSize());
        assertEquals(Isolation.READ_UNCOMMITTED, a.getDefaultIsolationLevel());
        assertFalse(a.isReadOnly());
        assertTrue(a.isTranslateSql());
        DataSourceItem b = config.getItem("b");
        assertEquals(7, b.getMinPoolSize());
        assertEquals(Isolation.SERIALIZABLE, b.getDefaultIsolationLevel());
        assertTrue(b.isReadOnly());
        assertFalse(b.isTranslateSql());

        a.setEncryptPassword(true);
        String saved = folder.newFile().getPath();
        DataSourceConfigManager.save(config, saved, Collections.singletonMap("host", "db1"));
        assertTrue(config.getItem("a").isEncryptPassword());
        // With encryption on for a, the saved text must not hold its plain password, yet reloading
        // gives the same password back.
        assertFalse(FileUtil.readTextFile(saved).contains("pass-one"));
        assertSameConfig(config, DataSourceConfigManager.load(saved, Collections.singletonMap("host", "db1")));
        // Filters run in list order on load and in reverse on save: two loads, the two saves
        // reversed, then the reload's two loads.
        assertEquals(Arrays.asList("load MarkFilter", "load SecondFilter", "save SecondFilter", "save MarkFilter",
                "load MarkFilter", "load SecondFilter"), MarkFilter.calls);
    }

    @Test
    public void everySecurityLayoutRoundTrips() throws Exception {
        // Layout 0 encrypts passwords only, 1 also encrypts the text, and 2 also encrypts the
        // file.
        for (int layout = 0; layout < 3; layout++) {
            DataSourceConfig config = DataSourceConfigManager_New.load(write(XML), Collections.singletonMap("host", "db1"));
            config.getItem("b").setEncryptPassword(true);
            SecurityOptions options = config.getSecurityOptions();
            options.setEncryptPassword(true);
            options.setEncryptText(layout >= 1);
            options.setEncryptFile(layout == 2);
            String first = folder.newFile().getPath(), second = folder.newFile().getPath();
            // Two saves of the same config must give different bytes, so the output is not a fixed
            // function of the input.
            DataSourceConfigManager_New.save(config, first, null);
            DataSourceConfigManager_New.save(config, second, null);
            byte[] bytes = Files.readAllBytes(new File(first).toPath());
            assertFalse(Arrays.equals(bytes, Files.readAllBytes(new File(second).toPath())));
            // Only an encrypted file starts with byte 1.
            assertEquals(layout == 2, bytes[0] == 1);
            // ISO-8859-1 maps each byte to one char, so contains works on the raw bytes of an
            // encrypted file.
            String text = new String(bytes, "ISO-8859-1");
            assertFalse(text.contains("pass-one") || text.contains("pass-two"));
            // The driver class is readable only in layout 0, where the text is left plain.
            assertEquals(layout == 0, text.contains("org.postgresql.Driver"));
            DataSourceConfig loaded = DataSourceConfigManager_New.load(first, Collections.singletonMap("host", "db1"));
            assertSameConfig(config, loaded);
            assertEquals(layout == 2, loaded.getSecurityOptions().isEncryptFile());
            assertEquals(layout >= 1, loaded.getSecurityOptions().isEncryptText());
        }
    }

    @Test
    public void missingFileAndNonXmlFail() throws Exception {
        try {
            DataSourceConfigManager.load(new File(folder.getRoot(), "none.xml").getPath(), null);
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.FILE_NOT_FOUND, e.getCode());
        }
        try {
            DataSourceConfigManager.load(write("not xml"), null);
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.XML_INVALID_TEXT, e.getCode());
        }
    }

    @Test
    public void passwordKeysThatFailToLoadAreReadAgain() throws Exception {
        File config = folder.newFolder();
        // Writes a UTF-32 key file under .quicksilver in a fresh folder and points the
        // qs.directory.config system property at that folder.
        new File(config, ".quicksilver").mkdirs();
        FileUtil.writeBinaryFile(new File(config, ".quicksilver/.d"), "{\"dbKey\": [\"AAAA\"]}".getBytes("UTF-32"));
        System.setProperty("qs.directory.config", config.getPath());
        // the second call fails as the first does, not on a key left empty by it
        RuntimeException[] errors = new RuntimeException[2];
        // Both encrypt calls must throw; their exception classes are compared after the loop.
        for (int i = 0; i < 2; i++) {
            try {
                DataSourceXwordUtil.encrypt("secret");
                fail();
            } catch (RuntimeException e) {
                errors[i] = e;
            }
        }
        assertEquals(errors[0].getClass(), errors[1].getClass());
    }
}
