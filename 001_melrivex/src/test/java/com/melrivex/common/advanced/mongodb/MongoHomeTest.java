/*
 * Tests MongoHome against an in-memory server that speaks the MongoDB wire protocol inside this
 * JVM. The server binds to a free port in each test and is shut down after it, together with
 * MongoHome. config writes a datasources XML to a temp file, and datasource builds one entry. The
 * tests cover two datasources on separate databases, an unknown id, use before initialization,
 * password decryption ahead of authentication, and an unreachable port.
 */
package com.melrivex.common.advanced.mongodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.constant.AdvancedKey;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.AesUtil;
import com.melrivex.common.basic.util.Base64Util;
import com.melrivex.common.basic.util.FileUtil;
import com.mongodb.MongoSecurityException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against an in-process MongoDB wire-protocol server.
 */
public class MongoHomeTest {

    /**
     * A per-test folder holds each config file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test object for every method, so each test gets its own empty server.
     */
    private final MongoServer server = new MongoServer(new MemoryBackend());

    /**
     * MongoHome is cleaned up before the server it connects to stops.
     */
    @After
    public void stop() {
        MongoHome.cleanup();
        server.shutdownNow();
    }

    private String config(String datasources) throws Exception {
        File file = folder.newFile();
        FileUtil.writeTextFile(file.getPath(), "<mongodb><datasources>" + datasources + "</datasources></mongodb>");
        return file.getPath();
    }

    /**
     * extra goes into the datasource element verbatim, which is how the tests add user and
     * password settings.
     */
    private static String datasource(String id, int port, String database, String extra) {
        return "<datasource><id>" + id + "</id><server>127.0.0.1</server><port>" + port + "</port><database>" + database
                + "</database>" + extra + "</datasource>";
    }

    @Test
    public void twoDataSourcesInsertAndFind() throws Exception {
        // bind without arguments takes a free port, which getPort returns.
        int port = server.bind().getPort();
        // Both datasources use the same server but different databases, "one" and "two".
        // getDatabase() with no id uses "default".
        MongoHome.initialize(config(datasource("default", port, "one", "") + datasource("two", port, "two", "")));
        MongoCollection<Document> items = MongoHome.getDatabase().getCollection("items");
        for (int i = 1; i <= 4; i++) {
            // group is i % 2, which gives 1, 0, 1, 0 for n = 1..4. Group 0 therefore holds 2 and
            // 4, and the descending sort yields [4, 2].
            items.insertOne(new Document("n", i).append("group", i % 2));
        }
        List<Integer> found = new ArrayList<>();
        for (Document d : items.find(Filters.eq("group", 0)).sort(Sorts.descending("n"))) {
            found.add(d.getInteger("n"));
        }
        assertEquals(java.util.Arrays.asList(4, 2), found);
        // Database "two" saw none of the inserts made through "default".
        assertEquals(0, MongoHome.getDatabase("two").getCollection("items").countDocuments());
        try {
            // An id absent from the config gives MONGODB_DATASOURCE_NOT_EXIST.
            MongoHome.getDatabase("three");
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.MONGODB_DATASOURCE_NOT_EXIST, e.getCode());
        }
    }

    @Test
    public void notInitializedAndPasswordDecryptedBeforeUse() throws Exception {
        try {
            MongoHome.getDatabase();
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.MONGODB_HOME_NOT_INITIALIZED, e.getCode());
        }
        int port = server.bind().getPort();
        // The password is AES-encrypted with the datasource-password key and then Base64-encoded.
        String encrypted = Base64Util.encode(AesUtil.encrypt(AdvancedKey.DATASOURCE_PASSWORD_ENCRYPTION, "secret"));
        try {
            // the password is decrypted before use: text that isn't its encrypted form fails there
            MongoHome.initialize(config(datasource("default", port, "one",
                    "<user>u</user><password>not-encrypted</password><encrypt-password>true</encrypt-password>")));
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.MONGODB_INIT_FAILED, e.getCode());
            assertEquals(IllegalArgumentException.class, e.getCause().getClass());
        }
        try {
            // decrypted, the password goes on to authentication, which this server doesn't offer
            MongoHome.initialize(config(datasource("default", port, "one",
                    "<user>u</user><password>" + encrypted + "</password><encrypt-password>true</encrypt-password>")));
            fail();
        } catch (SystemException e) {
            // Only the class of the cause is checked here, not the code.
            assertEquals(MongoSecurityException.class, e.getCause().getClass());
        }
    }

    @Test
    public void unreachableServerFailsInitialization() throws Exception {
        try {
            // Nothing listens on port 1. The test expects initialization itself to reach the
            // server and fail with MONGODB_INIT_FAILED.
            MongoHome.initialize(config(datasource("default", 1, "one", "")));
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.MONGODB_INIT_FAILED, e.getCode());
        }
    }
}
