package com.belbelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad SDK's servers, on this machine only (127.0.0.1, a free port): it takes the
 * insights events (POST /insights) and the logger's batches (POST /logs) and keeps them in the
 * order they came. Any other path answers 404.
 */
public class BelbelixServer {
    private final HttpServer server;
    private final List<String> insights = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();

    public BelbelixServer() throws IOException {
        this(0);
    }

    /**
     * @param port the port to listen on, 0 for any free one
     */
    public BelbelixServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * @return the address to set as the SDK's endpoint base, "http://127.0.0.1:PORT"
     */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<String> insights() {
        return new ArrayList<>(insights);
    }

    public synchronized List<String> logs() {
        return new ArrayList<>(logs);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        boolean post = "POST".equals(exchange.getRequestMethod());
        synchronized (this) {
            if (post && path.equals("/insights")) {
                insights.add(body);
            } else if (post && path.equals("/logs")) {
                logs.add(body);
            } else {
                respond(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            notifyAll();
        }
        respond(exchange, 200, "{}");
    }

    /**
     * Waits up to the timeout until at least count insights events have come.
     */
    public synchronized List<String> awaitInsights(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (insights.size() < count && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return insights();
    }

    /**
     * Waits up to the timeout until at least count log batches have come.
     */
    public synchronized List<String> awaitLogs(int count, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (logs.size() < count && System.currentTimeMillis() < deadline) {
            wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return logs();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
