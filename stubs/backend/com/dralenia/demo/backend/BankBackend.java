/*
 * Stand-in for the bank's backend, which can't be had here: a small JDK-only HTTP server doing the real work
 * on its own in-memory data (the customer's account, its payments, its linked eID aims and cookie sessions).
 * Start: java stubs/backend/com/dralenia/demo/backend/BankBackend.java [port]   (8080 by default)
 */
package com.dralenia.demo.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BankBackend {

	/** The customer's account, the source of every payment */
	public static final String ACCOUNT = "123456789";

	private static final String COOKIE = "session";

	private final HttpServer server;
	private final Set<String> sessions = new HashSet<>();
	private final List<String> payments = new ArrayList<>();
	private final List<String> aims = new ArrayList<>();
	private BigDecimal balance = new BigDecimal("1000.00");

	public BankBackend(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
	}

	/** @return the port it listens on */
	public int start() {
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = new BankBackend(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
		System.out.println("Bank backend on http://localhost:" + port + "/");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath().substring(1);
		boolean signedIn = sessions.contains(cookie(exchange));
		if (method.equals("POST") && path.equals("authenticate")) {
			openSession(exchange);
			exchange.getResponseHeaders().add("Redirect", "account");
			reply(exchange, 200, "Signed in");
		} else if (method.equals("GET") && path.equals("account")) {
			reply(exchange, signedIn ? 200 : 401, signedIn ? accountPage() : "Sign in first");
		} else if (method.equals("GET") && path.startsWith("ilink/") && path.length() > "ilink/".length()) {
			aims.add(path.substring("ilink/".length()));
			openSession(exchange);
			reply(exchange, 200, "Linked");
		} else if (method.equals("POST") && path.equals("payment") && !signedIn) {
			reply(exchange, 401, "Sign in first");
		} else if (method.equals("POST") && path.equals("payment")) {
			String refusal = pay(form(exchange));
			reply(exchange, refusal == null ? 200 : 400, refusal == null ? "Paid" : refusal);
		} else {
			reply(exchange, 404, "Not found");
		}
	}

	/** @return null when the payment is made, else the reason it is refused */
	private String pay(Map<String, String> form) {
		String to = form.getOrDefault("toaccountnumber", "");
		if (!ACCOUNT.equals(form.get("fromaccountnumber"))) {
			return "Unknown source account";
		}
		if (!to.matches("[0-9]+") || to.equals(ACCOUNT)) {
			return "Invalid destination account";
		}
		BigDecimal amount;
		try {
			amount = new BigDecimal(form.getOrDefault("amount", ""));
		} catch (NumberFormatException e) {
			return "Invalid amount";
		}
		if (amount.signum() <= 0 || amount.compareTo(balance) > 0) {
			return "Amount must be positive and not above the balance";
		}
		balance = balance.subtract(amount);
		payments.add(amount + " to " + to + " " + form.getOrDefault("comment", ""));
		return null;
	}

	private String accountPage() {
		StringBuilder page = new StringBuilder("<html><body><h1>Account " + ACCOUNT + "</h1>");
		page.append("<p>Balance: ").append(balance).append("</p><h2>Payments</h2><ul>");
		payments.forEach(p -> page.append("<li>").append(escape(p)).append("</li>"));
		page.append("</ul><h2>Linked eID aims</h2><ul>");
		aims.forEach(a -> page.append("<li>").append(escape(a)).append("</li>"));
		return page.append("</ul></body></html>").toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void openSession(HttpExchange exchange) {
		String id = UUID.randomUUID().toString();
		sessions.add(id);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + id + "; Path=/");
	}

	private static String cookie(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue.length == 2 && nameValue[0].equals(COOKIE)) {
					return nameValue[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", status == 200 ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
