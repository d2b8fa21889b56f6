/*
 * Runs four SMS provider classes through SmsHome.initialize and sendMessage. Two of them write
 * into database tables made from a SQL template, and two post to a local SmsGatewayServer and are
 * checked against the messages it recorded. start() opens the gateway, registers the PostgreSQL
 * URL under data-source id "sms" and creates both tables; stop() shuts the gateway. Each provider
 * is configured from a properties file written into the class's temporary folder, and
 * initializeErrors checks the codes for a missing file, an unknown class and incomplete settings.
 */
package com.melrivex.third.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.advanced.db.ConnectionHome;
import com.melrivex.common.advanced.db.Executor;
import com.melrivex.common.advanced.db.dataset.Record;
import com.melrivex.common.advanced.db.provider.SimpleConnectionProvider;
import com.melrivex.common.advanced.sms.OutMessage;
import com.melrivex.common.advanced.sms.OutResult;
import com.melrivex.common.advanced.sms.SmsHome;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;
import com.melrivex.common.basic.util.StringUtil;
import com.melrivex.stubs.sms.SmsGatewayServer;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The four providers through SmsHome: the DB ones into the gateway table on PostgreSQL, the HTTP
 * ones to the gateway stand-in.
 */
public class SmsProvidersTest {

    /**
     * A class rule, so the folder lasts for the whole class and the files written by properties()
     * stay readable across tests.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static SmsGatewayServer gateway;

    @BeforeClass
    public static void start() throws Exception {
        // The port is not fixed here; the URLs below read it back with getPort().
        gateway = new SmsGatewayServer(0, "user", "secret");
        SimpleConnectionProvider provider = new SimpleConnectionProvider();
        provider.addDataSource("sms", "org.postgresql.Driver", System.getProperty("test.pg.url"), "postgres", "");
        ConnectionHome.initialize(provider);
        String schema;
        try (InputStream in = SmsHome.class.getResourceAsStream("/com/melrivex/third/sms/gateway-table.sql")) {
            schema = FileUtil.readTextFile(in);
        }
        // Both table names end in 7, matching interface.code=7 in sendToTable. Each table is
        // dropped first, then created by filling the template's "table" key.
        for (String table : new String[] {"api_mt_7", "prefix_7"}) {
            Executor.getInstance("sms").execute("drop table if exists " + table);
            Executor.getInstance("sms").execute(StringUtil.formatByKey(schema, Collections.singletonMap("table", table)));
        }
    }

    @AfterClass
    public static void stop() {
        gateway.stop();
    }

    /**
     * SmsHome.initialize takes a path, so the settings text is written to a fresh temporary file
     * and that file's path is returned.
     */
    private static String properties(String text) throws Exception {
        File file = folder.newFile();
        FileUtil.writeTextFile(file.getPath(), text);
        return file.getPath();
    }

    /**
     * The mobile field can hold several numbers separated by commas, as the second message in each
     * send test does.
     */
    private static OutMessage message(long id, String mobiles, String content) {
        OutMessage message = new OutMessage();
        message.setMessageId(id);
        message.setSourceId(9);
        message.setMobile(mobiles);
        message.setContent(content);
        message.setSendTime(new Date(1700000000000L));
        message.setFormat(8);
        message.setType(1);
        return message;
    }

    /**
     * Two messages give two rows, ordered by sm_id. The second row keeps the comma-separated
     * numbers as one value, which shows a multi-recipient message is stored as one row.
     */
    private static void sendToTable(String providerClass, String table) throws Exception {
        SmsHome.initialize(providerClass, properties("interface.code=7\ndatasource.id=sms\n"));
        assertEquals(1, SmsHome.getProvider().sendMessage(message(1, "13800000001", "你好 one")).getStatus());
        assertEquals(1, SmsHome.getProvider().sendMessage(message(2, "13800000002,13800000003", "two")).getStatus());
        List<Record> rows = Executor.getInstance("sms").getRecordList("select * from " + table + " order by sm_id");
        assertEquals(2, rows.size());
        assertEquals("13800000002,13800000003", rows.get(1).get("mobiles"));
        assertEquals(Boolean.FALSE, rows.get(0).get("is_wap"));
        assertEquals("", rows.get(0).get("url"));
        // the content is the text's GBK bytes, a character a byte
        assertArrayEquals("你好 one".getBytes("GBK"), ((String) rows.get(0).get("content")).getBytes("ISO-8859-1"));
    }

    /**
     * Messages are counted first because the gateway is shared by both HTTP tests; indexes from
     * before keep the earlier test's messages out of the checks. The first message must arrive
     * with its original text on the provider's own path, and the second with two recipients.
     */
    private static void sendToGateway(String providerClass, String path) throws Exception {
        int before = gateway.getMessages().size();
        SmsHome.initialize(providerClass, properties("url=http://127.0.0.1:" + gateway.getPort() + "/\nuserId=user\npassword=secret\n"));
        OutResult first = SmsHome.getProvider().sendMessage(message(1, "13800000001", "你好 one"));
        OutResult second = SmsHome.getProvider().sendMessage(message(2, "13800000002,13800000003", "two"));
        assertEquals(1, first.getStatus());
        assertTrue(second.getResponse(), second.getResponse().startsWith("<result><code>0</code><id>"));
        List<SmsGatewayServer.Message> messages = gateway.getMessages();
        assertEquals(before + 2, messages.size());
        assertEquals("你好 one", messages.get(before).content);
        assertEquals(path, messages.get(before).path);
        assertEquals(2, messages.get(before + 1).mobiles.length);

        // Re-initialized with a wrong password and no trailing slash on the URL; the gateway's
        // reply must then begin with code -1 instead of the 0 seen above.
        SmsHome.initialize(providerClass, properties("url=http://127.0.0.1:" + gateway.getPort() + "\nuserId=user\npassword=wrong\n"));
        assertTrue(SmsHome.getProvider().sendMessage(message(3, "1", "x")).getResponse().startsWith("<result><code>-1</code>"));
    }

    @Test
    public void jassonDbProvider() throws Exception {
        sendToTable("com.melrivex.third.sms.jasson.JassonDbSmsProvider", "api_mt_7");
    }

    @Test
    public void sampleDbProvider() throws Exception {
        sendToTable("com.melrivex.third.sms.sample.SampleDbSmsProvider", "prefix_7");
    }

    @Test
    public void montnetsHttpProvider() throws Exception {
        sendToGateway("com.melrivex.third.sms.montnets.MontnetsHttpSmsProvider", "/MongateCsSpSendSmsNew");
    }

    @Test
    public void sampleHttpProvider() throws Exception {
        sendToGateway("com.melrivex.third.sms.sample.SampleHttpSmsProvider", "/send-api-path");
    }

    @Test
    public void initializeErrors() throws Exception {
        // Each row holds a provider class, a settings path and the expected code: a file that is
        // never created, an unknown class, and a file holding only userId.
        String[][] cases = {
                {"com.melrivex.third.sms.sample.SampleHttpSmsProvider", new File(folder.getRoot(), "none").getPath(), AdvancedExceptionCode.SMS_CONFIG_FILE_NOT_EXIST},
                {"no.such.Provider", properties(""), AdvancedExceptionCode.SMS_PROVIDER_INVALID},
                {"com.melrivex.third.sms.sample.SampleHttpSmsProvider", properties("userId=x\n"), AdvancedExceptionCode.SMS_INIT_FAILED}};
        for (String[] c : cases) {
            try {
                SmsHome.initialize(c[0], c[1]);
                // Reached only if initialize did not throw; the message names the provider class
                // of the failing case.
                fail(c[0]);
            } catch (SystemException e) {
                assertEquals(c[2], e.getCode());
            }
        }
    }
}
