package com.alsadex.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the event backend (the V4 API): a small HTTP server on a free loopback port that
 * serves the calls the app makes, on the data that is registered and sent to it. Tests and the
 * start runner create it in-process and point the app's "api_url" preference at getUrl().
 * Errors are answered as {"code", "message"}.
 */
public class BackendStandIn {

    /** Handles one matched route; groups of the path pattern are passed as path. */
    public interface Route {
        void handle(HttpExchange exchange, long eventId, Matcher path, JsonNode body) throws IOException;
    }

    private static class Entry {
        final String method;
        final Pattern pattern;
        final Route route;

        Entry(String method, Pattern pattern, Route route) {
            this.method = method;
            this.pattern = pattern;
            this.route = route;
        }
    }

    protected final ObjectMapper mMapper = new ObjectMapper();
    private final HttpServer mServer;
    private final List<Entry> mRoutes = new ArrayList<>();
    private final Map<Long, Map<String, String>> mPasswords = new HashMap<>();
    private final Map<Long, Map<String, JsonNode>> mProfiles = new HashMap<>();
    /** Access token to login, per event. */
    private final Map<Long, Map<String, String>> mTokens = new HashMap<>();
    private final LeadsRoutes mLeads;

    public BackendStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dispatch(exchange);
            }
        });
        route("POST", "/v4/events/(\\d+)/signin", new Route() {
            @Override
            public void handle(HttpExchange exchange, long eventId, Matcher path, JsonNode body) throws IOException {
                signIn(exchange, eventId, body);
            }
        });
        mLeads = new LeadsRoutes(this);
        mServer.start();
    }

    /** The leads sync part: its stored leads and qualifiers. */
    public LeadsRoutes getLeads() {
        return mLeads;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/v4";
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Makes an event known, with an account: login, password and the profile sign-in returns. */
    public synchronized void addAccount(long eventId, String login, String password, JsonNode profile) {
        events(mPasswords, eventId).put(login, password);
        events(mProfiles, eventId).put(login, profile);
        events(mTokens, eventId);
    }

    /** The login that owns a token of the event, or null. */
    public synchronized String getLogin(long eventId, String token) {
        return token == null ? null : events(mTokens, eventId).get(token);
    }

    public synchronized boolean hasEvent(long eventId) {
        return mPasswords.containsKey(eventId);
    }

    protected final void route(String method, String pathPattern, Route route) {
        mRoutes.add(new Entry(method, Pattern.compile(pathPattern), route));
    }

    protected final void answer(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = mMapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    protected final void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        ObjectNode body = mMapper.createObjectNode();
        body.put("code", code);
        body.put("message", message);
        answer(exchange, status, body);
    }

    private synchronized void signIn(HttpExchange exchange, long eventId, JsonNode body) throws IOException {
        String login = body.path("login").asText();
        String password = events(mPasswords, eventId).get(login);
        if (password == null || !password.equals(body.path("password").asText())) {
            error(exchange, 401, "auth_error", "Wrong login or password");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        events(mTokens, eventId).put(accessToken, login);
        ObjectNode answer = mMapper.createObjectNode();
        answer.put("access_token", accessToken);
        answer.put("refresh_token", UUID.randomUUID().toString());
        answer.set("profile", events(mProfiles, eventId).get(login));
        answer(exchange, 200, answer);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            for (Entry entry : mRoutes) {
                Matcher matcher = entry.pattern.matcher(path);
                if (entry.method.equals(exchange.getRequestMethod()) && matcher.matches()) {
                    long eventId = Long.parseLong(matcher.group(1));
                    if (!hasEvent(eventId)) {
                        error(exchange, 404, "unknown_event", "Unknown event " + eventId);
                        return;
                    }
                    entry.route.handle(exchange, eventId, matcher, readBody(exchange));
                    return;
                }
            }
            error(exchange, 404, "not_found", "No such call: " + path);
        } catch (RuntimeException e) {
            error(exchange, 500, "server_error", String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }

    private JsonNode readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JsonNode body = mMapper.readTree(in);
            return body == null || body.isMissingNode() ? mMapper.createObjectNode() : body;
        }
    }

    private static <V> Map<String, V> events(Map<Long, Map<String, V>> map, long eventId) {
        Map<String, V> values = map.get(eventId);
        if (values == null) {
            values = new HashMap<>();
            map.put(eventId, values);
        }
        return values;
    }
}
