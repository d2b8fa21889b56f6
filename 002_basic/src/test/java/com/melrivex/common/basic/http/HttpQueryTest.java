/*
 * Tests the HTTP client against a server started on a free local port, whose handlers either echo
 * the request or send fixed JSON, XML, binary and 404 replies. The server is created once before
 * all tests and stopped after them, and every test builds its query from the shared base address.
 * The echo handler writes the method and URI, the Authorization and Content-Type headers, and the
 * body on separate lines, so the tests split those lines to see what the client sent.
 */
package com.melrivex.common.basic.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melrivex.common.basic.constant.BasicExceptionCode;
import com.melrivex.common.basic.exception.SystemException;
import com.melrivex.common.basic.http.authorization.AuthorizationParser;
import com.melrivex.common.basic.http.authorization.BasicAuthorization;
import com.melrivex.common.basic.http.mime.InputStreamContent;
import com.melrivex.common.basic.http.mime.MultipartContent;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Against a server in the test that answers with what it received.
 */
public class HttpQueryTest {

    /**
     * Shared by all tests; start sets both fields, so it must run before any test reads them.
     */
    private static HttpServer server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port, and the real port is read back into base
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String text = exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + "\nauth=" + exchange.getRequestHeaders().getFirst("Authorization")
                    + "\ntype=" + exchange.getRequestHeaders().getFirst("Content-Type")
                    + "\n" + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            reply(exchange, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        });
        // The body has an unquoted key and a single-quoted value, so the client's JSON parsing
        // must accept that looser form for the test to pass.
        server.createContext("/json", exchange -> reply(exchange, 200, "application/json", "{\"a\": 1, b: 'x'}".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/xml", exchange -> reply(exchange, 200, "text/xml", "<r><v>7</v></r>".getBytes(StandardCharsets.UTF_8)));
        // The path ends in a file name, which the test expects the client to report as the
        // response file name.
        server.createContext("/file.bin", exchange -> reply(exchange, 200, "application/octet-stream", new byte[] {1, 2, 3}));
        // Answers 404 with a body, so the test can show that an error status is returned, not
        // thrown.
        server.createContext("/missing", exchange -> reply(exchange, 404, "text/plain", "no".getBytes(StandardCharsets.UTF_8)));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 only at the end of the stream, and a read may fill only part of the
        // buffer, so just n bytes are copied each time.
        for (int n; (n = in.read(buffer)) != -1;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws java.io.IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact body length must be sent ahead of the body, because sendResponseHeaders has to
        // be called before the body stream is written.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream ends the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Test
    public void getWithParametersAndAuthorization() {
        HttpQuery query = new HttpQuery(base + "/echo");
        query.setParameter("q", "a b&c");
        // An array value becomes one pair per element, giving n=1&n=2.
        query.setParameter("n", new Object[] {1, 2});
        query.setAuthorization(new BasicAuthorization("user", "pa:ss"));
        query.get();
        assertEquals(200, query.getStatus());
        String[] lines = query.getResponseText().split("\n");
        assertTrue(lines[0], lines[0].startsWith("GET /echo?"));
        // The space becomes + and the ampersand becomes %26, so the value cannot split into
        // another parameter.
        assertTrue(lines[0], lines[0].contains("q=a+b%26c") && lines[0].contains("n=1&n=2"));
        assertEquals("auth=Basic dXNlcjpwYTpzcw==", lines[1]);
        // The header is parsed back from the echoed value, with substring(5) dropping the auth=
        // prefix. The user name and password must come back whole, even with a colon in the
        // password.
        BasicAuthorization parsed = (BasicAuthorization) AuthorizationParser.parse("Authorization: " + lines[1].substring(5));
        assertEquals("user", parsed.getUserName());
        assertEquals("pa:ss", parsed.getPassword());
        // A scheme other than Basic gives null from the parser.
        assertNull(AuthorizationParser.parse("Authorization: Digest x"));
    }

    @Test
    public void postFormJsonAndMultipart() {
        HttpQuery query = new HttpQuery(base + "/echo");
        query.setHeader("Content-Type", "application/json");
        query.post("{\"k\":\"中\"}");
        // The echo decodes the body as UTF-8, so the Chinese character survives only if the client
        // sent the text as UTF-8 under the set header.
        assertTrue(query.getResponseText(), query.getResponseText().endsWith("\n{\"k\":\"中\"}"));

        HttpQuery multipart = new HttpQuery(base + "/echo");
        MultipartContent parts = new MultipartContent();
        parts.put("field", "value");
        multipart.post(parts);
        // The field's name and its value must both appear in the echoed form-data part.
        assertTrue(multipart.getResponseText(), multipart.getResponseText().contains("name=\"field\"\n\nvalue"));

        HttpQuery upload = new HttpQuery(base + "/echo");
        // A stream upload must be sent as a multipart file part named file, carrying the given
        // file name, under a multipart/form-data content type.
        upload.post(new InputStreamContent(new ByteArrayInputStream("file body".getBytes(StandardCharsets.UTF_8)), "up.txt"));
        String text = upload.getResponseText();
        assertTrue(text, text.contains("name=\"file\"; filename=\"up.txt\"") && text.contains("file body"));
        assertTrue(text, text.contains("type=multipart/form-data"));
    }

    @Test
    public void responsesByContentType() {
        HttpQuery json = new HttpQuery(base + "/json");
        json.get();
        assertEquals(1, json.getResponseJson().getInt("a"));
        assertEquals("x", json.getResponseJson().getString("b"));

        HttpQuery xml = new HttpQuery(base + "/xml");
        xml.get();
        // The XML reply is parsed into a document, and the text of the root's child v is read.
        assertEquals("7", xml.getResponseXml().getRootElement().elementText("v"));

        HttpQuery bin = new HttpQuery(base + "/file.bin?x=1");
        bin.get();
        assertArrayEquals(new byte[] {1, 2, 3}, bin.getResponseBytes());
        // The file name comes from the URL path, without the query string.
        assertEquals("file.bin", bin.getResponseFileName());
    }

    @Test
    public void errorStatusAndUnreachableHost() {
        HttpQuery missing = new HttpQuery(base + "/missing");
        missing.get();
        assertEquals(404, missing.getStatus());
        // The test counts on port 1 being closed, so the failed connection must surface as a
        // SystemException with the IO code.
        HttpQuery down = new HttpQuery("http://127.0.0.1:1/");
        try {
            down.get();
            fail();
        } catch (SystemException e) {
            assertEquals(BasicExceptionCode.IO, e.getCode());
        }
    }

    @Test
    public void uriBuilderEncodesWithTheGivenCharset() {
        // The value is encoded as GBK bytes, one %-escape for each of its two bytes, not as UTF-8,
        // and it is appended to the existing parameter with &.
        assertEquals("http://h/p?a=1&k=%D6%D0", new UriBuilder("http://h/p?a=1", "GBK").addParameter("k", "中").toString());
    }
}
