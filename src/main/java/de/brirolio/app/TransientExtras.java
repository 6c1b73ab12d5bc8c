/*
 * Fetches item extras and actor details for requests registered beforehand, keeping each
 * cancellable until its fetch ends. prepare registers an id, fetch serves it through the native
 * router when that yields a body and otherwise over HTTP, and cancel or close abort it. Token,
 * profile and household generation are checked before and after the network steps, so a result
 * spanning a profile or household change is discarded.
 */
package de.brirolio.app;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class TransientExtras {
    private final BrirolioApp app;

    private final ConcurrentHashMap<String, Request> pending = new ConcurrentHashMap<>();

    /**
     * Cancellation state for one fetch; cancel sets the flag and disconnects whatever connection
     * is current.
     */
    private static final class Request implements E2eeCancellation.Observer {
        volatile boolean cancelled;

        volatile HttpURLConnection connection;

        void cancel() {
            cancelled = true;
            HttpURLConnection active = connection;
            if (active != null) active.disconnect();
        }

        @Override
        public void check() throws IOException {
            if (cancelled) throw new IOException("Der Abruf wurde beendet.");
        }

        @Override
        public void opened(HttpURLConnection value) throws IOException {
            connection = value;
            check();
        }

        @Override
        public void closed(HttpURLConnection value) {
            if (connection == value) connection = null;
        }
    }

    TransientExtras(BrirolioApp app) { this.app = app; }

    static boolean accepts(String path) {
        // Accepts only these two query shapes, with item ids of 1 to 80 letters, digits,
        // underscores or hyphens and a cast index from 0 to 15.
        return path.matches("/api/central/library/extras\\?item_id=[A-Za-z0-9_-]{1,80}") ||
                path.matches("/api/central/library/actor\\?item_id=[A-Za-z0-9_-]{1,80}" +
                        "&cast_index=(?:[0-9]|1[0-5])");
    }

    synchronized void prepare(JSONObject message) {
        if (!accepts(message.optString("path")) ||
                !message.optString("method", "GET").equals("GET")) return;
        String id = message.optString("id");
        // At most four requests are pending; further ids and ids already present are ignored, and
        // the lock keeps the size check and insert together among prepare calls.
        if (id.matches("[A-Za-z0-9_-]{1,64}") && pending.size() < 4) {
            pending.putIfAbsent(id, new Request());
        }
    }

    void cancel(String id) {
        Request request = pending.remove(id);
        if (request != null) request.cancel();
    }

    void close() {
        for (String id : pending.keySet()) cancel(id);
    }

    /**
     * Fails unless the household is not changing, the generation is unchanged, and the token is
     * both the active token and the one recorded for the still-active profile; offline sessions
     * fail after that check.
     */
    private void active(String token, String profileId, long generation) throws IOException {
        if (app.householdChanging || generation != app.householdGeneration || token.isEmpty() ||
                !token.equals(app.activeToken) || profileId.isEmpty() ||
                !profileId.equals(app.activeProfile) ||
                !token.equals(app.authenticatedProfiles.get(profileId))) {
            throw new IOException("Bitte dein Profil erneut anmelden.");
        }
        if (app.offlineSession) {
            throw new IOException("Diese Zusatzangaben sind nur mit Internetverbindung verfügbar.");
        }
    }

    JSONObject fetch(JSONObject message) throws Exception {
        String id = message.optString("id");
        String path = message.optString("path");
        String token = message.optString("token");
        Request request = pending.get(id);
        if (request == null || request.cancelled || !accepts(path) ||
                !message.optString("method", "GET").equals("GET")) {
            throw new IOException("Der Abruf wurde beendet.");
        }
        String profileId = app.activeProfile;
        // Profile and generation are captured once here so later checks detect a switch that
        // happened during the request.
        long generation = app.householdGeneration;
        try {
            active(token, profileId, generation);
            if (app.api.nativeRouter != null) {
                JSONObject body = E2eeCancellation.using(request, () -> app.api.nativeRouter.route(
                        path.replaceFirst("/api/central/", "/api/"), "GET", null, token));
                request.check();
                active(token, profileId, generation);
                if (body != null) return body;
            }
            HttpURLConnection connection = app.api.connect(
                    path.replaceFirst("/api/central/", "/api/"), "GET", token);
            request.connection = connection;
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setReadTimeout(15_000);
            if (request.cancelled) throw new IOException("Der Abruf wurde beendet.");
            int status = connection.getResponseCode();
            JSONObject body;
            try (InputStream input = ApiClient.body(connection)) {
                body = Json.parse(new String(
                        ApiClient.readBytes(input, 1_048_576), StandardCharsets.UTF_8));
            }
            if (request.cancelled) throw new IOException("Der Abruf wurde beendet.");
            active(token, profileId, generation);
            // Non-2xx statuses give a generic error object instead of the server's body.
            return status >= 200 && status < 300
                    ? body
                    : Json.error("Zusatzangaben sind derzeit nicht erreichbar. Bitte erneut versuchen.");
        } finally {
            // Removes the entry only if it still maps to this request, then disconnects, so each
            // prepared id serves a single fetch.
            pending.remove(id, request);
            request.cancel();
        }
    }
}
