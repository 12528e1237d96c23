/*
 * Stand-in for the ad server, which can't be had here: a small HTTP server on 127.0.0.1 that
 * answers AdLoader's POST from inventory.json beside this file, serves image.png for every image
 * url, answers any other GET with a short text, and counts the requests it gets per path.
 */
package com.lantemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    private final HttpServer server;
    private final JSONObject inventory;
    private final byte[] image;
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();

    /**
     * Starts the server on a free port of 127.0.0.1.
     */
    public AdServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // Urls in the inventory name the server itself.
        inventory = new JSONObject(new String(read("inventory.json"), "UTF-8").replace("{server}", getUrl()));
        image = read("image.png");
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * The address AdLoader posts its requests to.
     */
    public String getAdUrl() {
        return getUrl() + "/ads";
    }

    /**
     * How many requests of any method the path has had.
     */
    public int getCount(String path) {
        AtomicInteger count = counts.get(path);
        return count == null ? 0 : count.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        counts.computeIfAbsent(path, key -> new AtomicInteger()).incrementAndGet();
        if (exchange.getRequestMethod().equals("POST")) {
            try {
                answerAdRequest(exchange, new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        } else if (path.endsWith(".png")) {
            send(exchange, 200, "image/png", image);
        } else {
            send(exchange, 200, "text/plain", ("Served " + path).getBytes("UTF-8"));
        }
    }

    /**
     * Up to placement.slots ads of the requested placement; an unknown placement is not filled,
     * and a body that isn't JSON gets status 400.
     */
    private void answerAdRequest(HttpExchange exchange, String body) throws IOException, JSONException {
        JSONObject answer = new JSONObject();
        JSONObject placement;
        try {
            placement = new JSONObject(body).getJSONObject("placement");
        } catch (JSONException e) {
            answer.put("message", "Request is not valid: " + e.getMessage()).put("code", 400);
            send(exchange, 400, "application/json", answer.toString().getBytes("UTF-8"));
            return;
        }
        String name = placement.optString("name");
        JSONArray stock = inventory.getJSONObject("placements").optJSONArray(name);
        if (stock == null) {
            answer.put("isFilled", false).put("message", "No ads for placement " + name);
        } else {
            JSONArray ads = new JSONArray();
            for (int i = 0; i < stock.length() && i < placement.optInt("slots"); i++) {
                ads.put(stock.get(i));
            }
            answer.put("isFilled", true)
                    .put("requestId", UUID.randomUUID().toString())
                    .put("placement", new JSONObject().put("name", name))
                    .put("dynamicConfiguration", inventory.getJSONObject("dynamicConfiguration"))
                    .put("ads", ads);
        }
        send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(String name) throws IOException {
        try (InputStream in = AdServer.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }
}
