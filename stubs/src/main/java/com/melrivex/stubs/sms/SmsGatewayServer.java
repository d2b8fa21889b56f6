/*
 * Stand-in for the SMS operators' HTTP gateways, which can't be had here. It takes the send
 * requests of MontnetsHttpSmsProvider (/MongateCsSpSendSmsNew) and SampleHttpSmsProvider
 * (/send-api-path), checks userId and password against its own, and iMobiCount against the
 * numbers in pszMobis, records each accepted message with an id it assigns, and answers with a
 * text reply: <result><code>0</code><id>N</id></result>, or a negative code and a message.
 *
 * Start: SmsGatewayServer <port> <userId> <password>   (listens on 127.0.0.1)
 */
package com.melrivex.stubs.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class SmsGatewayServer {

	/** A message the gateway accepted. */
	public static class Message {
		public final long id;
		public final String path;
		public final String[] mobiles;
		public final String content;

		Message(long id, String path, String[] mobiles, String content) {
			this.id = id;
			this.path = path;
			this.mobiles = mobiles;
			this.content = content;
		}
	}

	private final HttpServer server;
	private final String userId;
	private final String password;
	private final AtomicLong ids = new AtomicLong();
	private final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());

	public SmsGatewayServer(int port, String userId, String password) throws IOException {
		this.userId = userId;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/MongateCsSpSendSmsNew", this::send);
		server.createContext("/send-api-path", this::send);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SmsGatewayServer gateway = new SmsGatewayServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("SMS gateway listening on 127.0.0.1:" + gateway.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public List<Message> getMessages() {
		synchronized (messages) {
			return new ArrayList<Message>(messages);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void send(HttpExchange exchange) throws IOException {
		String reply;
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String mobiles = query.get("pszMobis");
			String content = query.get("pszMsg");
			if (!userId.equals(query.get("userId")) || !password.equals(query.get("password"))) {
				reply = error(-1, "wrong user or password");
			} else if (mobiles == null || mobiles.isEmpty() || content == null) {
				reply = error(-2, "pszMobis and pszMsg are required");
			} else if (!String.valueOf(mobiles.split(",").length).equals(query.get("iMobiCount"))) {
				reply = error(-3, "iMobiCount does not match pszMobis");
			} else {
				long id = ids.incrementAndGet();
				messages.add(new Message(id, exchange.getRequestURI().getPath(), mobiles.split(","), content));
				reply = "<result><code>0</code><id>" + id + "</id></result>";
			}
		} catch (RuntimeException e) {
			reply = error(-9, String.valueOf(e.getMessage()));
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String error(int code, String message) {
		return "<result><code>" + code + "</code><message>" + message + "</message></result>";
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int index = pair.indexOf('=');
				String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
				map.put(name, index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
			}
		}
		return map;
	}
}
