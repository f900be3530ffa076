/*
 * Stand-in for Webhook Relay's hosted REST API, which can't be had here. It serves, on localhost,
 * the endpoints CyleZoAPI calls, keeping buckets and functions in memory, seeded from a JSON file.
 * Requests need the HTTP Basic key and secret it was started with (else 401); an unknown id or
 * path answers 404.
 */
package com.cylezo.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.NoSuchElementException;
import java.util.UUID;

public final class CyleZoServer {

    private final JsonObject state;
    private final String authorization;
    private final HttpServer server;

    public CyleZoServer(int port, String key, String secret, Path seed) throws IOException {
        state = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (key + ":" + secret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A copy of the current buckets and functions. */
    public synchronized JsonObject state() {
        return state.deepCopy();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            reply = "invalid API key or secret";
        } else {
            try {
                reply = route(exchange).toString();
            } catch (NoSuchElementException e) {
                status = 404;
                reply = e.getMessage();
            }
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private JsonElement route(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String[] part = path.split("/");
        JsonObject body = method.equals("GET") ? null : JsonParser.parseReader(new InputStreamReader(
                exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        switch (method + " " + path.replaceAll("/v1/(\\w+)/[^/]+", "/v1/$1/ID")
                .replaceAll("/inputs/[^/]+$", "/inputs/ID")) {
            case "GET /v1/buckets":
            case "GET /v1/functions":
                return state.get(part[2]);
            case "POST /v1/functions":
                body.addProperty("id", UUID.randomUUID().toString());
                state.getAsJsonArray("functions").add(body);
                return body;
            case "PUT /v1/functions/ID": {
                JsonObject function = find(state, "functions", part[3]);
                body.entrySet().forEach(e -> function.add(e.getKey(), e.getValue()));
                return function;
            }
            case "PUT /v1/functions/ID/config": {
                JsonObject function = find(state, "functions", part[3]);
                if (!function.has("config")) {
                    function.add("config", new JsonObject());
                }
                function.getAsJsonObject("config")
                        .add(body.get("key").getAsString(), body.get("value"));
                return function;
            }
            case "PUT /v1/buckets/ID/inputs/ID": {
                JsonObject input = find(find(state, "buckets", part[3]), "inputs", part[5]);
                input.add("functionId", body.get("functionId"));
                return input;
            }
            default:
                throw new NoSuchElementException("no such endpoint: " + method + " " + path);
        }
    }

    private static JsonObject find(JsonObject parent, String list, String id) {
        for (JsonElement item : parent.getAsJsonArray(list)) {
            if (id.equals(item.getAsJsonObject().get("id").getAsString())) {
                return item.getAsJsonObject();
            }
        }
        throw new NoSuchElementException("no such " + list + " id: " + id);
    }

    /** Usage: CyleZoServer PORT KEY SECRET SEED_FILE */
    public static void main(String[] args) throws IOException {
        CyleZoServer server = new CyleZoServer(
                Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
        System.out.println("Relay stand-in listening on http://localhost:" + server.port());
    }
}
