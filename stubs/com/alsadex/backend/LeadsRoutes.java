package com.alsadex.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;

/**
 * Stand-in for the backend's leads sync (part of BackendStandIn): each account of an event keeps
 * its leads (by badge id) and qualifiers (by unik). GET /v4/events/{id}/leads answers them as the
 * leads JSON; POST stores the sent leads, applies their deletes and stores or deletes the sent
 * qualifiers, then answers the same JSON, where a lead it rejects (one with no badge id) comes
 * back with an "error" object. The account is the one whose token is in the "Authorization:
 * Bearer" header; a missing or unknown token is an auth_error, an event whose leads are off a
 * leads_disabled error.
 */
public class LeadsRoutes {

    private final BackendStandIn mBackend;
    /** Leads by badge id and qualifiers by unik, per "eventId/login". */
    private final Map<String, Map<String, ObjectNode>> mLeads = new LinkedHashMap<>();
    private final Map<String, Map<String, ObjectNode>> mQualifiers = new LinkedHashMap<>();
    private final Set<Long> mDisabled = new HashSet<>();

    LeadsRoutes(BackendStandIn backend) {
        mBackend = backend;
        backend.route("GET", "/v4/events/(\\d+)/leads", new BackendStandIn.Route() {
            @Override
            public void handle(HttpExchange exchange, long eventId, Matcher path, JsonNode body) throws IOException {
                sync(exchange, eventId, null);
            }
        });
        backend.route("POST", "/v4/events/(\\d+)/leads", new BackendStandIn.Route() {
            @Override
            public void handle(HttpExchange exchange, long eventId, Matcher path, JsonNode body) throws IOException {
                sync(exchange, eventId, body);
            }
        });
    }

    /** Turns an event's leads off: its leads calls are answered with leads_disabled. */
    public synchronized void disable(long eventId) {
        mDisabled.add(eventId);
    }

    /** The leads an account holds, by badge id (what the app sent, or what was put there). */
    public synchronized Map<String, ObjectNode> getLeads(long eventId, String login) {
        return store(mLeads, eventId, login);
    }

    /** The qualifiers an account holds, by unik. */
    public synchronized Map<String, ObjectNode> getQualifiers(long eventId, String login) {
        return store(mQualifiers, eventId, login);
    }

    private synchronized void sync(HttpExchange exchange, long eventId, JsonNode body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String login = auth == null ? null : mBackend.getLogin(eventId, auth.replaceFirst("^Bearer ", ""));
        if (login == null) {
            mBackend.error(exchange, 401, "auth_error", "Invalid token");
            return;
        }
        if (mDisabled.contains(eventId)) {
            mBackend.error(exchange, 403, "leads_disabled", "Leads are disabled for event " + eventId);
            return;
        }
        Map<String, ObjectNode> leads = getLeads(eventId, login);
        Map<String, ObjectNode> qualifiers = getQualifiers(eventId, login);
        ArrayNode rejected = mBackend.mMapper.createArrayNode();
        long now = System.currentTimeMillis() / 1000;

        if (body != null) {
            for (JsonNode lead : body.path("leads")) {
                String badge = lead.path("badge_id").asText("");
                if (badge.isEmpty()) {
                    ObjectNode answer = ((ObjectNode) lead).deepCopy();
                    ObjectNode error = answer.putObject("error");
                    error.put("code", "no_badge_id");
                    error.put("devMsge", "badge_id is missing");
                    error.put("usrMsge", "This badge has no id");
                    rejected.add(answer);
                } else if (lead.path("delete").asBoolean(false)) {
                    leads.remove(badge);
                } else {
                    ObjectNode stored = ((ObjectNode) lead).deepCopy();
                    stored.put("lastUpdate", now);
                    leads.put(badge, stored);
                }
            }
            for (JsonNode qualifier : body.path("qualifiers")) {
                String unik = qualifier.path("unik").asText();
                if (qualifier.path("delete").asBoolean(false)) {
                    qualifiers.remove(unik);
                } else {
                    ObjectNode stored = ((ObjectNode) qualifier).deepCopy();
                    if (!stored.hasNonNull("id")) {
                        stored.put("id", UUID.randomUUID().toString());
                    }
                    stored.put("account_id", login);
                    stored.put("lastUpdate", now);
                    qualifiers.put(unik, stored);
                }
            }
        }

        ObjectNode answer = mBackend.mMapper.createObjectNode();
        ArrayNode leadsArray = answer.putArray("leads");
        leadsArray.addAll(leads.values());
        leadsArray.addAll(rejected);
        answer.putArray("qualifiers").addAll(qualifiers.values());
        mBackend.answer(exchange, 200, answer);
    }

    private static Map<String, ObjectNode> store(Map<String, Map<String, ObjectNode>> stores, long eventId, String login) {
        String key = eventId + "/" + login;
        Map<String, ObjectNode> store = stores.get(key);
        if (store == null) {
            store = new LinkedHashMap<>();
            stores.put(key, store);
        }
        return store;
    }
}
