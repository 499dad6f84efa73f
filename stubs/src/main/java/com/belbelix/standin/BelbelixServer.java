package com.belbelix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad SDK's servers, on this machine only (127.0.0.1, a free port): it takes the
 * insights events (POST /insights) and the logger's batches (POST /logs) and keeps them in the
 * order they came; it answers ad requests (POST /handshake) from its inventory and serves the
 * ads' images (GET /assets/NAME). Any other path answers 404.
 * <p>
 * An ad request names the ad unit, the ad type and the mediation networks the SDK offers; the
 * answer lists, in inventory order, the unit's ads of that type that are the server's own
 * creatives (network "direct") or come from an offered network.
 */
public class BelbelixServer {
    private final HttpServer server;
    private final List<String> insights = new ArrayList<>();
    private final List<String> logs = new ArrayList<>();
    private final List<String> handshakes = new ArrayList<>();
    private final Map<String, List<JSONObject>> inventory = new HashMap<>();
    private final Map<String, byte[]> assets = new HashMap<>();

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

    public synchronized List<String> handshakes() {
        return new ArrayList<>(handshakes);
    }

    /**
     * Adds an ad to the inventory of an ad unit, for an ad type (BANNER, NATIVE).
     */
    public synchronized void addAd(String adUnitId, String adType, JSONObject ad) {
        inventory.computeIfAbsent(adType + ":" + adUnitId, key -> new ArrayList<>()).add(ad);
    }

    /**
     * Serves an image at url() + "/assets/" + name.
     */
    public synchronized void addAsset(String name, byte[] image) {
        assets.put(name, image);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        boolean post = "POST".equals(exchange.getRequestMethod());
        synchronized (this) {
            if (post && path.equals("/handshake")) {
                handshakes.add(body);
                String answer;
                try {
                    answer = answer(new JSONObject(body)).toString();
                } catch (JSONException e) {
                    respond(exchange, 400, "{\"error\":\"bad request\"}");
                    return;
                }
                notifyAll();
                respond(exchange, 200, answer);
                return;
            } else if (!post && path.startsWith("/assets/") && assets.containsKey(path.substring(8))) {
                byte[] image = assets.get(path.substring(8));
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, image.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(image);
                }
                return;
            } else if (post && path.equals("/insights")) {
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

    private JSONObject answer(JSONObject request) throws JSONException {
        JSONArray offered = request.getJSONArray("adapters");
        List<String> networks = new ArrayList<>();
        for (int i = 0; i < offered.length(); i++) {
            networks.add(offered.getString(i));
        }
        JSONArray ads = new JSONArray();
        String key = request.getString("adType") + ":" + request.getString("adUnitId");
        for (JSONObject ad : inventory.getOrDefault(key, new ArrayList<>())) {
            String network = ad.getString("network");
            if (network.equals("direct") || networks.contains(network)) {
                ads.put(ad);
            }
        }
        return new JSONObject().put("ads", ads);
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
