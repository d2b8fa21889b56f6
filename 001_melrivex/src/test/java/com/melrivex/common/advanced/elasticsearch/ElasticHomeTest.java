/*
 * Tests ElasticHome against an Elasticsearch node started inside this JVM. The config lists two
 * datasources, "default" and "second", aimed at the same node, so a document indexed through one
 * client is found through the other. Initialization is covered both from a file path and from a
 * stream. The tests also check the error codes for an unknown datasource, use after cleanup and a
 * missing config file. ElasticHome is cleaned up again before the node closes.
 */
package com.melrivex.common.advanced.elasticsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.advanced.constant.AdvancedExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.util.FileUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Against an embedded Elasticsearch 2.4 node on 127.0.0.1.
 */
public class ElasticHomeTest {

    /**
     * As a class rule, the node's home folder outlasts every test in the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * CONFIG repeats this fixed port for both datasources, so the node and the clients have to
     * agree on it.
     */
    private static final int PORT = 59300;
    private static Node node;

    @BeforeClass
    public static void startNode() throws Exception {
        // With HTTP and multicast discovery off, the node listens only on its transport port on
        // the loopback address. Its cluster name matches the cluster-name in CONFIG, which
        // transport clients check when they connect.
        node = NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder()
                .put("path.home", folder.newFolder().getPath())
                .put("cluster.name", "melrivex-test")
                .put("http.enabled", false)
                .put("network.host", "127.0.0.1")
                .put("transport.tcp.port", PORT)
                .put("discovery.zen.ping.multicast.enabled", false)).node();
        // Waiting for yellow health keeps the first index request from racing the node's startup.
        node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().get();
    }

    @AfterClass
    public static void stopNode() {
        ElasticHome.cleanup();
        node.close();
    }

    private static final String CONFIG = "<es><datasources><datasource><id>default</id><cluster-name>melrivex-test</cluster-name>"
            + "<nodes><node><server>127.0.0.1</server><port>" + PORT + "</port></node></nodes></datasource>"
            + "<datasource><id>second</id><cluster-name>melrivex-test</cluster-name>"
            + "<nodes><node><server>127.0.0.1</server><port>" + PORT + "</port></node></nodes></datasource></datasources></es>";

    @Test
    public void indexGetAndSearchThroughTheClient() throws Exception {
        File file = folder.newFile();
        FileUtil.writeTextFile(file.getPath(), CONFIG);
        ElasticHome.initialize(file.getPath());
        TransportClient client = ElasticHome.getClient();
        // setRefresh(true) makes the document visible to search at once, so the search below finds
        // it without waiting for a refresh.
        client.prepareIndex("books", "book", "1").setSource("{\"title\":\"red river\"}").setRefresh(true).get();
        assertEquals("red river", client.prepareGet("books", "book", "1").get().getSource().get("title"));
        // The search goes through "second" while the index went through the default client, which
        // shows both datasources reach the same index.
        SearchResponse found = ElasticHome.getClient("second").prepareSearch("books")
                .setQuery(QueryBuilders.matchQuery("title", "river")).get();
        assertEquals(1, found.getHits().getTotalHits());
        // After cleanup, isInitialized reports false.
        ElasticHome.cleanup();
        assertTrue(!ElasticHome.isInitialized());
    }

    @Test
    public void fromStreamAndErrorPaths() throws Exception {
        // The stream overload reads the same CONFIG as the file test.
        ElasticHome.initialize(new ByteArrayInputStream(CONFIG.getBytes(StandardCharsets.UTF_8)));
        try {
            ElasticHome.getClient("none");
            fail();
        } catch (SystemException e) {
            assertEquals(AdvancedExceptionCode.ES_DATASOURCE_NOT_EXIST, e.getCode());
        }
        ElasticHome.cleanup();
        // Both error codes are collected first and asserted last. A call that does not throw
        // leaves its slot null, and the matching assertion then fails.
        String[] codes = new String[2];
        try {
            // After cleanup, even the default client is unavailable.
            ElasticHome.getClient();
        } catch (SystemException e) {
            codes[0] = e.getCode();
        }
        try {
            // A config path that does not exist is reported as ES_INIT_FAILED.
            ElasticHome.initialize(new File(folder.getRoot(), "none.xml").getPath());
        } catch (SystemException e) {
            codes[1] = e.getCode();
        }
        assertEquals(AdvancedExceptionCode.ES_HOME_NOT_INITIALIZED, codes[0]);
        assertEquals(AdvancedExceptionCode.ES_INIT_FAILED, codes[1]);
    }
}
